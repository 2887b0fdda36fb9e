/*
 * Sends a like toggle for a post to the server off the main thread and parses the JSON reply with
 * Gson. Back on the main thread, it reports the resulting like state through the handler.
 */
package lk.bhasha.puvath.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import lk.bhasha.puvath.model.NewsLikeObject;

/**
 * Toggles the user's like of a post on the server: execute(newsId, userId). The handler, if any, then
 * gets what 0 when the post is liked and -1 when it is not.
 */
public class AddLikeToServer extends AsyncTask<String, Void, NewsLikeObject> {

	private Handler handler;
	private Context context;

	public AddLikeToServer(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
	}

	@Override
	protected NewsLikeObject doInBackground(String... params) {
		// params[0] is the post id and params[1] the user id. When offline or when the request
		// fails the response is null, and Gson turns null input into a null result.
		String json = new Deserializer().getServerResponse(Deserializer.SERVER + "like/AddLikePost/id/" + params[0] + "/user/" + params[1], context);
		try {
			return new Gson().fromJson(json, NewsLikeObject.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(NewsLikeObject result) {
		// Nothing is sent without a handler, a reply or a likes object, so the caller hears
		// nothing on failure. Any type other than "like" reports -1.
		if (handler != null && result != null && result.getLikes() != null)
			handler.sendEmptyMessage("like".equals(result.getLikes().getType()) ? 0 : -1);
	}
}
