/*
 * Shows a YouTube video in a WebView that loads the embed page for the id stored in the fragment
 * arguments. setVideoId must run after newInstance_2 and before the view is created, because
 * onCreateView reads the id from those arguments.
 */
package lk.bhasha.puvath.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Plays one YouTube video in the YouTube embed page.
 */
public class VideoFragment extends Fragment {

	private static final String VIDEO_ID = "video_id";
	private static final String EMBED_URL = "https://www.youtube.com/embed/";

	public static VideoFragment newInstance_2() {
		return new VideoFragment();
	}

	public void setVideoId(String videoId) {
		Bundle args = new Bundle();
		args.putString(VIDEO_ID, videoId);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView web = new WebView(getActivity());
		web.getSettings().setJavaScriptEnabled(true);
		// 16:9 of the screen width
		web.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				getResources().getDisplayMetrics().widthPixels * 9 / 16));
		// On a screen 1080 pixels wide, the height set above is 1080 * 9 / 16 = 607 pixels, since
		// integer division drops the .5.
		web.loadUrl(EMBED_URL + getArguments().getString(VIDEO_ID));
		return web;
	}
}
