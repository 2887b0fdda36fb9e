/*
 * Builds the detail screen for one news item. onCreateView fills the header, then runs the item's
 * HTML content through HtmlFixer, which swaps embedded images, links and scripts for bracketed
 * marker tags and collects their targets into lists. setTheDescription then walks the rewritten
 * text marker by marker, adding text views, image views, YouTube players and web views to
 * layoutParent in reading order. Last it wires the comment bar, ads and comment count. Comments
 * are fetched only when the reader scrolls to the bottom or has just posted one. Likes and comment
 * counts are written back to the shared item list through commitData.
 */
package lk.bhasha.puvath.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import lk.bhasha.puvath.ApplicationData;
import lk.bhasha.puvath.R;
import lk.bhasha.puvath.activity.ImageViewActivity;
import lk.bhasha.puvath.activity.LoginActivity;
import lk.bhasha.puvath.controller.AddLikeToServer;
import lk.bhasha.puvath.controller.Deserializer;
import lk.bhasha.puvath.controller.ExecMeter;
import lk.bhasha.puvath.controller.HtmlFixer;
import lk.bhasha.puvath.controller.ImageConfigs;
import lk.bhasha.puvath.controller.SetPageViewCount;
import lk.bhasha.puvath.controller.TimeFormatter;
import lk.bhasha.puvath.controller.VideoFragment;
import lk.bhasha.puvath.model.Comments;
import lk.bhasha.puvath.model.JsonStatus;
import lk.bhasha.puvath.model.Link;
import lk.bhasha.puvath.model.LinkedImage;
import lk.bhasha.puvath.model.RssItem;
import lk.bhasha.sdk.SettRenderingEngine;
import lk.bhasha.sdk.util.EditTextPlus;
import lk.bhasha.sdk.util.ImageViewPlus;
import lk.bhasha.sdk.util.TextViewPlus;

/*
 * Modern View of the News Detail Screen
 */
public final class RssItemFragment extends Fragment {

	/**
	 * Bundle keys under which onSaveInstanceState stores the item and its list position, and
	 * onCreate reads them back.
	 */
	private static final String KEY_CONTENT = "TestFragment:Content";
	private static final String KEY_POSITION = "TestFragment:Position";
	/**
	 * Format string whose %d receives the comment count in editComments before it is passed
	 * through the Sett rendering engine and shown in bold.
	 */
	private static final String COMMENTS = "ප්‍රතිචාර %d යි";
		// image tag
	static final String myImageTag = "[-IMAGE-]";

	/**
	 * Marker tags that the walk in setTheDescription looks for in the rewritten content;
	 * getTagName cuts a tag from "[-" through the next "-]". The bold marker uses braces, so that
	 * walk never stops on it and raplceBoldTag handles it instead.
	 */
	static final String linkTag = "[-LINK-]";
	static final String combTag = "[-COMBINE-]";
	static final String scriptTag = "[-SCRIPT-]";
	static final String boldTag = "{-BOLD-}";
	/**
	 * Link entries of type "default" or "youtube_src", in content order, consumed in turn by
	 * setLinksOnText using the static textLinkCounter as the read position.
	 */
	ArrayList<String> textLinks = new ArrayList<String>();
	/**
	 * Every reference link plus every script collected from the content; getLinkType searches it
	 * to classify an entry.
	 */
	ArrayList<String> Refflinks = new ArrayList<String>();
	/**
	 * Static read positions into textLinks and scripts. They are shared by all instances and carry
	 * over from one text view to the next while one description is built. setTheDescription resets
	 * both to zero when it finishes.
	 */
	static int textLinkCounter = 0;
	static int scriptLinkCounter = 0;

	/**
	 * Static, so it holds the body layout from the most recent onCreateView; every view-adding
	 * helper appends to it.
	 */
	static private LinearLayout layoutParent;
	private SharedPreferences sharedPref;

	// refference to a news model
	private RssItem item;
	/**
	 * Package name checked by appInstalledOrNot and opened in the store by installHelakuru.
	 */
	private final static String HELAKURU = "lk.bhasha.helakuru";
	Typeface font;
	private ImageLoader imageLoader;
	SettRenderingEngine settRenderingEngine;
	View view;
	FullHeightListView lv_comments;
	ImageButton btn_like;
	TextViewPlus txt_commentcount;
	/**
	 * Copied from ApplicationData in onCreateView. When false, setImageViewer and setYoutubePlayer
	 * add nothing for their markers.
	 */
	boolean imageLoadPermission;
	float textSize;
	boolean youtubeLoadPermission;
	/**
	 * Index of this item in ApplicationData's list for its source. It stays -1 when the fragment
	 * is not tied to a list position, and commitData then skips the write-back.
	 */
	private int itemPosition = -1;
	/**
	 * When true and the item has comments, addViewCommentsButton scrolls to the comment area once
	 * the page is built.
	 */
	private boolean gotoComments = false;

	/**
	 * Images found in the content, indexed in the same order as the image markers; opened as a
	 * gallery by the thumbnail and by image clicks.
	 */
	ArrayList<LinkedImage> imagesInLink;
	ArrayList<String> scripts;

	/**
	 * Separate request codes let onActivityResult tell which login-gated action (profile tap,
	 * like, comment) to finish after the login screen returns.
	 */
	private static final int REQUEST_CODE = 7724;
	private static final int REQUEST_CODE_LIKE = 7725;
	private static final int REQUEST_CODE_COMMENTED = 7726;

	/**
	 * Receives the result of AddLikeToServer on the main thread: what 0 shows the liked icon, -1
	 * shows the plain icon, and any other value leaves the button as it is.
	 */
	Handler updateLikeButton = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The field can be null if a message arrives before onCreateView has run, so the
			// button is looked up from the inflated view on demand.
			if (btn_like == null)
				btn_like = (ImageButton) view.findViewById(R.id.btn_comment_like);

			if (msg.what == 0) {
				btn_like.setImageResource(R.drawable.liked);
			} else if (msg.what == -1) {
				btn_like.setImageResource(R.drawable.like);
			}
		}
	};

	/**
	 * Used only by newInstance. When Android recreates the fragment it calls the public
	 * no-argument constructor instead, so item and position must then come from the saved bundle
	 * in onCreate.
	 */
	private RssItemFragment(RssItem item, boolean gotoComments, int position) {
		this.item = item;
		this.itemPosition = position;
		// Load the ImageLoader
		this.imageLoader = ImageLoader.getInstance();
		this.gotoComments = gotoComments;
	}

	/**
	 * Leaves item null; onCreate fills it from the saved state written by onSaveInstanceState.
	 */
	public RssItemFragment() {
		this.imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Default Creator
	 * @param item
	 * @return
	 */
	public static RssItemFragment newInstance(RssItem item, boolean gotoComments, int itemPosition) {
		// The item, its list position and the jump-to-comments flag are set through the private
		// constructor, not through fragment arguments.
		RssItemFragment fragment = new RssItemFragment(item, gotoComments, itemPosition);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load state
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
			// Restores the item and position only when saved state holds an item; a position
			// missing from the bundle falls back to -1.
			item = (RssItem) savedInstanceState.getSerializable(KEY_CONTENT);
			itemPosition = savedInstanceState.getInt(KEY_POSITION, -1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ExecMeter execMeter = new ExecMeter("RssItemFragment onCreateView");
		execMeter.start();
		// Load the main layout
		this.view = inflater.inflate(R.layout.rss_item_view, null);
		// The whole page is inflated without a parent, and every later lookup of comment, ad and
		// scroll views goes through this.view.
		LinearLayout linearlayout_all = (LinearLayout) view.findViewById(R.id.linearlayout_all);
		// Assigns the static body container that all of the content helpers append to.
		layoutParent = (LinearLayout) linearlayout_all.findViewById(R.id.widget156);
		this.settRenderingEngine = new SettRenderingEngine(linearlayout_all.getContext());
		this.sharedPref = linearlayout_all.getContext().getSharedPreferences("prefs_userprofile", Context.MODE_PRIVATE);

		btn_like = (ImageButton) view.findViewById(R.id.btn_comment_like);
		SharedPreferences settings = getActivity().getSharedPreferences(ApplicationData.SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// Zoom preference, stored as the name of a WebSettings.ZoomDensity value, chooses the body
		// text size; with no stored value it defaults to MEDIUM.
		String zoom = settings.getString(ApplicationData.PREF_DEFAULT_ZOOM, WebSettings.ZoomDensity.MEDIUM.toString());
		textSize = 15;
		// CLOSE and MEDIUM map to their own sizes; any other stored string, FAR included, falls
		// through to ZOOM_FAR, so the initial 15 is always overwritten.
		if (zoom.equals(WebSettings.ZoomDensity.CLOSE.toString())) {
			textSize = ApplicationData.ZOOM_CLOSE;
		} else if (zoom.equals(WebSettings.ZoomDensity.MEDIUM.toString())) {
			textSize = ApplicationData.ZOOM_MEDIUM;
		} else {
			textSize = ApplicationData.ZOOM_FAR;

		}
		// Read once per view creation, so a change to these settings applies to the next item
		// opened, not to this one.
		imageLoadPermission = ApplicationData.SHOULD_LOAD_IMAGES;
		youtubeLoadPermission = ApplicationData.SHOULD_LOAD_YOUTUBE;
		// Get all the UI elements
		final TextView textViewMessage = (TextView) layoutParent.findViewById(R.id.textView_messages);
		TextViewPlus textViewTitle = (TextViewPlus) linearlayout_all.findViewById(R.id.news_item_title);
		TextViewPlus textViewSource = (TextViewPlus) linearlayout_all.findViewById(R.id.news_item_source);
		TextViewPlus textViewTime = (TextViewPlus) linearlayout_all.findViewById(R.id.news_item_time);
		final ImageView img_news_thumb = (ImageView) linearlayout_all.findViewById(R.id.img_news_thumb);
		ImageView img_source_thumb = (ImageView) linearlayout_all.findViewById(R.id.img_source_thumb);

		// Check if we have a thumb or not
		if (item.getThumb() != null) {

			// The loader may be null after recreation, so it is fetched again from the singleton
			// before use.
			if (imageLoader == null)
				imageLoader = ImageLoader.getInstance();

			if (imageLoader.isInited()) {
				imageLoader = ImageLoader.getInstance();
			}
			// Thumbnail loads asynchronously with the shared thumb options. With no thumb URL the
			// view is hidden and only the source icon below is loaded.
			imageLoader.displayImage(item.getThumb(), img_news_thumb, ImageConfigs.getImageThumbConfigs(view.getContext(), imageLoader, null));
		} else {
			img_news_thumb.setVisibility(View.GONE);

		}
		// The channel icon is loaded whether or not there is a thumbnail.
		imageLoader.displayImage(item.getChannel_icon(), img_source_thumb, ImageConfigs.getImageThumbConfigs(view.getContext(), imageLoader, null));

		// Change the font if we need to
		String fontid = ApplicationData.getFontNameFromID(item.getSource_id());
		// Any font ID other than "1" or empty makes every body text view use the bundled font
		// asset. setTextViewer then flattens the HTML to plain text for those views.
		if (!fontid.equals("1") && !fontid.equals("")) {
			String fontname = "gossiplanka.ttf";
			font = Typeface.createFromAsset(getActivity().getAssets(), fontname);
		} else {
			font = null;
		}

		// The title is wrapped in bold before the Sett conversion so Html.fromHtml renders it as
		// bold text.
		String rss_title = "<b>" + item.getTitle() + "</b>";
		textViewTitle.setText(Html.fromHtml(settRenderingEngine.getSettString(rss_title)));

		textViewSource.setText(item.getChannel());

		// Get a formatted date
		if (item.getStandardDate() != null) {
			// Shows the age of the item: elapsed milliseconds between now and its standard date,
			// formatted by TimeFormatter.
			String time = TimeFormatter.millisToLong((System.currentTimeMillis() - item.getStandardDate().getTime()));
			textViewTime.setText(time);

		} else {
			textViewTime.setText("");
		}

		// Get the content and parse it to display
		String text = item.getContent();

		// Without content the placeholder message view stays visible and no body, comment bar or
		// ads are built; only analytics and the page-view count below still run.
		if (text != null) {

			textViewMessage.setVisibility(View.GONE);
			Log.d(RssItemFragment.class.getName(), text);
			// Content is first normalised by HtmlFixer, then wrapped in a holder so getAllTheTags
			// can hand back a rewritten string in which its finds are replaced by marker tags.
			text = HtmlFixer.convertHtmlToString(text);
			TextPassRefference reffernce = new TextPassRefference(text);

			scripts = new ArrayList<String>();
			imagesInLink = new ArrayList<LinkedImage>();
			HashMap<String, String> image_urls = new HashMap<String, String>();
			ArrayList<String> reff_links = new ArrayList<String>();

			// Fills all four collections in one pass. The image URL map is keyed by decimal
			// position strings that the loop further down relies on.
			HtmlFixer.getAllTheTags(reffernce, scripts, imagesInLink, image_urls, reff_links);

			// reffernce of the scripts
			for (int i = 0; i < scripts.size(); i++) {
				// Scripts are also added to the reference list so getLinkType can classify them
				// along with the links.
				reff_links.add(scripts.get(i));
			}

			// Refflinks must be set before the classification loop, because getLinkType searches
			// Refflinks and not the local list.
			Refflinks = reff_links;

			// Read back after getAllTheTags, so any rewrite made through the holder's setText is
			// what gets rendered.
			text = reffernce.getText();

			// Only "default" and "youtube_src" entries become in-text links. Since getLinkType
			// returns the type of the first entry that contains the searched string, a short link
			// inside an earlier, longer entry takes that entry's type.
			for (int i = 0; i < reff_links.size(); i++) {
				String type = this.getLinkType(reff_links.get(i));
				// get youtube video and text video links

				if (type.equals("default") || type.equals("youtube_src")) {
					textLinks.add(reff_links.get(i));
				}
			}

			ArrayList<String> url = new ArrayList<String>();

			// Turns the map into a list by looking up keys "0", "1", and so on. With three entries
			// keyed "0", "1", "2" the list holds them in that order; a missing key would add null
			// at that slot.
			for (int i = 0; i < image_urls.size(); i++) {
				url.add(image_urls.get(String.valueOf(i)));
			}

			// The thumbnail opens the gallery at the first image only when the content holds at
			// least one linked image.
			if (imagesInLink.size() > 0) {
				img_news_thumb.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Make an Intent to open a new Activity and show the
						// conten
						// Put the content as an extra
						Intent intent = new Intent(getActivity(), ImageViewActivity.class);
						intent.putExtra("img_links", imagesInLink);
						intent.putExtra("selected_image", 0);
						startActivity(intent);
					}
				});

			}

			// Builds the body and then the comment bar and ads; it must run after textLinks,
			// scripts and imagesInLink are filled, since its walk reads them by counter.
			setTheDescription(text, view, url);

			// Detect scolling and load comments
			final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_news_detail);

			// Lazily loads comments when the reader reaches the end of the page, instead of during
			// view creation.
			scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
					// Bottom of the last child minus the visible bottom edge of the scroll view.
					// It is exactly 0 only when the view is scrolled fully down; a page shorter
					// than the screen does not scroll, so the check is reached only after a scroll
					// event.
					int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

					if (diff == 0) {
						CommentAdapter commentAdapter = null;
						if (lv_comments != null) {
							commentAdapter = (CommentAdapter) lv_comments.getAdapter();
						}

						// Once a comment adapter is attached, later scrolls to the bottom do not
						// fetch again.
						if (commentAdapter == null) {
							showCommentOnScroll();
						}
					}
				}
			});

			execMeter.end();
			execMeter.showResult();
		}

		// Page tracking and the server page-view count run every time a view is created, including
		// after recreation.
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-XXXXXXXX-X", 10, getActivity());
		tracker.trackPageView("/onRssModernView");

		new SetPageViewCount(item.getNewsId(), getActivity()).execute();

		return view;
	}

	private void showCommentOnScroll() {
		// A fetch happens only when the item reports at least one comment, so an item with none
		// never calls the server from a scroll.
		if (item.getComments() > 0) {
			RelativeLayout commentshow_layout = (RelativeLayout) this.view.findViewById(R.id.commentshow_layout);
			loadComments(commentshow_layout);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// set the thumb to null. because setting this bitmap data clears the
		// transaction saving limit
		item.setThumbBitmap(null);
		// The item is stored as a Serializable, so the bitmap is cleared first as the comment
		// above explains; the position is saved alongside it.
		outState.putSerializable(KEY_CONTENT, item);
		outState.putInt(KEY_POSITION, itemPosition);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

    }

	/**
	 * Set the text view to add the new text
	 * @param unconvertedDesc
	 */
	private void setTextViewer(String unconvertedDesc) {

		// A bare newline or empty piece between two markers produces no view, so adjacent markers
		// do not leave blank rows.
		if (!unconvertedDesc.equals("\n") && !unconvertedDesc.equals("")) {
			String desc = settRenderingEngine.getSettString(unconvertedDesc);
			TextViewPlus txtView = new TextViewPlus(view.getContext());

			// Bold markers become <b> and </b> here, after the Sett conversion, so those tags
			// reach Html.fromHtml and setLinksOnText intact.
			desc = raplceBoldTag(desc);
			
			// With a custom font the parsed HTML is turned into plain text so the typeface applies
			// to all of it; without one the styled spans are kept.
			if (font != null) {
				txtView.setTypeface(font);
				txtView.setText(Html.fromHtml(desc).toString());
			} else {
				txtView.setText(Html.fromHtml(desc));
				
			}
			// Colour, zoom-based size, 1.1 line spacing and 25 px padding on every side are the
			// same for every body paragraph.
			txtView.setTextColor(getResources().getColor(R.color.RssDesc));
			txtView.setTextSize(textSize);
			txtView.setLineSpacing(0, 1.1f);
			txtView.setPadding(25, 25, 25, 25);

			// Both branches replace the text set above; only the typeface stays. Text with link
			// markers needs LinkMovementMethod, or the clickable spans from setLinksOnText would
			// not respond to taps.
			if(desc.contains(linkTag)){
				txtView.setMovementMethod(LinkMovementMethod.getInstance());
				SpannableStringBuilder ssb = setLinksOnText(txtView,view, desc);
				removeMyTags(desc);
				txtView.setText(ssb, TextView.BufferType.SPANNABLE);
			}
			else{
				// Newlines are turned into <br> because Html.fromHtml would otherwise fold them
				// into spaces.
				txtView.setText(Html.fromHtml(desc.replaceAll("\n", "<br>")));
			}
			
			// Paragraphs are appended in call order, which is the order setTheDescription meets
			// them in the content.
			layoutParent.addView(txtView);
			
		}

	}

	/**
	 * Set the Youtube player in the UI
	 * @param refLink
	 */
	private void setYoutubePlayer(String refLink) {
		// When YouTube loading is off nothing is added, so the text around the marker joins with
		// no gap.
		if (youtubeLoadPermission) {
			String plainVideoID = "";
			String videoID = "";

			// get the Video ID from the link
			if (refLink.indexOf("watch?v=") != -1) {
				// Keeps everything after the marker text. For a link ending in /embed/abc123?rel=0
				// the ID becomes abc123?rel=0, and the check below trims it to abc123.
				videoID = refLink.substring(refLink.indexOf("watch?v=") + "watch?v=".length());
			} else if (refLink.indexOf(".com/v/") != -1) {
				videoID = refLink.substring(refLink.indexOf(".com/v/") + ".com/v/".length());
				if (videoID.indexOf("&") != -1)
					videoID = videoID.substring(0, videoID.indexOf("&"));
			} else if (refLink.indexOf(".com/embed/") != -1) {
				videoID = refLink.substring(refLink.indexOf(".com/embed/") + ".com/embed/".length());
			} else {
				return;
			}
			// Only the query part after '?' is dropped here; only the /v/ form also cuts at '&'
			// above.
			plainVideoID = videoID;
			if (videoID.indexOf("?") != -1) {
				plainVideoID = videoID.substring(0, videoID.indexOf("?"));
			}

			RelativeLayout relativeLayout = new RelativeLayout(view.getContext());

			RelativeLayout.LayoutParams layoutPara = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// The container needs a view ID before a fragment transaction can target it; the ID is
			// a random value from 1000 to 4249.
			int layoutID = new Random().nextInt(3250) + 1000;
			relativeLayout.setId(layoutID);
			relativeLayout.setLayoutParams(layoutPara);

			// The player fragment is added to the container before the container is attached.
			// commit only schedules the transaction, so by the time it runs the container is in
			// layoutParent.
			VideoFragment fragment = VideoFragment.newInstance_2();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			fragment.setVideoId(plainVideoID);
			fragmentTransaction.add(relativeLayout.getId(), fragment);
			fragmentTransaction.commit();

			layoutParent.addView(relativeLayout);
		}
	}

	/**
	 * Both helpers return full-width, wrap-content parameters; the SDK check in setImageViewer
	 * only chooses between them.
	 */
	private RelativeLayout.LayoutParams getLayoutParametersForOlderVersions() {
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private RelativeLayout.LayoutParams getLayoutParameters() {
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Set the image viewer to show the images
	 * @param descPart
	 * @param index 
	 */
	private void setImageViewer(LinkedImage descPart, final int index) {

		// get the permission to load the images
		if (imageLoadPermission) {
			final ImageViewPlus imgView = new ImageViewPlus(view.getContext());

			ProgressBar progress = new ProgressBar(view.getContext(), null, android.R.attr.progressBarStyleSmall);

			RelativeLayout.LayoutParams layoutPara;
			// Each image and its progress bar share one LayoutParams object.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
				layoutPara = getLayoutParameters();
			} else {
				layoutPara = getLayoutParametersForOlderVersions();
			}

			// Starts hidden with a broken-image placeholder; showImage's listener toggles it
			// against the progress bar as loading proceeds.
			imgView.setVisibility(View.INVISIBLE);
			imgView.setPadding(0, 15, 0, 15);
			imgView.setLayoutParams(layoutPara);
			imgView.setImageResource(R.drawable.ic_broken);

			// get the link of the image if has any
			final String link = descPart.getImgHref();
			// An image with no href opens the gallery at its own index; one with an href opens
			// that href with an ACTION_VIEW intent.
			imgView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (link.equals("")) {
						Intent intent = new Intent(getActivity(), ImageViewActivity.class);
						intent.putExtra("img_links", imagesInLink);
						intent.putExtra("selected_image", index);
						startActivity(intent);
					} else {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						startActivity(browserIntent);
					}
				}
			});

			progress.setIndeterminate(true);
			progress.setLayoutParams(layoutPara);

			// The image at index 0 gets no view or progress bar here; only later images are
			// appended and loaded.
			if (index != 0) {
				layoutParent.addView(imgView);
				layoutParent.addView(progress);
				showImage(descPart.getImgSrc(), imgView, progress);
			}
		}
	}

	/**
	 * Removes every link, combine and script marker, one kind after another, by repeatedly cutting
	 * out the first occurrence until none is left; returns the new string.
	 */
	private String removeMyTags(String text) {

		int index = 0;

		index = text.indexOf(linkTag);
		while (index != -1) {
			text = text.substring(0, index) + text.substring(index + linkTag.length());
			index = text.indexOf(linkTag);
		}

		index = text.indexOf(combTag);
		while (index != -1) {
			text = text.substring(0, index) + text.substring(index + combTag.length());
			index = text.indexOf(combTag);
		}

		index = text.indexOf(scriptTag);
		while (index != -1) {
			text = text.substring(0, index) + text.substring(index + scriptTag.length());
			index = text.indexOf(scriptTag);
		}

		return text;

	}

	/**
	 * Load the image into the view, showing the progress bar while loading
	 * @param imageURL
	 * @param imgView
	 * @param progressBar
	 */
	private void showImage(String imageURL, final ImageView imgView, final ProgressBar progressBar) {

		// Loads the image asynchronously with the shared thumb options; the listener keeps exactly
		// one of the progress bar and the image visible.
		imageLoader.displayImage(imageURL, imgView, ImageConfigs.getImageThumbConfigs(view.getContext(), imageLoader, null), new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// The image is set to GONE, not INVISIBLE, so it takes no space while the spinner
				// shows.
				progressBar.setVisibility(View.VISIBLE);
				imgView.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// On failure the image view becomes visible again, showing whatever drawable it
				// holds at that point.
				progressBar.setVisibility(View.GONE);
				imgView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				progressBar.setVisibility(View.GONE);
				imgView.setVisibility(View.VISIBLE);
			}

			// A cancelled load changes nothing, so the spinner stays visible.
			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
	}

	

	/**
	 * Get the link type
	 * @param refLink
	 * @return
	 */
	private String getLinkType(String refLink) {
		// Scans Refflinks for the first entry that contains refLink as a substring and returns the
		// type that a Link parsed from that entry reports; returns null when nothing matches.
		String returnString = null;

		int size = Refflinks.size();

		for (int i = 0; i < size; i++) {
			String specialTag = Refflinks.get(i);

			if (specialTag.indexOf(refLink) != -1) {

				Link link = new Link();
				link.setLink(specialTag);

				returnString = link.getType();

				break;
			}
		}

		return returnString;
	}

	/**
	 * Set the script description
	 * @param descPart
	 */
	private void setScript(String descPart) {

		// Embeds the raw script snippet in a minimal HTML page inside its own WebView, appended at
		// the script marker's place in the body.
		String data = "<html><body>\n " + descPart + "\n </body></html>";

		RelativeLayout relativeLayout = new RelativeLayout(view.getContext());
		WebView web = new WebView(getActivity());

	
		// JavaScript and plugins are enabled for the embed and zoom controls are shown; local file
		// access is turned off.
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setAllowFileAccess(false);
		web.getSettings().setPluginState(WebSettings.PluginState.ON);

		// A fixed base URL is given so relative references inside the snippet resolve against it
		// instead of having no origin.
		web.loadDataWithBaseURL("http://vimeo.com", data, "text/html", "UTF-8", null);

		relativeLayout.addView(web);

		layoutParent.addView(relativeLayout);
	}

	/**
	 * Mutable holder for the content string: Java strings cannot be changed in place, so HtmlFixer
	 * can only return its rewritten text by replacing this field.
	 */
	public class TextPassRefference {
		public String text;

		public TextPassRefference(String txt) {
			this.text = txt;
		}

		public String getText() {
			return text;
		}

		public void setText(String Refftext) {
			this.text = Refftext;
		}
	}

	/**
	 * Set the description of the rss and show according to proper order
	 * @param desc
	 * @param view
	 */
	private void setTheDescription(String desc, View view, ArrayList<String> image_urls) {
		// strip the mis-decoded object replacement characters
		desc = desc.replaceAll("\u00ef\u00bf\u00bc", "");
		// index tracks the current marker; imageCounter pairs each image marker with the matching
		// entry in image_urls and imagesInLink.
		int index = 0;
		int imageCounter = 0;

		// Every pass either consumes a marker or cuts the text in front of the first "[-", so the
		// loop ends once no marker remains; the text after the last marker is rendered after the
		// loop.
		while (desc.indexOf("[-") != -1) {
			index = desc.indexOf("[-");
			// getTagName returns the span from "[-" through the next "-]"; if no "-]" follows, it
			// returns just "[" and the final else branch handles it.
			String tagName = getTagName(desc.indexOf("[-"), desc);
			String subDesc = "";
			// The image branch first renders the text in front of the marker, then the image, so
			// the text keeps its place in reading order.
			if (tagName.equals(myImageTag)) {
				// set the full text message add the text view element if we
				// have
				// text
				if (image_urls.size() > imageCounter && imagesInLink.get(imageCounter) != null) {
					// set the remaining text
					String link = imagesInLink.get(imageCounter).getImgHref();
					// Text before the image marker becomes its own paragraph.
					subDesc = desc.substring(0, index);
					setTextViewer(subDesc);

					// check the link is a youtube link

					if (link.indexOf("youtube") != -1) {
						// Linked images whose href contains "youtube" become players instead of
						// pictures.
						setYoutubePlayer(link);
					} else {
						setImageViewer(imagesInLink.get(imageCounter), imageCounter);
					}
					imageCounter++;
					// The counter advances and the marker is consumed whether or not a view was
					// added.
					desc = desc.substring(index + myImageTag.length());

				} else {
					Log.e("NewsApp - Images", "Images tag doesn't had refference");
					// remove tag from the desc
					desc = desc.substring(index + myImageTag.length());
				}

			} else if (tagName.equals(linkTag)) {

				// Gathers a run of link markers separated only by plain text into one paragraph,
				// so the linked words stay inline. Example: "A[-LINK-]B[-LINK-]C[-IMAGE-]D"
				// collects "A[-LINK-]B[-LINK-]C", renders it, and leaves "[-IMAGE-]D" for the next
				// pass.
				int linkTagIndex = index;
				subDesc = "";

				String nextTag = getTagName(desc.indexOf("[-"), desc);
				
				// Each pass adds the text in front of the current link marker and consumes that
				// marker.
				while(nextTag.equals(linkTag)){
					subDesc += desc.substring(0, linkTagIndex);
					// The marker is kept only while unused link entries remain; textLinkCounter
					// does not move inside this loop, so the test gives the same answer for every
					// marker in the run.
					if (textLinks.size() > textLinkCounter) {
						subDesc += linkTag;
					}
					
					// After cutting, linkTagIndex is recomputed for the next marker; -1 means no
					// marker is left.
					desc = desc.substring(linkTagIndex + linkTag.length());
					nextTag = getTagName(desc.indexOf("[-"), desc);
					linkTagIndex = desc.indexOf("[-");
					
					// At the end of the content the rest is taken too. Example: "A[-LINK-]B"
					// yields "A[-LINK-]B" and leaves nothing behind.
					if(linkTagIndex == -1){
						//found end of text
						subDesc += desc;
					}
				
				}
				
				// When the run ends at another kind of marker, the plain text up to that marker
				// joins the paragraph.
				if (!nextTag.equals(linkTag) && linkTagIndex != -1) {
					subDesc += desc.substring(0, linkTagIndex);
				}

				// check if a link is contained here
				setTextViewer(subDesc);
				
				//set the text view
				nextTag = getTagName(desc.indexOf("[-"), desc);
				
				// An empty tag name means no marker remains, so all text was already taken into
				// the paragraph; otherwise the content is cut back to the start of the next
				// marker.
				if(nextTag.equals("")){
					desc ="";
				}
				else{			
				int nextTagIndex = desc.indexOf(nextTag);
				desc = desc.substring(nextTagIndex);
				}
				
			} else if (tagName.equals(scriptTag)) {

				// Script markers are paired with the scripts list by the static counter; a marker
				// with no script left is only removed.
				if (scriptLinkCounter < scripts.size()) {
					Link scriptLink = new Link();
					scriptLink.setLink(scripts.get(scriptLinkCounter));
					subDesc = desc.substring(0, index);
					setTextViewer(subDesc);
					// YouTube script URLs become native players; any other script is embedded in a
					// WebView. When the parsed Link has no URL nothing is added, but the counter
					// still advances.
					if (scriptLink.getUrl() != null) {
						if (scriptLink.getUrl().indexOf("youtube.com") != -1) {
							setYoutubePlayer(scriptLink.getUrl());
						} else {
							setScript(scripts.get(scriptLinkCounter));
						}
					}
					scriptLinkCounter++;
					desc = desc.substring(index + scriptTag.length());
				} else {
					Log.e("NewsApp - Scripts", "scripts tag doesn't had refference");
					// remove tag from the desc
					desc = desc.substring(index + scriptTag.length());
				}

			} else {

				// Unknown bracket tags are not rendered; the text in front of them is.
				subDesc = desc.substring(0, index);
				setTextViewer(subDesc);

				// skip the tag, or only its "[-" when no "]" closes it; after a last tag nothing is left
				int tagEnd = desc.indexOf("]", index);
				desc = desc.substring(tagEnd == -1 ? index + 2 : tagEnd + 1);
			}

		}

		// Comment bar listeners are set up before the trailing text and the comment area are
		// added.
		setupUI(view);
		setTextViewer(desc);		
		addCommentLayout();
		
		// Resets the static read positions so the next description built, in any instance, starts
		// at the first link and script.
		textLinkCounter = 0;
		scriptLinkCounter = 0;
	}

	/**
	 * Read the tag and return the tagname
	 */
	private static String getTagName(int index, String desc) {
		// Returns "" when the index is outside the text, which callers use as "no marker left".
		String tagName = "";

		if (desc.length() >= index && index > -1) {
			tagName = desc.substring(index);
			// Cuts through the "-]" that closes the marker. Example: for "x[-LINK-]y" at index 1
			// it returns "[-LINK-]".
			tagName = tagName.substring(0, tagName.indexOf("-]") + 2);
		}

		return tagName;
	}

	/**
	 * Style and add the links to the description and return the linkable spannable string builder.
	 * @param myTextView
	 * @param view
	 * @param text
	 * @return
	 */
	private SpannableStringBuilder setLinksOnText(final TextViewPlus myTextView,final View view,
			String text) {

		// First pass: each link marker becomes the display text of the next unused link entry, and
		// its start offset is recorded. Markers beyond the available entries are just removed.
		Link reflink = new Link();
		Vector<Integer> locations = new Vector<Integer>();

		// A local copy of the counter is used here so the second pass can read the same entries
		// again by advancing the static counter.
		int counter = textLinkCounter;
		while (true) {

			if (!text.contains(linkTag)) {
				break;
			}

			int index = text.indexOf(linkTag);

			if (textLinks.size() > counter) {
				reflink.setLink(textLinks.get(counter));

				// Replacing from left to right keeps the recorded offsets valid, because all later
				// changes happen after them.
				text = text.substring(0, index) + reflink.getText() + text.substring(index + linkTag.length());
				locations.add(index);
				counter++;

			} else {
				text = text.substring(0, index) + text.substring(index + linkTag.length());
			}


		}
		
		// The whole text, link words included, goes through the Sett conversion before spans are
		// placed.
		text =	settRenderingEngine.getSettString(text);

		SpannableStringBuilder ssb = new SpannableStringBuilder(text);

		int idx2 = 0;
		int idx1 = 0;
		int endDistance = 0;
		// Second pass: walks the recorded offsets and reads the same link entries, in the same
		// order, through the static counter.
		for (int loop = 0; loop < locations.size(); loop++) {

			idx1 = locations.get(loop);
			// If the entries run out, the builder is returned without the tail colour or bold
			// handling below.
			if (textLinks.size() > textLinkCounter) {

				reflink.setLink(textLinks.get(textLinkCounter));

				idx2 = idx1 + reflink.getText().length();
				final String textLink = reflink.getUrl();

				// The span covers the link's display text. A tap opens its URL through a browsable
				// VIEW intent, or shows a toast when the URL is empty.
				ssb.setSpan(new ClickableSpan() {

					@Override
					public void onClick(View widget) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						if (textLink.length() == 0) {
							Toast.makeText(getActivity(), "Link Unavailable", Toast.LENGTH_SHORT).show();
						} else {
							intent.setData(Uri.parse(textLink));
							startActivity(intent);
						}
					}
				}, idx1, idx2, 0);
				// Colours the plain text between the previous link's end and this link's start;
				// endDistance then moves to this link's end.
				ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.RssDesc)), endDistance, idx1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				endDistance = idx2;

				// Advancing the static counter lets the next paragraph's links continue from the
				// following entry.
				textLinkCounter++;

			} else {
				return ssb;
			}
		}

		// Colours everything after the last link, or the whole text when there were no links.
		ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.RssDesc)), idx2, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		String boldString = "<b>";
		// Search for all boldString and Set SPAN
		endDistance = text.indexOf(boldString);
		// For each "<b>", a bold span runs to the next "</b>" after it, or to the end of the text
		// when no "</b>" exists anywhere. In "x <b>y</b>" the span covers offsets 2 to 6.
		while (endDistance <= text.length() && endDistance != -1) {
			idx2 = endDistance;
			String endTagString = "</b>";
			if (text.contains(endTagString)) {
				idx1 = text.indexOf(endTagString, endDistance);
			} else {
				idx1 = text.length();
			}

			ssb.setSpan(new StyleSpan(Typeface.BOLD), idx2, idx1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			endDistance = text.indexOf(boldString, endDistance + boldString.length());
		}

		// The literal tags are then deleted; SpannableStringBuilder shifts spans with its text, so
		// in the example above the bold span ends up covering just "y".
		while (ssb.toString().contains("<b>")) {

			ssb.delete(ssb.toString().indexOf("<b>"), ssb.toString().indexOf("<b>") + ("<b>").length());
		}

		while (ssb.toString().contains("</b>")) {

			ssb.delete(ssb.toString().indexOf("</b>"), ssb.toString().indexOf("</b>") + ("</b>").length());
		}

		return ssb;
	}

	/**
	 * Turns bold markers into HTML tags in pairs: the first of each pair becomes <b> and the
	 * second </b>. A lone marker becomes only <b>.
	 */
	private String raplceBoldTag(String basetext) {
		// replace bold tag
		String middleString = "<b>";
		String endString = "</b>";

		while (basetext.contains(boldTag)) {
			basetext = basetext.substring(0, basetext.indexOf(boldTag)) + middleString + basetext.substring((basetext.indexOf(boldTag) + boldTag.length()));

			if (basetext.contains(boldTag)) {

				basetext = basetext.substring(0, basetext.indexOf(boldTag)) + endString + basetext.substring((basetext.indexOf(boldTag) + boldTag.length()));
				// add a end tag to the end of the post
				basetext = basetext + endString;
			}
		}

		return basetext;
	}

	/**
	 * check the content of an ad and add html content to the view
	 * @param adlayout
	 * @param view
	 */
	private void showAds(final RelativeLayout adlayout, final View view) {

		// Nothing is added without an active or connecting network.
		if (haveNetworkConnection()) {

			final RelativeLayout layout = adlayout;
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Created while the view is being built, so its handleMessage runs on the main thread,
			// which view changes require.
			final Handler handlerAd = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					 // What 0, sent when the banner URL answered, shows that page in a
					 // JavaScript-enabled WebView; what 1 falls back to a medium rectangle AdView.
					 if(msg.what == 0){
					 WebView adM2 = new WebView(getActivity());
					 String url = "http://ads-host.example/ws/ads/banner2.php";
					
					 adM2.loadUrl(url);
					 adM2.getSettings().setJavaScriptEnabled(true);
					
					 // add a relative parm
					
					 adM2.setLayoutParams(params);
					 layout.addView(adM2);
					 layout.setVisibility(View.VISIBLE);
					 }
					 else if(msg.what ==1){
					 AdRequest adRequest = new AdRequest.Builder().build();
					
					 // The fallback is skipped when the fragment is no longer attached, since the
					 // AdView needs the activity.
					 if (getActivity() != null) {
					 AdView ad = new AdView(getActivity());
					 ad.setAdSize(AdSize.MEDIUM_RECTANGLE);
					 ad.setAdUnitId("YOUR_AD_UNIT_ID");
					 ad.setLayoutParams(params);

					 // Add the AdView to the view hierarchy. The view
					 // will have
					 // no size until the ad is loaded.
					 layout.addView(ad);
					
					 // Start loading the ad in the background.
					 ad.loadAd(adRequest);
					 layout.setVisibility(View.VISIBLE);
					 }
					 }
					 else {
					 // No message other than 0 or 1 is sent by the thread below, so this branch is
					 // not reached from it.
					 layout.setVisibility(View.GONE);
					 }
				}

			};

			// The URL probe does blocking network I/O, so it runs on a separate thread and reports
			// back through the handler.
			Thread t = new Thread() {

				@Override
				public void run() {
					super.run();
					if (validateWeblink("http://ads-host.example/ws/ads/banner2.php")) {
						handlerAd.sendEmptyMessage(0);
					} else {
						handlerAd.sendEmptyMessage(1);
					}
				}

			};
			t.start();
		}

	}

	/**
	 * Add comment layout to view.
	 */
	private void addCommentLayout() {

		// Called once per built description; it starts the ad check and sets up the comment count
		// line.
		final RelativeLayout adlayout = (RelativeLayout) view.findViewById(R.id.adlayout);
		LinearLayout btnlayout = (LinearLayout) view.findViewById(R.id.commentcount_layout);
		RelativeLayout commentshow_layout = (RelativeLayout) view.findViewById(R.id.commentshow_layout);

		showAds(adlayout, view);
		addViewCommentsButton(btnlayout, this.view, item.getComments(), commentshow_layout);
	}

	/**
	 * Set up the comment count text and hide the show comments button
	 * @param lay
	 * @param view
	 * @param commentCount
	 */
	private void addViewCommentsButton(LinearLayout lay, View view, int commentCount, final RelativeLayout commentshow_layout) {
		// The show-comments button is always hidden; comments are fetched by scrolling instead.
		Button btn_showcomments = null;
		txt_commentcount = (TextViewPlus) lay.findViewById(R.id.txt_comment_text);
		btn_showcomments = (Button) lay.findViewById(R.id.btn_showcomment);
		btn_showcomments.setVisibility(View.GONE);

		if (commentCount > 0) {
			editComments(commentCount);
			// Scrolling straight to comments happens only when there is at least one.
			if (this.gotoComments)
				scrollToComments();
		} else {
			// With no comments the label shows the no-comments resource text, converted by the
			// Sett engine and set in bold.
			txt_commentcount.setText(Html.fromHtml("<b>" + settRenderingEngine.getSettString(view.getContext().getResources().getString(R.string.no_comments))
					+ "</b>"));
		}
	}

	/**
	 * Scroll to comments
	 */
	private void scrollToComments() {
		// Posting defers the scroll until after the pending layout pass, so the newly added views
		// count toward the scroll range.
		final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_news_detail);

		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});

	}

	/**
	 * Load comments from the server to the layout.
	 * @param commentshow_layout
	 */
	private void loadComments(RelativeLayout commentshow_layout) {

		// The spinner inside the comment area is shown by DownloadComments while the fetch runs.
		ProgressBar progressBar = (ProgressBar) commentshow_layout.findViewById(R.id.pb_loadcomments);

		progressBar.setIndeterminate(true);
		String id = String.valueOf(item.getNewsId());
		new DownloadComments(id, progressBar).execute();
	}

	/**
	 * Remove a comment.
	 */
	public void removeComment() {

		// Public because CommentAdapter receives this fragment in setAdapter; lowers the count
		// shown and stored on the item by one.
		editComments(item.getComments() - 1);
	}

	/**
	 * Set the adapter to all the comments.
	 * @param comments
	 * @param newsId
	 */
	private void setAdapter(Comments comments, String newsId) {

		// A null result from the fetch leaves the list and the count as they were.
		if (comments != null) {
			CommentAdapter adapter = new CommentAdapter(layoutParent.getContext(), R.layout.list_item_comment, comments,this);
			if (lv_comments == null)
				lv_comments = (FullHeightListView) view.findViewById(R.id.lv_comments);

			// The count becomes the number of comments fetched, replacing the value stored on the
			// item.
			editComments(comments.size());

			lv_comments.setAdapter(adapter);
		}

	}

	/**
	 * Check if does the link is valid.
	 * @param url
	 * @return
	 */
	private boolean validateWeblink(String url) {
		// Returns true only when a connection opens and a response stream can be obtained; a
		// malformed URL or any I/O failure yields false. It blocks, so it is called only from the
		// ad thread.
		boolean validUrl = false;
		try {
			final URL aURL = new URL(url);
			final URLConnection conn = aURL.openConnection();
			conn.connect();
			final InputStream is = conn.getInputStream();
			is.close();
			validUrl = true;
		} catch (final MalformedURLException e) {
			// malformedURL
		} catch (final IOException e) {
			// couldnot connect the URL
		}
		return validUrl;
	}

	/**
	 * Check if there is a network connection.
	 * @return
	 */
	private boolean haveNetworkConnection() {
		// Counts a network that is still connecting as available.
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null)
			return activeNetwork.isConnectedOrConnecting();
		return false;
	}

	/**
	 * Setup the UI for the comment view.
	 * @param v
	 */
	private void setupUI(final View v) {

		// Wires the comment bar: profile image, post button, like button and the focus toggle
		// between like and post.
		final ImageView img_profile = (ImageView) v.findViewById(R.id.img_comment_profile);

		final EditTextPlus edt_comment = (EditTextPlus) v.findViewById(R.id.edt_txt_comment);
		final ImageButton btn_like = (ImageButton) v.findViewById(R.id.btn_comment_like);
		final Button btn_post = (Button) v.findViewById(R.id.btn_comment_post);

		// Show the profile image if we have one
		if (!sharedPref.getString("prefs_profile_img", "").equals("")) {
			// The stored profile image URL is shown only when one is stored.
			imageLoader.displayImage(sharedPref.getString("prefs_profile_img", ""), img_profile, ImageConfigs.getImageThumbConfigs(view.getContext(),
					imageLoader, null));
		}

		img_profile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Redirect to login

				Intent intent = new Intent(v.getContext(), LoginActivity.class);
				// Tapping the profile picture only opens login; onActivityResult then refreshes
				// the picture.
				startActivityForResult(intent, REQUEST_CODE);
			}

		});

		btn_post.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Check if logged in or not redirect to login
				if (Deserializer.hasConnection(v.getContext())) {

					// The login state is a stored string; "logout" or no value both count as
					// logged out.
					if (sharedPref.getString("prefs_profile_loggedIn", "").equals("logout")
							|| sharedPref.getString("prefs_profile_loggedIn", "").equals("")) {
						Intent intent = new Intent(v.getContext(), LoginActivity.class);
						SharedPreferences.Editor editor = sharedPref.edit();
						// The typed text is saved before login so addAComment can post it after
						// the login screen returns.
						editor.putString("detailview_comment", edt_comment.getText().toString().trim());
						editor.commit();
						startActivityForResult(intent, REQUEST_CODE_COMMENTED);
					} else {
						 // A logged-in user posts at once.
						 addAComment();
					}
				} else {
					Toast.makeText(v.getContext(), "No internet connection!", Toast.LENGTH_SHORT).show();
				}
				
				edt_comment.clearFocus();

			}

		});

		edt_comment.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on every focus change, gaining or losing; installHelakuru shows its prompt
				// only while the never-ask flag is off.
				appInstalledOrNot(layoutParent.getContext());
				// While the field has focus the post button replaces the like button in the same
				// bar.
				if (hasFocus) {
					btn_like.setVisibility(View.GONE);
					btn_post.setVisibility(View.VISIBLE);
				} else {
					btn_like.setVisibility(View.VISIBLE);
					btn_post.setVisibility(View.GONE);
				}
			}
		});

		btn_like.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Check if logged in or not redirect to login
				if (Deserializer.hasConnection(v.getContext())) {
					if (sharedPref.getString("prefs_profile_loggedIn", "").equals("logout")
							|| sharedPref.getString("prefs_profile_loggedIn", "").equals("")) {
						Intent intent = new Intent(v.getContext(), LoginActivity.class);
						startActivityForResult(intent, REQUEST_CODE_LIKE);
					} else {

						String userid = sharedPref.getString("prefs_profile_userid", "");
						// The like is toggled locally first; the handler then sets the icon to the
						// server's answer.
						editLikes(!item.isUserLiked());
						new AddLikeToServer(updateLikeButton, getActivity()).execute(String.valueOf(item.getNewsId()), userid);
					}
				} else {
					Toast.makeText(v.getContext(), "No internet connection!", Toast.LENGTH_SHORT).show();
				}

			}

		});
		// The initial icon reflects the item's stored liked flag.
		if (item.isUserLiked()) {
			btn_like.setImageResource(R.drawable.liked);
		} else {
			btn_like.setImageResource(R.drawable.like);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Runs for every request code and ignores resultCode: the stored login state alone decides
		// whether the pending action goes ahead.
		if (sharedPref.getString("prefs_profile_loggedIn", "").equals("logout")
				|| sharedPref.getString("prefs_profile_loggedIn", "").equals("")) {
			// the login was cancelled: the comment kept for it is not posted later
			sharedPref.edit().remove("detailview_comment").commit();
		} else {
			// After a login started by the like button, the like is only added, never toggled off.
			if (requestCode == REQUEST_CODE_LIKE) {
				setUserImage();
				if (!item.isUserLiked()) {
					editLikes(true);
					new AddLikeToServer(updateLikeButton, getActivity()).execute(String.valueOf(item.getNewsId()),
							sharedPref.getString("prefs_profile_userid", ""));
				}
			} else if (requestCode == REQUEST_CODE_COMMENTED) {
				// After a login started by posting, the saved draft is posted by addAComment.
				setUserImage();
				addAComment();
			} else if (requestCode == REQUEST_CODE) {
				setUserImage();
			}
		}
	}

	/**
	 * Add a Comment to the given News Id.
	 */
	private void addAComment() {
		// An empty input field posts nothing, even when a draft is stored.
		final EditTextPlus edt_comment = (EditTextPlus) this.view.findViewById(R.id.edt_txt_comment);
		try {
			if (!edt_comment.getText().toString().trim().equals("")) {
				String userID = sharedPref.getString("prefs_profile_userid", "");
				String postID = String.valueOf(item.getNewsId());
				String commentString;
				// A draft saved before login takes precedence over the field text and is removed
				// once read, so it is posted only once.
				if (sharedPref.contains("detailview_comment")) {
					commentString = sharedPref.getString("detailview_comment", "");
					sharedPref.edit().remove("detailview_comment").commit();
				} else {
					commentString = edt_comment.getText().toString().trim();
				}
				String profile_pic = sharedPref.getString("prefs_profile_img", "");
				String username = sharedPref.getString("prefs_profile_username", "");
				Comments.Comment newComment = new Comments().new Comment(userID, profile_pic, username, postID, commentString, TimeFormatter.getCurrentDate(), 0,
						false);
				
				// Encoded after the local comment is built, so the list shows the raw text while
				// the server request carries the URL-encoded form.
				commentString = Uri.encode(commentString);
				new AddCommentToServer().execute(userID, postID, commentString);
				// The new comment is shown at once when a list adapter already exists; a
				// successful server reply then reloads the real list.
				if (lv_comments != null) {
					CommentAdapter commentAdapter = (CommentAdapter) lv_comments.getAdapter();
					commentAdapter.add(newComment);
				}
				// The count rises by one even when no list is shown yet.
				editComments(item.getComments() + 1);
				scrollToComments();
				edt_comment.setText("");
				// Hide the Keyboard
				View view = getActivity().getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				
				// clear the focus
				edt_comment.clearFocus();
				Toast.makeText(this.view.getContext(), "Posting comment...", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(this.view.getContext(), "Error occured please try again", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Show how many comments we have
	 * @param comments
	 */
	private void editComments(int comments) {
		// The label is updated only after addViewCommentsButton has found it; the item count and
		// the shared list are updated in every case.
		if (txt_commentcount != null) {
			String com_count = "<b>" + settRenderingEngine.getSettString(String.format(COMMENTS, comments)) + "</b>";

			txt_commentcount.setText(Html.fromHtml(com_count));
		}
		// commitData pushes the new count back to the list screen.
		item.setComments(comments);
		commitData();
	}

	/**
	 * Add or remove likes from the UI and sever.
	 * @param isLike
	 *            If this is true it will add to server else remove from server
	 */
	private void editLikes(boolean isLike) {

		// The like count moves by exactly one in either direction, matching the icon and flag set
		// here.
		if (isLike) {
			item.setLikes(item.getLikes() + 1);
			btn_like.setImageResource(R.drawable.liked);
		} else {
			item.setLikes(item.getLikes() - 1);
			btn_like.setImageResource(R.drawable.like);
		}
		item.setUserLiked(isLike);
		commitData();
	}

	/**
	 * Async Task Class to Download Comments
	 */

	class DownloadComments extends AsyncTask<Void, Void, Void> {
		/**
		 * Holds the fetched comments between doInBackground and onPostExecute.
		 */
		Comments comments;
		private String newsId;
		ProgressBar progress;

		/**
		 * Used for the scroll-triggered load, which shows the given spinner.
		 */
		public DownloadComments(String newsId, ProgressBar progress) {
			this.newsId = newsId;
			this.progress = progress;
		}

		/**
		 * Get only the comments for updating the value.
		 * @param newsId
		 */
		public DownloadComments(String newsId) {
			// Used after a successful post to refresh the list without a spinner.
			this.newsId = newsId;
			this.progress = null;
		}

		@Override
		protected void onPreExecute() {
			if (progress != null)
				progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Deserializer deserializer = new Deserializer();
			// The fetch runs off the main thread through Deserializer.
			comments = deserializer.getNewsComments(newsId, getActivity());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progress != null)
				progress.setVisibility(View.GONE);

			// Replaces the list adapter with the fetched comments and scrolls to them.
			setAdapter(comments, newsId);
			scrollToComments();

		}

	}

	private class AddCommentToServer extends AsyncTask<String, String, String> {

		/**
		 * Stays empty when there is no connection or the request throws; a status parsed from
		 * empty data leads to no refresh.
		 */
		String data = "";

		@Override
		protected String doInBackground(String... params) {
			String userId = params[0];
			String postId = params[1];
			String commentText = params[2];

			try {
				// User ID, post ID and the encoded comment are sent as URL path segments.
				String url = "http://api-host.example/api/index.php/comment/AddCommentPost/id/" + postId + "/user/" + userId + "/comment/"
						+ commentText;

				if (Deserializer.hasConnection(getActivity().getApplicationContext())) {
					Deserializer deserializer = new Deserializer();
					data = deserializer.getServerResponse(url, getActivity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The post ID is returned, but onPostExecute reads the item's ID instead of it.
			return postId;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Deserializer deserializer = new Deserializer();
			// Parsing runs on the main thread; only a non-null status reporting success triggers a
			// fresh comment download.
			JsonStatus status = deserializer.getServerJSONObject(data);

			if (status != null && status.getJsonStatus().isSuccess()) {
				new DownloadComments(String.valueOf(item.getNewsId())).execute();
			}
		}

	}

	/**
	 * Load profile image of the user if there is a image url
	 */
	private void setUserImage() {
		// Reloads the profile picture after login; with no stored URL the current image is kept.
		String img_url = sharedPref.getString("prefs_profile_img", "");

		if (!img_url.equals("")) {

			final ImageView img_profile = (ImageView) view.findViewById(R.id.img_comment_profile);
			imageLoader.displayImage(img_url, img_profile, ImageConfigs.getImageThumbConfigs(view.getContext(), imageLoader, null));

		}
	}

	/**
	 * Display if helakuru is not installed on device
	 */
	private void appInstalledOrNot(Context context) {
		// getPackageInfo throws NameNotFoundException when the package is absent, which is taken
		// to mean it is not installed.
		PackageManager packageManager = context.getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(HELAKURU, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		if (!app_installed) {
			installHelakuru(context);
		}
	}

	/**
	 * Display a dialog to install helakuru
	 */

	private void installHelakuru(Context context) {

		// Reassigns sharedPref to the same preferences file opened in onCreateView.
		sharedPref = context.getSharedPreferences("prefs_userprofile", Context.MODE_PRIVATE);

		// Read once when the dialog is built; the checkbox below writes the flag straight away, so
		// it applies from the next focus change.
		Boolean neverAskAgain = sharedPref.getBoolean("prefs_profile_neveraskagain", false);

		View checkBoxView = View.inflate(context, R.layout.component_install_app_alert_dialog, null);
		CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);

		TextViewPlus title = (TextViewPlus) checkBoxView.findViewById(R.id.txt_title);

		title.setText(settRenderingEngine.getSettString(context.getResources().getString(R.string.installHelakuru)));

		// Checking or unchecking saves the never-ask flag immediately, before the dialog is
		// dismissed.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Save the State of the checkbox
				if (isChecked) {
					SharedPreferences.Editor prefEditor = sharedPref.edit();
					prefEditor.putBoolean("prefs_profile_neveraskagain", true);
					prefEditor.commit();
				} else {
					SharedPreferences.Editor prefEditor = sharedPref.edit();
					prefEditor.putBoolean("prefs_profile_neveraskagain", false);
					prefEditor.commit();
				}

			}
		});
		checkBox.setText("Never ask again");

		// The dialog is built and shown only when the never-ask flag is off.
		if (!neverAskAgain) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Comment in Sinhala");

			builder.setCancelable(true);
			// The later setCancelable(false) overrides the earlier true, so the dialog closes only
			// through its buttons.
			builder.setView(checkBoxView).setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Yes opens the store page for the package named in HELAKURU.
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=lk.bhasha.helakuru"));
							startActivity(marketIntent);
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).show();
		}
	}

	/**
	 * Commit changes so that it will reflect in the main list (a notification post, position -1, is in none)
	 */
	private void commitData() {
		// Replaces the list entry at this position with the current item so the list screen shows
		// the new like and comment counts.
		if (itemPosition >= 0 && ApplicationData.getAllRssItems(item.getSource_id()) != null) {
			ApplicationData.getAllRssItems(item.getSource_id()).set(itemPosition, item);

			// Send a message to the list adapter to update
			Message msg = new Message();
			// The list fragment's handler is told which source changed through arg1.
			msg.arg1 = item.getSource_id();
			RssListModernFragment.updateListDataAdapter.sendMessage(msg);
		}
	}
}
