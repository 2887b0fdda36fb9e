/*
 * Drives the post screen end to end under Robolectric against a NewsServer: each test opens
 * channel 11's news list, taps its first post and opens the started RssModernViewActivity, then
 * inspects the pager's pages, which it finds by their "android:switcher:4096:<position>" fragment
 * tags. setUp registers two users, seeds one comment by the other user on post 101 through the
 * server's HTTP API, and resets the profile preferences so no login is stored until signIn writes
 * one. Comments, likes and view counts reach the server asynchronously, so the tests poll with
 * waitUntil. Hidden framework state is read through the reflective call helper.
 */
package lk.bhasha.puvath;

import static lk.bhasha.puvath.AppDriver.app;
import static lk.bhasha.puvath.AppDriver.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.text.Spanned;
import android.text.style.*;
import android.view.*;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.*;

import lk.bhasha.puvath.activity.*;
import lk.bhasha.puvath.controller.*;
import lk.bhasha.puvath.model.*;
import lk.bhasha.puvath.view.RssItemFragment;
import lk.bhasha.sdk.SettRenderingEngine;
import server.NewsServer;

/** Issue 7: post 101 (channel 11) has text, a bold run, two images (one linked), a link and a YouTube iframe. */
@RunWith(RobolectricTestRunner.class)
public class PostViewTest {
	/**
	 * Shared server the tests seed and query for comments, likes and page views.
	 */
	private NewsServer server;
	/**
	 * Profile preferences the app reads for the login and the keyboard question; setUp clears them
	 * before each test.
	 */
	private SharedPreferences profile;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.server();
		// Two users: "fb-me" is the one signIn logs in as; "fb-other" owns the seeded comment, so
		// it shows no delete button for "fb-me".
		server.register("facebook", "fb-me", "Me", "");
		server.register("facebook", "fb-other", "Other", "http://news.example/images/facebook-other.png");
		// Seeding only when 101 has no comments keeps exactly one seeded comment on a server that
		// already holds it, so the counts the tests assert (1 before posting, 2 after) hold.
		if (server.comments("101").isEmpty()) // another user's comment, there before the list loads it
			new URL("http://news.example/api/index.php/comment/AddCommentPost/id/101/user/fb-other/comment/first").openStream().close();
		profile = app().getSharedPreferences("prefs_userprofile", 0);
		// Setting neveraskagain keeps the keyboard question dialog out of every test except the
		// one that turns it back on.
		profile.edit().clear().putBoolean("prefs_profile_neveraskagain", true).commit();
	}

	@Test
	public void postShowsItsBodyInOrderSharesSwipesAndCountsAView() throws Exception {
		// Read before the post opens, so the final wait proves that opening it counted exactly one
		// view.
		int views = server.pageViews("101");
		// Lets the keyboard question appear, so the test can check it shows on focus and not on
		// open.
		profile.edit().putBoolean("prefs_profile_neveraskagain", false).commit();
		RssModernViewActivity a = openPost();
		assertNull(ShadowDialog.getLatestDialog()); // the keyboard question waits for the comment field
		View v = page(a, 0);
		// sett runs expected text through the same rendering engine the screen uses, so the
		// comparison is made in the shown form.
		assertEquals(sett("කොළඹ පොත් සතිය ඇරඹෙයි"), text(v.findViewById(R.id.news_item_title)));
		assertEquals("Udaya", text(v.findViewById(R.id.news_item_source)));
		assertTrue(text(v.findViewById(R.id.news_item_time)).endsWith(" days ago"));
		assertEquals(View.VISIBLE, v.findViewById(R.id.img_news_thumb).getVisibility());
		// The body is a column of views: child 1 is the first paragraph, 2 the second, 3 the
		// second image, 5 the closing paragraph with the link and 6 the video's container.
		ViewGroup body = (ViewGroup) v.findViewById(R.id.widget156);
		Spanned first = (Spanned) ((TextView) body.getChildAt(1)).getText();
		assertEquals(sett("කොළඹ ලොකු ගෙදර පොත් සතිය අද ඇරඹෙයි."), first.toString());
		// The bold run survives as a StyleSpan, and under() returns exactly the characters it
		// covers.
		StyleSpan bold = first.getSpans(0, first.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		assertEquals(sett("පොත් සතිය"), under(first, bold));
		assertEquals(sett("පොත් ගෙනෙන්නෝ බොහෝ වෙති."), text(body.getChildAt(2)));
		assertTrue(body.getChildAt(3) instanceof ImageView); // the second image (the first is the thumbnail's)
		Spanned last = (Spanned) ((TextView) body.getChildAt(5)).getText();
		assertEquals(sett("තව: දෙවන පුවත"), last.toString());
		ClickableSpan link = last.getSpans(0, last.length(), ClickableSpan.class)[0];
		assertEquals(sett("දෙවන පුවත"), under(last, link));
		// Clicking the link span must start an activity whose data is the link's href.
		link.onClick(body.getChildAt(5));
		assertEquals("http://news.example/news.php?newsid=102", shadowOf(app()).getNextStartedActivity().getDataString());
		// The video is a fragment placed in the container view, so it is found by that view's id.
		VideoFragment video = (VideoFragment) a.getSupportFragmentManager().findFragmentById(body.getChildAt(6).getId());
		assertEquals("M7lc1UVf-VE", video.getArguments().getString("video_id"));

		// The share intent follows the shown page: post 101's URL now and post 102's after the
		// swipe.
		assertEquals(Intent.ACTION_SEND + " http://news.example/news.php?newsid=101", shared(a));

		// 4096 is the pager's id, the same number used in the page tags.
		ViewPager pager = (ViewPager) a.findViewById(4096);
		pager.setCurrentItem(1);
		assertEquals(sett("ගොවීන්ට නොමිලේ පොහොර"), text(page(a, pager.getCurrentItem()).findViewById(R.id.news_item_title)));
		assertEquals(Intent.ACTION_SEND + " http://news.example/news.php?newsid=102", shared(a));
		// Focus on the comment field, not the opening of the post, brings up the keyboard
		// question.
		page(a, 1).findViewById(R.id.edt_txt_comment).requestFocus();
		assertEquals("Comment in Sinhala", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		waitUntil(() -> server.pageViews("101") == views + 1, 5000);
	}

	@Test
	public void thumbnailOpensTheImageViewerAndALinkedImageItsLink() {
		View v = page(openPost(), 0);
		((ViewGroup) v.findViewById(R.id.widget156)).getChildAt(3).performClick();
		assertEquals("http://news.example/images/blue.png", shadowOf(app()).getNextStartedActivity().getDataString());
		v.findViewById(R.id.img_news_thumb).performClick();
		// The viewer is built from the intent the thumbnail's click started.
		ActivityController<ImageViewActivity> viewer = Robolectric.buildActivity(ImageViewActivity.class,
				shadowOf(app()).getNextStartedActivity()).setup();
		ViewPager pager = (ViewPager) viewer.get().findViewById(R.id.pager);
		// Two pages, one for each image in the post, starting at the first.
		assertEquals("2 pages, at 0", pager.getAdapter().getCount() + " pages, at " + pager.getCurrentItem());
		// After recreation the page fragments are restored by the fragment manager, so their
		// arguments must still carry the image links.
		viewer.recreate(); // as after a rotation: the pages come back with their images
		Fragment page = viewer.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		assertEquals("http://news.example/images/red.png", page.getArguments().getString("image_link"));
	}

	@Test
	public void signedInUserCommentsLikesACommentAndDeletesHisOwn() throws Exception {
		// Signing in before opening lets the screen offer delete on the user's own comments.
		signIn();
		View v = page(openPost(), 0);
		ListView list = scrollToComments(v);
		// The seeded comment belongs to "fb-other", so its delete button stays hidden.
		assertTrue(text(list.getChildAt(0).findViewById(R.id.txt_comment)).endsWith("first"));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btn_comment_delete).getVisibility());

		TextView field = (TextView) v.findViewById(R.id.edt_txt_comment);
		// Whitespace-only text posts nothing: the list still holds just the seeded comment.
		field.setText("  ");
		v.findViewById(R.id.btn_comment_post).performClick();
		assertEquals(1, list.getAdapter().getCount());
		field.setText("hello");
		v.findViewById(R.id.btn_comment_post).performClick();
		// Waiting for the item's id as well as the row means the delete later acts on a comment
		// the server has stored.
		waitUntil(() -> list.getChildCount() == 2 && ((Comments.Comment) list.getAdapter().getItem(1)).getId() != null, 5000);
		assertEquals("hello", server.comments("101").get(1).comment);
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.btn_comment_delete).getVisibility());

		list.getChildAt(0).findViewById(R.id.img_profile).performClick();
		// A commenter's picture opens their Facebook profile, built from their user id.
		assertEquals("https://www.facebook.com/profile.php?id=fb-other", shadowOf(app()).getNextStartedActivity().getDataString());

		TextView like = (TextView) list.getChildAt(0).findViewById(R.id.txt_comment_like);
		TextView count = (TextView) list.getChildAt(0).findViewById(R.id.txt_comment_like_count);
		like.performClick();
		// The like shows at once (label and count) before the server confirms it.
		assertEquals("Liked 1", text(like) + " " + text(count));
		// commentLikes reads the comments back from the server, so this checks the like arrived
		// there.
		waitUntil(() -> commentLikes() == 1, 5000);
		like.performClick();
		assertEquals("Like", text(like));
		// At zero likes the count is hidden rather than showing 0.
		assertEquals(View.GONE, count.getVisibility());
		waitUntil(() -> commentLikes() == 0, 5000);

		list.getChildAt(1).findViewById(R.id.btn_comment_delete).performClick();
		// The delete takes the row out of the list at once; the server catches up afterwards.
		assertEquals(1, list.getAdapter().getCount());
		waitUntil(() -> server.comments("101").size() == 1, 5000);

		field.setText("again");
		v.findViewById(R.id.btn_comment_post).performClick();
		waitUntil(() -> list.getChildCount() == 2 && ((Comments.Comment) list.getAdapter().getItem(1)).getId() != null, 5000);
		// With the server offline the delete fails, so a toast appears and the server keeps both
		// comments.
		server.setOnline(false); // a delete that does not reach the server says so
		list.getChildAt(1).findViewById(R.id.btn_comment_delete).performClick();
		waitUntil(() -> "Opps Something went wrong...".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(2, server.comments("101").size());
	}

	@Test
	public void signedInUserLikesThePostAndTakesItBack() {
		signIn();
		View button = page(openPost(), 0).findViewById(R.id.btn_comment_like);
		button.performClick();
		// The like is written into ApplicationData's copy of the channel's items, which the list
		// shows.
		assertEquals(1, ApplicationData.getAllRssItems(11).get(0).getLikes());
		waitUntil(() -> server.postLikes("101") == 1, 5000);
		button.performClick();
		assertEquals(0, ApplicationData.getAllRssItems(11).get(0).getLikes());
		waitUntil(() -> server.postLikes("101") == 0, 5000);
	}

	@Test
	public void signedOutUserIsSentToLogin() throws Exception {
		RssModernViewActivity a = openPost();
		View v = page(a, 0);
		((TextView) v.findViewById(R.id.edt_txt_comment)).setText("hi");
		// Post, post-like and comment-like each start LoginActivity when no one is signed in,
		// hence the three checks below.
		v.findViewById(R.id.btn_comment_post).performClick();
		v.findViewById(R.id.btn_comment_like).performClick();
		scrollToComments(v).getChildAt(0).findViewById(R.id.txt_comment_like).performClick();
		for (int i = 0; i < 3; i++)
			assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		// None of the three reached the server.
		assertEquals(1, server.comments("101").size());
		assertEquals(0, server.postLikes("101"));

		// on the next post the comment's login is cancelled and the like's succeeds: the like is sent, the comment is not
		View next = page(a, 1);
		((TextView) next.findViewById(R.id.edt_txt_comment)).setText("hi");
		next.findViewById(R.id.btn_comment_post).performClick();
		next.findViewById(R.id.btn_comment_like).performClick();
		// Page 1's fragment receives the login results, keyed by each action's request code.
		Fragment post = a.getSupportFragmentManager().findFragmentByTag("android:switcher:4096:1");
		post.onActivityResult(7726, Activity.RESULT_CANCELED, null); // the comment's request code
		// The login must be stored before the OK result, so the resumed like runs as a signed-in
		// user.
		signIn();
		post.onActivityResult(7725, Activity.RESULT_OK, null); // the like's
		assertEquals(1, ApplicationData.getAllRssItems(11).get(1).getLikes());
		waitUntil(() -> server.postLikes("102") == 1, 5000);
		((TextView) next.findViewById(R.id.edt_txt_comment)).setText("bye");
		next.findViewById(R.id.btn_comment_post).performClick();
		waitUntil(() -> server.comments("102").stream().anyMatch(c -> c.comment.equals("bye")), 5000);
		// The cancelled comment "hi" was dropped, while "bye", sent after login, arrives.
		assertTrue(server.comments("102").stream().noneMatch(c -> c.comment.equals("hi")));
	}

	@Test
	public void recreatedPostScreenKeepsItsPagesAndItsPlaceInTheList() {
		signIn();
		// The same tap intent is reused for the rebuilt activity, as the system would redeliver
		// it.
		Intent tap = tapFirstPost();
		ActivityController<RssModernViewActivity> post = Robolectric.buildActivity(RssModernViewActivity.class, tap).setup();
		((ViewPager) post.get().findViewById(4096)).setCurrentItem(1, false);
		// the screen is rebuilt from its saved state, as after a rotation or a restart of the app
		Bundle saved = new Bundle();
		// State is saved before the first activity is torn down, as the system does.
		post.saveInstanceState(saved).pause().stop().destroy();
		// Writing the bundle to a Parcel and reading it back checks the saved state survives
		// marshalling, not just an in-memory Bundle.
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		RssModernViewActivity a = Robolectric.buildActivity(RssModernViewActivity.class, tap).setup(parcel.readBundle()).get();
		// Running queued main-thread work lets the restored pages finish before the pager is
		// moved; with the pager's default offscreen limit of 1, selecting page 1 also builds page
		// 2 (post 103).
		shadowOf(Looper.getMainLooper()).idle();
		((ViewPager) a.findViewById(4096)).setCurrentItem(1);
		// post 103: no thumbnail, text around a "[-NOTE-]" mark that is no tag, and a "/v/" video link
		ViewGroup body = (ViewGroup) page(a, 2).findViewById(R.id.widget156);
		assertEquals(View.GONE, page(a, 2).findViewById(R.id.img_news_thumb).getVisibility());
		// The trailing space before the mark is kept in the first paragraph.
		assertEquals(sett("කොළඹ අවට අද වැසි ලැබෙයි. "), text(body.getChildAt(1)));
		assertTrue(text(body.getChildAt(2)).startsWith(sett("සවස් කාලයේදී")));
		VideoFragment video = (VideoFragment) a.getSupportFragmentManager().findFragmentById(body.getChildAt(3).getId());
		// The id is taken from the "/v/" form of the video link.
		assertEquals("K7rain20240", video.getArguments().getString("video_id"));

		page(a, 2).findViewById(R.id.btn_comment_like).performClick(); // the list shows the like
		// Index 2 of channel 11's items is post 103, and the like is written there for the list.
		assertEquals(1, ApplicationData.getAllRssItems(11).get(2).getLikes());
		waitUntil(() -> server.postLikes("103") == 1, 5000);
	}

	@Test
	public void htmlFixerMarksTagsTheScreenTestDoesNotShowAndLinkTellsYouTubeApart() {
		// TextPassRefference is an inner class, so it needs an RssItemFragment instance to exist.
		RssItemFragment.TextPassRefference ref = new RssItemFragment().new TextPassRefference("<strong>b</strong> <a name=n>c</a> "
				+ "<embed src='http://youtube.com/v/Q&amp;fs=1'> <script>s()</script> <a href=http://x/1><img src=i.png><img src=j.png></a>");
		ArrayList<String> scripts = new ArrayList<>();
		ArrayList<LinkedImage> images = new ArrayList<>();
		// getAllTheTags rewrites ref's text in place: strong becomes {-BOLD-} markers, an anchor
		// without href keeps only its text, embed and script become [-SCRIPT-] with their markup
		// collected in scripts, and each image inside a link becomes [-IMAGE-] with a LinkedImage
		// carrying the link's href.
		HtmlFixer.getAllTheTags(ref, scripts, images, new HashMap<>(), new ArrayList<>());
		assertEquals("{-BOLD-}b{-BOLD-} c[-SCRIPT-][-SCRIPT-][-IMAGE-][-IMAGE-]", ref.getText());
		// Both images inside the one anchor get its href.
		assertEquals("http://x/1 http://x/1", images.get(0).getImgHref() + " " + images.get(1).getImgHref());
		Link l = new Link();
		l.setLink(scripts.get(0));
		// The embed's src is recognised as YouTube, and its &amp; is decoded to &.
		assertEquals("youtube_src http://youtube.com/v/Q&fs=1", l.getType() + " " + l.getUrl());
		l.setLink("<a href=\"https://youtube.com/watch?v=Q\">t</a>");
		// A watch URL inside an anchor is not treated as a YouTube source: the type stays default
		// and the anchor text is kept.
		assertEquals("default t", l.getType() + " " + l.getText());
	}

	private static RssModernViewActivity openPost() {
		return AppDriver.open(tapFirstPost());
	}

	/** Taps the first post of channel 11's list in touch mode, as a user does (the post screen reports to that list). */
	private static Intent tapFirstPost() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// A single source on channel 11 makes the list show only that channel's posts.
		ApplicationData.setUserSources(new ArrayList<>(List.of(new Gson().fromJson(
				"{id:1,channel_id:11,name:'Udaya',namesi:'උදය',lang:'සිංහල'}", NewsSource.class))));
		RssListModernActivity lists = AppDriver.open(RssListModernActivity.class);
		ListView rows = ((PullToRefreshListView) lists.findViewById(R.id.listView_news)).getRefreshableView();
		// Child 0 is not a post row, so the wait needs at least two children and the first post is
		// at position 1.
		waitUntil(() -> rows.getChildCount() > 1, 10000);
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Scrolls to the end; Robolectric does not draw, so the scroll is reported as the next frame would report it. */
	private static ListView scrollToComments(View v) throws Exception {
		ScrollView sv = (ScrollView) v.findViewById(R.id.scroll_news_detail);
		// Scrolls so the bottom of the content meets the bottom of the ScrollView.
		sv.scrollTo(0, sv.getChildAt(0).getBottom() - sv.getHeight());
		// Without this dispatch no scroll listener runs, and the comments never load.
		call(ViewTreeObserver.class, sv.getViewTreeObserver(), "dispatchOnScrollChanged");
		ListView list = (ListView) v.findViewById(R.id.lv_comments);
		// One row is the seeded comment; the tests wait for it before acting on the list.
		waitUntil(() -> list.getChildCount() == 1, 5000);
		return list;
	}

	private static View page(RssModernViewActivity a, int position) {
		// Pages are found by the tag FragmentPagerAdapter gives them, built from the pager id and
		// position.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:4096:" + position).getView();
	}

	private void signIn() {
		// The same keys the app reads for the logged-in network and user id; "fb-me" matches the
		// user registered in setUp.
		profile.edit().putString("prefs_profile_loggedIn", "facebook").putString("prefs_profile_userid", "fb-me").commit();
	}

	private static int commentLikes() {
		// Index 0 is the seeded comment, the one the test likes.
		return new Deserializer().getNewsComments("101", app()).getComments().get(0).getLikes();
	}

	/** ShareActionProvider keeps the intent for the chosen app in its package-private ActivityChooserModel. */
	private static String shared(RssModernViewActivity a) throws Exception {
		Class<?> chooser = Class.forName("android.support.v7.widget.ActivityChooserModel");
		// The static get(context, historyFile) returns the model ShareActionProvider uses for the
		// default history file; its getIntent is the last intent set for sharing.
		Intent share = (Intent) call(chooser, call(chooser, null, "get", a, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME), "getIntent");
		return share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Calls a method hidden from the test (package-private class or @hide). */
	private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
		// Matches on name and argument count only: the first declared method that fits wins,
		// whatever its parameter types.
		for (Method m : type.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				// Needed because the method or its class is not public.
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}

	private static String under(Spanned s, Object span) {
		// Returns the characters a span covers, from its start to its end.
		return s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString();
	}

	private static String text(View v) {
		// Fails with ClassCastException if the view is not a TextView.
		return ((TextView) v).getText().toString();
	}

	private static String sett(String s) {
		// A new engine for each call, created against the application context.
		return new SettRenderingEngine(app()).getSettString(s);
	}
}
