package lk.bhasha.puvath.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import lk.bhasha.puvath.ApplicationData;
import lk.bhasha.puvath.PuvathApplication;
import lk.bhasha.puvath.R;
import lk.bhasha.puvath.controller.DownloadSinglePost;
import lk.bhasha.puvath.controller.ExecMeter;
import lk.bhasha.puvath.model.RssItem;
import lk.bhasha.puvath.view.RssFragmentAdapter;

/**
 * Pages through posts of one RSS source, or through notification posts when the source id is 0.
 * The intent extras choose the source, the start page and whether comments are shown.
 */
public class RssModernViewActivity extends AppCompatActivity {

    public static final String INTENT_EXTRA_ITEM_INDEX = "itemIndex";
    public static final String INTENT_EXTRA_SOURCE_ID = "sourceID";
    public static final String INTENT_EXTRA_SHOW_COMMENTS = "show_comments";

    RssFragmentAdapter mAdapter;
    ViewPager mPager;
    PageIndicator mIndicator;
    Toolbar actionbar;
    private int currentItem = 0;
    private int currentSourceId = 0;
    private boolean showComments = false;
    private ShareActionProvider provider;
    private Handler downloadDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExecMeter meter = new ExecMeter("RssModernViewActivity onCreate");
        meter.start();

        if (ApplicationData.SHOULD_VIEW_FULLSCREEN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        PuvathApplication.GoogleAnalyticSendView(RssModernViewActivity.class.getSimpleName());
        setContentView(R.layout.activity_rss_modern_view);

        actionbar = (Toolbar) findViewById(R.id.toolbar);
        actionbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        actionbar.setTitle("News Reader");
        setSupportActionBar(actionbar);

        // Runs setupUI again whenever a message reaches this handler. setupUI passes it to
        // DownloadSinglePost, so it is made before setupUI first runs; the menu is rebuilt to share
        // the downloaded post.
        downloadDone = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                setupUI();
                supportInvalidateOptionsMenu();
                super.handleMessage(msg);
            }
        };

        if (getIntent().getExtras() != null) {
            // With a source id, the item index extra is a page in that source's list. Without one,
            // "notification_position" is the id of the post that setupUI downloads, dropping the posts
            // of an earlier push. A push sends its extras as Strings, the app as int and boolean.
            if (getIntent().getExtras().containsKey(INTENT_EXTRA_SOURCE_ID)) {
                currentSourceId = Integer.parseInt(String.valueOf(getIntent().getExtras().get(INTENT_EXTRA_SOURCE_ID)));
                currentItem = Integer.parseInt(String.valueOf(getIntent().getExtras().get(INTENT_EXTRA_ITEM_INDEX)));
            } else {
                currentItem = Integer.parseInt(String.valueOf(getIntent().getExtras().get("notification_position")));
                ((PuvathApplication) getApplication()).setNotificationData(new ArrayList<RssItem>());
            }

            if (getIntent().getExtras().containsKey(INTENT_EXTRA_SHOW_COMMENTS))
                showComments = Boolean.parseBoolean(String.valueOf(getIntent().getExtras().get(INTENT_EXTRA_SHOW_COMMENTS)));

            // The pager is only built here when the intent carries extras.
            setupUI();
        }

        meter.end();
        meter.showResult();
    } // end onCreate()

    @Override
    public void onBackPressed() {
        // A notification post opened as the task's root has nothing beneath it, so the list is
        // opened first and back stays inside the app.
        if (currentSourceId == 0 && isTaskRoot()) {
            startActivity(new Intent(this, RssListModernActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Chooses the adapter by mode: source list, cached notification posts, or a download when the
     * cache is null or empty. A download returns before the pager is touched; downloadDone runs this
     * again once the post has arrived.
     */
    private void setupUI() {
        if (currentSourceId != 0) {
            mAdapter = new RssFragmentAdapter(getSupportFragmentManager(), currentSourceId, showComments);
        } else {
            List<RssItem> notifications = ((PuvathApplication) getApplication()).getNotificationData();

            if (notifications == null || notifications.size() == 0) {
                try {
                    // currentItem is appended as the post id, e.g. 42 gives ".../id/42". The
                    // downloaded list holds that one post, so its page is 0.
                    new DownloadSinglePost(getApplicationContext(), (PuvathApplication) getApplication(), downloadDone).execute("http://news.example/api/index.php/post/GetPostById/language/en/fromat/xml/page/1/length/10/id/" + currentItem);
                    currentItem = 0;
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            } else {
                mAdapter = new RssFragmentAdapter(getSupportFragmentManager(), notifications);
            }
        }

        mPager = (ViewPager) findViewById(R.id.pager_rssview);
        mPager.setId(4096);
        mPager.setAdapter(mAdapter);
        // currentItem is the start page from the intent. The listener below then keeps it equal to
        // the visible page.
        mPager.setCurrentItem(currentItem);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // gotoSite and the share intent read the visible item through this index. A page
                // restored before the menu exists is shared once the menu is created.
                currentItem = position;
                if (provider != null)
                    doShareUpdate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.getfullScreen:
                gotoSite();
                break;
            case android.R.id.home:
                // Same rule as onBackPressed.
                if (currentSourceId == 0 && isTaskRoot()) {
                    startActivity(new Intent(this, RssListModernActivity.class));
                    finish();
                } else {
                    finish();
                }

                break;
        }

        // Returns true for every item, including ids not handled above.
        return true;
    }

    /**
     * Inflates the share menu and sets up its
     * {@link android.support.v7.widget.ShareActionProvider ShareActionProvider}.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add the share menu item to the Toolbar
        getMenuInflater().inflate(R.menu.share_link, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_item_share);
        // The share menu item must declare a ShareActionProvider, or this cast fails.
        provider = (ShareActionProvider)
                MenuItemCompat.getActionProvider(menuItem);
        provider.setShareHistoryFileName(
                ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        // The share intent is built when the menu is created, and again on each page change.
        doShareUpdate();
        return true;
    }

    private void gotoSite() {
        String link = "";

        // currentItem must be a valid index into whichever list the mode selects.
        if (currentSourceId == 0) {
            link = ((PuvathApplication) getApplication()).getNotificationData().get(currentItem).getLink();
        } else {
            RssItem p = ApplicationData.getAllRssItems(currentSourceId).get(currentItem);
            link = p.getLink();
        }

        final String url = link;

        try {
            // Throws if the SETT browser is not installed
            getPackageManager().getPackageInfo("lk.bhasha.sett", PackageManager.GET_SIGNATURES);
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri u = Uri.parse(url);
            i.setData(u);
            // Restricts the intent to the SETT app so no chooser appears.
            i.setPackage("lk.bhasha.sett");
            startActivity(i);
        } catch (PackageManager.NameNotFoundException e) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            // Not cancelable, so the user has to answer Yes or No.
            alertDialog.setTitle("Install SETT Browser").setCancelable(false)
                    .setMessage("SETT Browser app is required to read this properly. Install it now?");

            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    Toast.makeText(getApplicationContext(), "Install SETT Browser app from Google Play.", Toast.LENGTH_LONG).show();

                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + "lk.bhasha.sett"));
                    startActivity(marketIntent);
                }
            });

            alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // No opens the same link in any app that handles it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Sets the share intent of the ShareActionProvider to the post's link.
     */
    private void doShareUpdate() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        String link = "";

        if (currentSourceId == 0) {
            List<RssItem> notifications = ((PuvathApplication) getApplication()).getNotificationData();

            // Notification mode shares the visible post. A null or empty list leaves the link as "".
            if (notifications != null && notifications.size() > currentItem)
                link = "http://news.example/news.php?newsid=" + notifications.get(currentItem).getNewsId();
        } else {
            RssItem p;
            ArrayList<RssItem> items = ApplicationData.getAllRssItems(currentSourceId);

            // A null list leaves the shared text empty.
            if (items != null) {
                p = items.get(currentItem);
                link = "http://news.example/news.php?newsid=" + p.getNewsId();
            }
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, link);

        // Set the share Intent
        provider.setShareIntent(shareIntent);
    }
} // end RssModernViewActivity
