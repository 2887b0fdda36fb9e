package lk.bhasha.puvath.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import lk.bhasha.puvath.PuvathApplication;
import lk.bhasha.puvath.model.RssItem;

/**
 * Downloads the RSS XML at the given URL, makes its posts the application's notification posts and
 * then tells the handler, if any, provided there was at least one post.
 */
public class DownloadSinglePost extends AsyncTask<String, Void, List<RssItem>> {

	private Context context;
	private PuvathApplication app;
	private Handler done;

	public DownloadSinglePost(Context context, PuvathApplication app, Handler done) {
		this.context = context;
		this.app = app;
		this.done = done;
	}

	@Override
	protected List<RssItem> doInBackground(String... params) {
		List<RssItem> items = new ArrayList<RssItem>();
		String data = new Deserializer().getServerResponse(params[0], context);
		if (data != null) {
			try {
				XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				RssHandler handler = new RssHandler(context, 0);
				xr.setContentHandler(handler);
				xr.parse(new InputSource(new StringReader(data)));
				items.addAll(handler.getRssItems());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return items;
	}

	@Override
	protected void onPostExecute(List<RssItem> items) {
		app.setNotificationData(items);
		// the handler downloads again when there are no posts, so it is told only of posts
		if (done != null && items.size() > 0)
			done.sendEmptyMessage(0);
	}
}
