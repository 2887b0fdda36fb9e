/*
 * Fetches one feed URL off the main thread and parses it with channel id 0 as the default source.
 * Back on the main thread, it hands the resulting posts to the application as its notification
 * posts.
 */
package lk.bhasha.puvath.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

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
				// addAll runs only after parse has returned the whole list, so a parse error
				// leaves the list empty instead of partly filled.
				items.addAll(RssHandler.parse(context, 0, data));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return items;
	}

	@Override
	protected void onPostExecute(List<RssItem> items) {
		// Runs for an empty list too, so the application always receives the latest download's
		// result.
		app.setNotificationData(items);
		// the handler downloads again when there are no posts, so it is told only of posts
		if (done != null && items.size() > 0)
			done.sendEmptyMessage(0);
	}
}
