/*
 * Shows one news feed at a time in a list, with a row of source labels across the top and
 * horizontal flings to switch feeds. A feed's items come from a serialized cache file per language
 * and source, or from a worker thread that fetches and SAX-parses the feed, renders titles and
 * content, downloads thumbnails and saves the list back. Every step shares the static
 * ApplicationData.rssItems list, and addListViewItems copies it into viewingItems for the adapter.
 * At startup a separate thread posts device details to a status server, and its reply decides
 * whether ads, an update notice or a blocking exit dialog appear.
 */
package lk.bhasha.puvath.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import lk.bhasha.puvath.ApplicationData;
import lk.bhasha.puvath.R;
import lk.bhasha.puvath.controller.HttpConnector;
import lk.bhasha.puvath.controller.NewsFirstHandler;
import lk.bhasha.puvath.controller.RssHandler;
import lk.bhasha.puvath.model.RssItem;
import lk.bhasha.sdk.SettRenderingEngine;
import lk.bhasha.sdk.util.TextViewPlus;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Shows the news in a given news source
 *
 */
public class NewsListActivity extends ListActivity implements
		OnGestureListener {
	Context context;
	private GestureDetector gestureScanner;
	NewsListAdapter listAdapter;
	ListView listView;
	SettRenderingEngine sett;
	/**
	 * One label per entry of ApplicationData.rssNames, so an array index is a source index; each
	 * label's tag holds that index as a string.
	 */
	TextView[] scrollbarTextViews;
	ProgressBar progressBar;
	Handler handler;
	ApplicationData appData;
	SharedPreferences settings;
	Thread thread;
	/**
	 * Background refresh worker, checked before each new refresh so at most one runs at a time.
	 */
	Thread threadUpdateBackground;
	/**
	 * refreshingRss is fixed when a background refresh starts, so the worker fetches and saves the
	 * source that was chosen then, even if selectedRss changes meanwhile.
	 */
	int selectedItem, selectedRss = 0, refreshingRss = 0;
	public static final String CACHED_KEY = "isCached";
	Boolean isCached = false, isFirst = true;
	LinearLayout layoutMain;
	AdView adM;
	Handler sHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window calls must come before setContentView; Android rejects requestWindowFeature
		// once content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newslist_new);
		context = this;

		// Created on the UI thread before the checks thread starts, because checkServer sends to
		// sHandler and showServerMessages must build dialogs and views on the main thread.
		this.sHandler = new Handler() {
			public void handleMessage(android.os.Message msgs) {
				String urlResp = (String) msgs.obj;
				showServerMessages(urlResp);
			}
		};

		Thread checks = new Thread(new Runnable() {
			@Override
			public void run() {
				checkServer();
			}
		});
		checks.start();

		gestureScanner = new GestureDetector(this);
		listView = getListView();

		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-XXXXXXXX-X", 10, this);
		tracker.trackPageView("/onNewsList");

		sett = new SettRenderingEngine(this);
		// Sources must be loaded here before rssNames is read to size the label row.
		ApplicationData.loadNewsSourcesFromFile(context);
		ApplicationData.setSources();
		appData = new ApplicationData();

		settings = getSharedPreferences(ApplicationData.SHARED_PREF_NAME,
				MODE_PRIVATE);
		isFirst = settings.getBoolean(ApplicationData.IS_FIRST, true);

		LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout_labels);
		progressBar = (ProgressBar) findViewById(R.id.progressBar_newslist);
		progressBar.setVisibility(ProgressBar.INVISIBLE);

		scrollbarTextViews = new TextView[ApplicationData.rssNames.length];

		for (int i = 0; i < ApplicationData.rssNames.length; i++) {
			TextViewPlus tv = new TextViewPlus(context);
			if (ApplicationData.rssNames[i] != null)
				tv.setText(sett.getSettString(ApplicationData.rssNames[i]));
			tv.setTag(String.valueOf(i));
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(10, 15, 10, 12);
			tv.setTextSize(18);
			tv.setTextColor(Color.WHITE);
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The tag string is parsed back to the label's index, so tapping label 3
					// selects source 3.
					int itemId = Integer.parseInt(((String) tv.getTag()));
					selectedRss = itemId;
					updateSelectedRSS(selectedRss);
				}
			});
			scrollbarTextViews[i] = tv;
		}

		for (int i = 0; i < ApplicationData.rssNames.length; i++) {
			ll.addView(scrollbarTextViews[i]);
		}

		// The saved value is a "language,englishName" pair that defaults to the current language
		// with source 0; it is split on the comma, so neither part may contain one.
		String lastRss = settings.getString(appData.PREF_FIRST_RSS, appData
				.getSelectedLanguageName()
				+ "," + appData.getSelectedRssNameInEnglish(0));
		String[] tempArgs = lastRss.split(",");

		selectedRss = appData.getNameIndex(tempArgs[0], tempArgs[1]);

		setScrollbarTexts(selectedRss);

		// The first launch always fetches behind a blocking dialog and clears the flag first;
		// later launches show the cache when checkRssCache finds a non-empty file, and fetch
		// otherwise.
		if (isFirst) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(ApplicationData.IS_FIRST, false);
			editor.commit();
			refresh();
		} else {
			if (checkRssCache(selectedRss)) {
				loadBackgroundAndSetView();
			} else {
				refresh();
			}
		}
		ImageView refresh = (ImageView) findViewById(R.id.refresh);
		refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				refreshBackground(selectedRss);
			}
		});
	}

	private void loadBackgroundAndSetView() {
		updateSelectedRSS(selectedRss);
	}

	private void setScrollbarTexts(int item) {
		for (int i = 0; i < scrollbarTextViews.length; i++) {
			if (i == item)
				scrollbarTextViews[i].setTextColor(Color.RED);
			else
				scrollbarTextViews[i].setTextColor(Color.WHITE);
		}
	}

	/**
	 * When a cache exists it is shown at once, because checkRssCache has just loaded it into
	 * rssItems; a background refresh follows only once the cache is older than UPDATE_INTERVAL.
	 * Without a cache the refresh is the only way to fill the list.
	 */
	private void updateSelectedRSS(int selectedRssId) {
		if (checkRssCache(selectedRssId)) {
			setScrollbarTexts(selectedRssId);
			addListViewItems(selectedRssId);
			boolean needUpdate = getUpdateIsNeccessary(selectedRssId);
			if (needUpdate) {
				// This check sees only a RUNNABLE worker; refreshBackground's isAlive test still
				// catches a worker in any other live state.
				if (threadUpdateBackground != null
						&& threadUpdateBackground.getState() == Thread.State.RUNNABLE) {
					Toast.makeText(context, "Please wait...",
							Toast.LENGTH_LONG).show();
				} else {
					setScrollbarTexts(selectedRssId);
					refreshBackground(selectedRss);
				}
			}
		} else {
			if (threadUpdateBackground != null
					&& threadUpdateBackground.getState() == Thread.State.RUNNABLE) {
				Toast.makeText(context, "Please wait...", Toast.LENGTH_LONG)
						.show();
			} else {
				setScrollbarTexts(selectedRssId);
				refreshBackground(selectedRss);
			}
		}
	}

	/**
	 * The worker reports through msg.arg1: 0 for success, 1 when the connector returns
	 * "no_connection", and 2 for any other failure. refreshHandler is built here on the UI thread,
	 * so its alerts and list updates run there.
	 */
	private void refreshBackground(int rssId) {
		if (threadUpdateBackground != null && threadUpdateBackground.isAlive()) {
			Toast.makeText(context, "Please wait...", Toast.LENGTH_LONG).show();
			return;
		}
		progressBar.setVisibility(ProgressBar.VISIBLE);
		refreshingRss = rssId;
		Toast.makeText(context, "Updating News...", Toast.LENGTH_SHORT).show();
		final Handler refreshHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.arg1 == 1) {
					String title = "No Internet access!";
					String text = "Bhasha Puvath needs internet access to update news. "
							+ "Please check your internet connection & try again.";
					progressBar.setVisibility(ProgressBar.INVISIBLE);
					showOKAlertDialog(title, text);
				} else if (msg.arg1 == 2) {
					String title = "News source error!";
					String text = "Sorry! Bhasha Puvath is currently unable to update news for this source. "
							+ "Please try again later.";
					progressBar.setVisibility(ProgressBar.INVISIBLE);
					showOKAlertDialog(title, text);
				} else {
					addListViewItems(refreshingRss);
					progressBar.setVisibility(ProgressBar.INVISIBLE);
					Toast.makeText(context, "News Updated!",
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		threadUpdateBackground = new Thread() {
			public void run() {
				super.run();
				Message msg = new Message();
				msg.arg1 = getData(refreshingRss);
				// Rendering, thumbnails and saving all run off the UI thread and in this order, so
				// the cache file holds items that are already rendered and carry bitmaps.
				if (msg.arg1 == 0) {
					applySettRendering();
					loadThumbnails();
					saveRssItemsToStorage(refreshingRss);
					refreshHandler.sendMessage(msg);
				} else if (msg.arg1 == 1 || msg.arg1 == 2) {
					// getData emptied rssItems before failing; reloading the cache puts the last
					// saved list back into it.
					checkRssCache(refreshingRss);
					refreshHandler.sendMessage(msg);
				}
			}
		};
		threadUpdateBackground.start();
	}

	/**
	 * The timestamp is written only after the file is closed, so a failed write throws past it and
	 * leaves the old time in place. The key is the same string as the file name.
	 */
	private void saveRssItemsToStorage(int rssId) {
		try {
			FileOutputStream fos = openFileOutput(generateFilename(rssId),
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(ApplicationData.rssItems);
			oos.flush();
			oos.close();

			SharedPreferences sharedPref = getSharedPreferences(
					ApplicationData.SHARED_PREF_CACHE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putLong(generateFilename(rssId), System.currentTimeMillis());
			editor.commit();
		} catch (FileNotFoundException e) {
			Log.d("SplashActivity", "File Not found");
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("SplashActivity", "IO Error");
			e.printStackTrace();
		}
	}

	/**
	 * A missing timestamp reads as 0, so a source never saved always needs an update. Saved at t
	 * and read at t + UPDATE_INTERVAL, the difference equals the interval and counts as stale
	 * because of >=.
	 */
	private boolean getUpdateIsNeccessary(int rssId) {
		SharedPreferences sharedPref = getSharedPreferences(
				ApplicationData.SHARED_PREF_CACHE, Context.MODE_PRIVATE);
		Long updatedTime = sharedPref.getLong(generateFilename(rssId), 0);
		long currentTime = System.currentTimeMillis();
		long diff = currentTime - updatedTime;
		if (diff >= ApplicationData.UPDATE_INTERVAL) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Besides answering whether a usable cache exists, this replaces ApplicationData.rssItems with
	 * the cached list. An empty or null list, or any read failure, returns false and leaves
	 * rssItems unchanged.
	 */
	private boolean checkRssCache(int rssId) {
		boolean cached = true;
		ArrayList<RssItem> tempList = new ArrayList<RssItem>();
		try {
			FileInputStream fis = openFileInput(generateFilename(rssId));
			ObjectInputStream ois = new ObjectInputStream(fis);
			tempList = (ArrayList<RssItem>) ois.readObject();
			ois.close();
			fis.close();
			if (tempList != null && tempList.size() > 0) {
				ApplicationData.rssItems = tempList;
			} else {
				cached = false;
			}
		} catch (FileNotFoundException e1) {
			cached = false;
			Log.d("NewsListActivity", "File Not found to read");
			e1.printStackTrace();
		} catch (StreamCorruptedException e2) {
			cached = false;
			Log.d("NewsListActivity", "Stream corrupted");
			e2.printStackTrace();
		} catch (IOException e3) {
			cached = false;
			Log.d("NewsListActivity", "IO Exception");
			e3.printStackTrace();
		} catch (ClassNotFoundException e4) {
			cached = false;
			Log.d("NewsListActivity", "Class not found");
			e4.printStackTrace();
		}
		return cached;
	}

	/**
	 * Language plus source name, with no separator; used as both the cache file name and the
	 * timestamp key, so rssId must be a valid index into rssNames.
	 */
	private String generateFilename(int rssId) {
		String filename = ApplicationData.selectedLanguage
				+ ApplicationData.rssNames[rssId];
		return filename;
	}

	/**
	 * Unlike checkRssCache, this fills viewingItems rather than rssItems, and on any failure it
	 * leaves viewingItems as it was.
	 */
	private void loadRSSItemsFromCache(int rssId) {
		ArrayList<RssItem> tempList = new ArrayList<RssItem>();
		try {
			FileInputStream fis = openFileInput(generateFilename(rssId));
			ObjectInputStream ois = new ObjectInputStream(fis);
			tempList = (ArrayList<RssItem>) ois.readObject();
			ois.close();
			fis.close();
			ApplicationData.viewingItems = tempList;
		} catch (FileNotFoundException e1) {
			Log.d("SplashActivity", "File Not found to read");
			e1.printStackTrace();
		} catch (StreamCorruptedException e2) {
			Log.d("SplashActivity", "Stream corrupted");
			e2.printStackTrace();
		} catch (IOException e3) {
			Log.d("SplashActivity", "IO Exception");
			e3.printStackTrace();
		} catch (ClassNotFoundException e4) {
			Log.d("SplashActivity", "Class not found");
			e4.printStackTrace();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.news_list_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Settings finishes this activity, while About opens on top of it.
		case R.id.menu_settings:
			startActivity(new Intent(context, SettingsActivity.class));
			finish();
			return true;
		case R.id.menu_refresh:
			refreshBackground(selectedRss);
			return true;
		case R.id.menu_about:
			startActivity(new Intent(context, AboutActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void share() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT,
				"Bhasha Puvath: Sri Lanka's Premier News Reader app for Android!");
		i.putExtra(Intent.EXTRA_TEXT,
				"https://play.google.com/store/apps/details?id=lk.bhasha.puvath");
		// A missing share target is caught and ignored; rate() has no such catch.
		try {
			startActivity(Intent.createChooser(i, "Share via"));
		} catch (android.content.ActivityNotFoundException ex) {
		}
	}

	private void rate() {
		Intent i = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://details?id=lk.bhasha.puvath"));
		startActivity(i);
	}

	/**
	 * Blocking first load: the fetch status is ignored, and nothing is saved here. The handler
	 * then calls updateSelectedRSS, which finds no cache file on a first run and starts a
	 * background refresh that fetches again and saves the cache.
	 */
	private void refresh() {
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"Loading News... Please wait!", true);
		dialog.show();
		final Handler refreshHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				addListViewItems(selectedRss);
				updateSelectedRSS(selectedRss);
				dialog.dismiss();
			}
		};

		final Thread thread = new Thread() {
			public void run() {
				super.run();
				getData(selectedRss);
				applySettRendering();
				loadThumbnails();
				Message msg = new Message();
				refreshHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	private void showSettingsActivity() {
		startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
	}

	/**
	 * Sorts ascending by standard date, then reverses into a new list so the newest items come
	 * first: dates [2, 5, 1] become [1, 2, 5] and then [5, 2, 1]. An empty list gives hi = -1, so
	 * nothing is sorted.
	 */
	private void sortByDate() {
		ArrayList sorted = quicksort(ApplicationData.rssItems, 0,
				ApplicationData.rssItems.size() - 1);
		ArrayList<RssItem> inverseSort = new ArrayList<RssItem>(sorted.size());
		for (int i = 0; i < sorted.size(); i++) {
			inverseSort.add(i, (RssItem) sorted.get(sorted.size() - i - 1));
		}
		ApplicationData.rssItems = inverseSort;
	}

	/**
	 * Clears the shared list first because the parse steps append to it with addAll; otherwise the
	 * previous feed's items would stay mixed in.
	 */
	private int getData(int rssId) {
		ApplicationData.rssItems = new ArrayList<RssItem>();
		return prepareNewsRSSData(rssId);
	}

	// retrieve data for all RSSs
	private void getData() {
		ApplicationData.rssItems = new ArrayList<RssItem>();
		for (int i = 0; i < ApplicationData.rssLinks.length; i++) {
			boolean enabled = appData.getEnabled(i);
			if (enabled) {
				if (i == 2) {
					prepareNewsRSSDataOld(i);
				} else {
					prepareNewsRSSData(i);
				}
			}
		}
	}

	/**
	 * An item is rendered only when both its title and its content are non-null; an item with
	 * either one missing is left as fetched.
	 */
	private void applySettRendering() {
		for (int i = 0; i < ApplicationData.rssItems.size(); i++) {
			if (ApplicationData.rssItems.get(i).getTitle() != null
					&& ApplicationData.rssItems.get(i).getContent() != null) {
				ApplicationData.rssItems.get(i).setTitle(
						sett.getSettString(ApplicationData.rssItems.get(i)
								.getTitle()));
				ApplicationData.rssItems.get(i).setContent(
						sett.getSettString(ApplicationData.rssItems.get(i)
								.getContent()));
			}
		}
	}

	/**
	 * "no_connection" is the connector's marker for no network and gives status 1. Every exception
	 * gives 2, including a null response, a parse error or a missing user source. The source id
	 * comes from getUserSources at the same index i as rssLinks, so both lists must be in the same
	 * order.
	 */
	private int prepareNewsRSSData(int i) {
		int status = 0;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			HttpConnector httpconnector = new HttpConnector();
			String data = httpconnector.doGet(ApplicationData.rssLinks[i], this);
			if (data.equalsIgnoreCase("no_connection")) {
				status = 1;
			} else {
				int sourceID = ApplicationData.getUserSources(context)
						.get(i).getId();
				RssHandler newsHandler = new RssHandler(
						getApplicationContext(), sourceID);
				xr.setContentHandler(newsHandler);
				InputSource is = new InputSource(new StringReader(data));
				xr.parse(is);
				ApplicationData.rssItems.addAll(newsHandler.getRssItems());
				status = 0;
			}
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			status = 2;
		}
		return status;
	}

	private boolean prepareNewsRSSDataOld(int i) {
		boolean loaded = true;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			HttpConnector httpconnector = new HttpConnector();
			String data = httpconnector.doGet(ApplicationData.rssLinks[i], this);
			if (data.equalsIgnoreCase("no_connection")) {
				loaded = false;
			} else {
				NewsFirstHandler newsHandler = new NewsFirstHandler(
						getApplicationContext(), ApplicationData
								.getUserSources(context).get(i).getId());
				xr.setContentHandler(newsHandler);
				InputSource is = new InputSource(new StringReader(data));
				xr.parse(is);
				ApplicationData.rssItems.addAll(newsHandler.getRssItems());
				loaded = true;
			}
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			loaded = false;
		}
		return loaded;
	}

	/**
	 * itemId is not read. viewingItems is a fresh copy, so the adapter's list is separate from
	 * rssItems, which the worker replaces. When the copy is empty the old adapter stays, so the
	 * screen keeps the last list shown.
	 */
	private void addListViewItems(int itemId) {
		ApplicationData.viewingItems = new ArrayList<RssItem>();
		if (ApplicationData.rssItems == null) {
			ApplicationData.rssItems = new ArrayList<RssItem>();
		}
		for (int i = 0; i < ApplicationData.rssItems.size(); i++) {
			ApplicationData.viewingItems.add(ApplicationData.rssItems.get(i));
		}
		if (ApplicationData.viewingItems.size() > 0) {
			listAdapter = new NewsListAdapter(this, R.layout.newslist_row,
					ApplicationData.viewingItems);
			setListAdapter(listAdapter);

			Display display = getWindowManager().getDefaultDisplay();
			display.getWidth();
			int height = display.getHeight();

			// Slides the list in from one screen height below to its place over 500 ms;
			// setFillAfter keeps it at the end position.
			Animation animation = new TranslateAnimation(0, 0, height, 0);
			animation.setFillAfter(true);
			animation.setDuration(500);
			listView.startAnimation(animation);
		}
	}

	private class NewsListAdapter extends ArrayAdapter<RssItem> {
		private ArrayList<RssItem> items;

		public NewsListAdapter(Context context, int textViewResourceId,
				ArrayList<RssItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * Rows are recycled through convertView, so the click listener is set again on every call
		 * to bind the current position. A tap stores that position in ApplicationData.itemNumber
		 * before opening the web view activity.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.newslist_row, null);
			}
			RssItem item = items.get(position);
			if (item != null) {
				ApplicationData.getFontNameFromID(item.getSource_id());
				item.getSource_id();
				((TextView) v.findViewById(R.id.txt_news_title)).setText(item.getTitle());
				((TextView) v.findViewById(R.id.txt_news_date_time)).setText(item.getDate());
			}
			v.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ApplicationData.itemNumber = position;
					startActivity(new Intent(getApplicationContext(),
							RssWebViewActivity.class));
				}
			});
			return v;
		}
	}

	/**
	 * Sorts in place by standard date, always taking the first element as pivot, and returns the
	 * same list. Every item needs a non-null standard date.
	 */
	public ArrayList quicksort(ArrayList<RssItem> array, int lo, int hi) {

		if (hi > lo) {
			int partitionPivotIndex = lo;
			int newPivotIndex = partition(array, lo, hi, partitionPivotIndex);

			quicksort(array, lo, newPivotIndex - 1);

			quicksort(array, newPivotIndex + 1, hi);
		}

		return array;
	}

	/**
	 * Moves the pivot to hi and shifts items with strictly earlier dates to the left, then puts
	 * the pivot at index. With dates [3, 1, 2] and pivot 3, the list becomes [2, 1, 3]; both 2 and
	 * 1 are earlier, so index ends at 2 and the pivot stays there.
	 */
	private static int partition(ArrayList<RssItem> array, int lo, int hi,
			int pivotIndex) {
		Date pivotValue = array.get(pivotIndex).getStandardDate();
		swap(array, pivotIndex, hi);
		int index = lo; // the index to place an item smaller than the
		// pivotValue
		for (int i = lo; i < hi; i++) {
			if (array.get(i).getStandardDate().compareTo(pivotValue) < 0) {
				swap(array, i, index);
				index++;
			}
		}
		swap(array, hi, index);
		return index;
	}

	private static void swap(ArrayList<RssItem> array, int i, int j) {
		RssItem temp = array.get(i);
		array.set(i, array.get(j));
		array.set(j, temp);
	}

	/**
	 * Runs on the startup worker thread because it does network I/O. The "\A" delimiter makes
	 * Scanner.next() return the whole body. If any step in the try fails, urlResp stays "", and
	 * showServerMessages ignores it because it has no separator.
	 */
	public void checkServer() {
		int appVsn = 0;
		String urlResp = "";

		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		String imsi = tm.getSubscriberId();
		String phoneModel = android.os.Build.MODEL;
		String androidVsn = android.os.Build.VERSION.RELEASE;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			appVsn = pInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			HttpPost httppost = new HttpPost(
					"http://app-server.example/status");
			HttpClient httpclient = new DefaultHttpClient();

			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("imei", imei));
			nameValuePairs.add(new BasicNameValuePair("imsi", imsi));
			nameValuePairs.add(new BasicNameValuePair("pm", phoneModel));
			nameValuePairs.add(new BasicNameValuePair("av", androidVsn));
			nameValuePairs.add(new BasicNameValuePair("apv", Integer
					.toString(appVsn)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			InputStream content = response.getEntity().getContent();
			Scanner s = new Scanner(content).useDelimiter("\\A");
			urlResp = s.next();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(urlResp);

		Message ms = new Message();
		ms.obj = urlResp;
		sHandler.sendMessage(ms);
	}

	/**
	 * The reply is expected as license, title, message and url joined by "/////", with the license
	 * compared in lower case. For example, "free/////T/////null/////U" shows no dialog, because
	 * the message contains "null", and loads ads. "adfree" shows no ads, "none" shows the exit
	 * dialog, and any other license shows ads.
	 */
	private void showServerMessages(String urlResp) {
		String sep = "/////";
		if (urlResp.contains(sep)) {
			String license = urlResp.split(sep)[0].toLowerCase();
			String title = urlResp.split(sep)[1];
			String msg = urlResp.split(sep)[2];
			String url = urlResp.split(sep)[3];
			AlertDialog d;
			if (!msg.contains("null")) {
				d = createUpdateAlert(this, title, msg, url, license);
				d.show();
			}
			if (license.equals("free")) {
				showAds();
			} else if (license.equals("adfree")) {
			} else if (license.equals("none")) {
				d = createUpdateAlert(this, title, msg, url, license);
				d.show();
			} else {
				showAds();
			}
		}
	}

	/**
	 * The message and the url are joined into one span, and Linkify turns web addresses into
	 * links; LinkMovementMethod is what makes those links respond to taps. With license "none" the
	 * dialog cannot be cancelled, and its only button finishes the activity.
	 */
	public AlertDialog createUpdateAlert(Context context, String title,
			String msg, String url, String license) {
		System.out.println(license);
		TextView message = new TextView(context);
		final SpannableString s = new SpannableString(msg + url);
		Linkify.addLinks(s, Linkify.WEB_URLS);
		message.setText(s);
		message.setMovementMethod(LinkMovementMethod.getInstance());

		if (license.equals("none")) {
			return new AlertDialog.Builder(context)
					.setTitle(title)
					.setCancelable(false)
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("Exit",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									close();
								}
							}).setView(message).create();
		} else {
			return new AlertDialog.Builder(context)
					.setTitle(title).setCancelable(true)
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("Close", null).setView(message).create();
		}
	}

	/**
	 * Each call adds another banner view to AdLayoutMain and requests an ad for it.
	 */
	private void showAds() {
		AdRequest adRequest = new AdRequest.Builder().build();
		layoutMain = (LinearLayout) findViewById(R.id.AdLayoutMain);
		AdView ad = new AdView(this);

		ad.setAdSize(AdSize.BANNER);
		ad.setAdUnitId("YOUR_AD_UNIT_ID");
		layoutMain.addView(ad);
		ad.loadAd(adRequest);
	}

	/**
	 * The OK listener does nothing itself; the button's default behaviour closes the dialog.
	 */
	private void showOKAlertDialog(String title, String text) {
		final AlertDialog alertDialog = new AlertDialog.Builder(context)
				.create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(text);
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		alertDialog.show();
	}

	/**
	 * Runs on the worker thread because it downloads images. A failure on one item is logged and
	 * the loop moves on, and a failed download leaves a null bitmap.
	 */
	private void loadThumbnails() {
		for (int i = 0; i < ApplicationData.rssItems.size(); i++) {
			try {
				Bitmap bmp = loadBitmap(ApplicationData.rssItems.get(i)
						.getThumb());
				ApplicationData.rssItems.get(i).setThumbBitmap(bmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d("NewsListActivity", "Thumbs loaded");
	}

	/**
	 * Returns null when the URL is malformed, the connection fails or the stream cannot be
	 * decoded.
	 */
	public static Bitmap loadBitmap(String url) {
		Bitmap bitmap = null;
		URL newurl;
		try {
			newurl = new URL(url);
			InputStream in = newurl.openConnection().getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private void close() {
		finish();
	}

	/**
	 * Every touch goes through normal dispatch first, so list taps and scrolling still work, and
	 * is then fed to the gesture detector, whose result is returned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		return gestureScanner.onTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A horizontal speed of at least 1500 px/s counts as a swipe. A positive velocityX selects the
	 * previous source and a negative one the next, clamped at both ends: with selectedRss 0, a
	 * swipe to the right leaves it at 0 and loads nothing.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		final int FLING_MIN_VELOCITY = 1500;

		int rssCount = ApplicationData.rssNames.length;
		int minIndex = 0, maxIndex = rssCount - 1;

		Log.d("NewsItemActivity", "value=" + String.valueOf(velocityX));

		if (velocityX >= FLING_MIN_VELOCITY) // previous
		{
			Log.d("News Source", "previous");
			if (selectedRss > minIndex) {
				selectedRss = selectedRss - 1;
				updateSelectedRSS(selectedRss);
			}
		} else if (velocityX < -FLING_MIN_VELOCITY) // next
		{
			Log.d("News Source", "next");
			if (selectedRss < maxIndex) {
				selectedRss = selectedRss + 1;
				updateSelectedRSS(selectedRss);
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
