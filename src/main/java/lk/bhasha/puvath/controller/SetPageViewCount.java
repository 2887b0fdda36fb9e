/*
 * Sends one page-view hit for a post to the server on a background thread; the answer is not read,
 * and the activity is held only to pass it to Deserializer.
 */
package lk.bhasha.puvath.controller;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Counts one view of a post on the server.
 */
public class SetPageViewCount extends AsyncTask<Void, Void, Void> {

	private String newsId;
	private Activity activity;

	public SetPageViewCount(String newsId, Activity activity) {
		this.newsId = newsId;
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		new Deserializer().getServerResponse(Deserializer.SERVER + "post/SetPageView/id/" + newsId, activity);
		return null;
	}
}
