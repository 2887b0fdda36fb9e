/*
 * Shows the user's chosen news sources as swipeable tabs, one RSS list fragment per source, under
 * a toolbar with a navigation drawer. onCreate builds the drawer through sideNavagationBar and
 * sideNavigationHeader, registers the device with RegistrationManager, and sends the user to
 * WelcomeActivity when no sources are stored. It then clears the first-run flag, attaches
 * RssListAdapter and the tab indicator, and starts ads and analytics. The header view and the
 * profile preferences are kept in fields so onActivityResult can redraw the header after
 * LoginActivity returns. showAds checks the banner URL on a background thread and hands the
 * outcome to a main-thread Handler that inserts the ad view.
 */
package lk.bhasha.puvath.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import lk.bhasha.puvath.ApplicationData;
import lk.bhasha.puvath.PuvathApplication;
import lk.bhasha.puvath.R;
import lk.bhasha.puvath.controller.ImageConfigs;
import lk.bhasha.puvath.language.SettHelper;
import lk.bhasha.puvath.model.NewsSource;
import lk.bhasha.puvath.view.DrawerListAdapter;
import lk.bhasha.puvath.view.RssListModernFragment;
import lk.bhasha.sdk.RegistrationManager;
import lk.bhasha.sdk.SettRenderingEngine;
import lk.bhasha.sdk.util.TextViewPlus;

public class RssListModernActivity extends AppCompatActivity {
    /**
     * Holds the activity itself; the pager adapter, the ad views and the connectivity lookup use
     * it as their Context.
     */
    private Context context;
    private static final String SIGN_IN = "Sign in";
    RelativeLayout mDrawerPane;
    ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    /**
     * Drawer labels in display order; getClassOfActivity maps a clicked row back to an activity by
     * comparing these exact strings, so changing a label here needs the same change there.
     */
    ArrayList<String> drawerItems = new ArrayList<String>();
    private static final String SETTINGS = "Settings";

    /**
     * Profile preferences opened in sideNavagationBar; they must be assigned before
     * sideNavigationHeader or onActivityResult reads them.
     */
    SharedPreferences sharedPreference;
    /**
     * Drawer header inflated once and kept so onActivityResult can update the same image and name
     * views.
     */
    View header;
    /**
     * Tags the LoginActivity launch so onActivityResult can recognise its result.
     */
    private static final int REQUEST_CODE = 1001;
    private ImageLoader imageLoader;
    SettRenderingEngine settRenderingEngine;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ApplicationData.SHOULD_VIEW_FULLSCREEN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        }
        setContentView(R.layout.activity_news_list_modern);
        context = this;
        imageLoader = ImageLoader.getInstance();
        settRenderingEngine=new SettRenderingEngine(this);
        // Items are added before sideNavagationBar builds DrawerListAdapter from this list.
        drawerItems.add("News Providers");
        drawerItems.add("Change Order");
        drawerItems.add("Suggest News");
        
        	PuvathApplication.GoogleAnalyticSendView(RssListModernActivity.class
    				.getSimpleName());

        	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        	toolbar.setTitle("Bhasha Puvath");
        	// Runs before setSupportActionBar because ActionBarDrawerToggle is built from this
        	// toolbar inside sideNavagationBar.
        	sideNavagationBar(toolbar);
        	setSupportActionBar(toolbar);
        	SharedPreferences settings = getSharedPreferences(
                    ApplicationData.SHARED_PREF_NAME, MODE_PRIVATE);
            // Defaults to true when the key has never been written, so a fresh install counts as a
            // first run.
            boolean isFirst = settings.getBoolean(ApplicationData.IS_FIRSTV3, true);
            
            RegistrationManager registrationManager = new RegistrationManager(
                    this, R.drawable.ic_launcher);
            registrationManager.registerOnGCM();
            registrationManager.registerOnserver();
            Log.d(getClass().getSimpleName(),
                    "My GCM ID - " + registrationManager.getRegid());
            // With no stored sources the welcome screen is started and this activity finishes, but
            // finish() does not end onCreate, so the setup below still runs; getCount then reports
            // zero pages when the list is null.
            if(ApplicationData.getUserSources(context)==null || ApplicationData.getUserSources(context).size()<=0){
        	Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
			finish();
            }

            // The first-run flag is cleared whenever a source list exists, even an empty one, and
            // commit writes it synchronously.
            if (isFirst && ApplicationData.getUserSources(context)!=null)
            {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(ApplicationData.IS_FIRSTV3, false);
                    editor.commit();
            }

            FragmentPagerAdapter adapter = new RssListAdapter(
                    getSupportFragmentManager());

            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(adapter);

            TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
            // The indicator builds its tab views from the pager's titles here, so the typeface
            // loop below has children to walk only after this call.
            indicator.setViewPager(pager);
            
            // Apply the Sett typeface to the tab titles
            for (int i = 0; i < indicator.getChildCount(); i++) {
                // Each tab child is cast to LinearLayout and every child of it to TextView; a
                // different child type would throw ClassCastException. A new SettHelper is built
                // for each text view.
                LinearLayout ll = (LinearLayout) indicator.getChildAt(i);
                for (int j = 0; j < ll.getChildCount(); j++) {
                    TextView tv = ((TextView) ll.getChildAt(j));
                    tv.setTypeface(new SettHelper(this).getTypeface());
                }
            }

            // Any exception from ad setup is caught and logged so it cannot abort onCreate, and
            // analytics still starts afterwards.
            try
            {
                showAds();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            
            applyGoogleAnalytics();
            
    }
    /**
     * Wires the drawer list: header, footer, adapter, toggle and item clicks. Headers and footers
     * are added before setAdapter, which older ListView versions require, and the header shifts
     * every item's position by one.
     */
    private void sideNavagationBar(Toolbar toolbar) {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
	    mDrawerList = (ListView) findViewById(R.id.listview_drawer);
	     // Must be set before sideNavigationHeader, which reads the profile image and name from
	     // this file.
	     sharedPreference=getSharedPreferences("prefs_userprofile",MODE_PRIVATE);
	    DrawerListAdapter mMenuAdapter = new DrawerListAdapter(this, drawerItems);
	    // Inflated with a null parent because ListView supplies its own layout params when the
	    // view is added as a header.
	    header = getLayoutInflater().inflate(R.layout.component_sidebar,null);
	    View footer = getLayoutInflater().inflate(R.layout.component_sidebar_row,null);
		 sideNavigationHeader();
	    
	     mDrawerList.addHeaderView(header);
	     mDrawerList.addFooterView(footer);
	     
	     TextView footertext=(TextView) footer.findViewById(R.id.txt_itemname);
	     ImageView img_footer=(ImageView) footer.findViewById(R.id.img_item);
	     img_footer.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings));
	     footertext.setText("Settings");
	     
	     // The footer has its own click listener, so it opens Settings directly and closes this
	     // screen.
	     footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(),SettingsActivity.class);
                startActivity(intent);
                finish();
            }
        });
	     
	     mDrawerList.setAdapter(mMenuAdapter);

	    mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
	        /** Called when drawer is closed */
	        public void onDrawerClosed(View view) {
	            
	            super.onDrawerClosed(view);
	        }

	        /** Called when a drawer is opened */
	        public void onDrawerOpened(View drawerView) {
	          
	            
	            super.onDrawerOpened(drawerView);
	        }
	    };
	     
	    // Registering the toggle as the drawer listener makes the toolbar icon follow the drawer's
	    // open and close state.
	    mDrawerLayout.setDrawerListener(mDrawerToggle);
	     
	    
	    // Opens the mapped activity, closes the drawer and finishes this activity, so returning
	    // from the target does not come back here.
	    mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            startActivity(new Intent(getApplicationContext(), getClassOfActivity(position)));
	            mDrawerLayout.closeDrawer(mDrawerList);
	            finish();
	        }

			
	    });
	}
    
    
    // Position 0 is the header view, so drawer items start at position 1
    private Class<?> getClassOfActivity(int position) {
        // Subtracts one for the header row. Example: position 1 gives index 0, "News Providers",
        // which maps to NewsSourceListActivity; a label matching none of the branches falls
        // through to SettingsActivity.
        String item=drawerItems.get(position-1);
        if(item.equals("News Providers")){
            return   NewsSourceListActivity.class;
        }
        else if(item.equals("Change Order")){
            return   NewsSourceActivity.class;
        }
        else if(item.equals("Suggest News")){
            return   NewsSourceSuggestActivity.class;
        }
        return SettingsActivity.class;
        }
    
    /**
     * Fills the drawer header from the profile preferences, where an empty string means the value
     * was never stored.
     */
    private void sideNavigationHeader() {
        
        // The image is loaded only when a URL is stored; otherwise the layout's default image
        // stays.
        if(!sharedPreference.getString("prefs_profile_img", "").equals("")){
            CircularImageView profileImage = (CircularImageView) header.findViewById(R.id.img_profile_image);
            imageLoader.displayImage(sharedPreference.getString("prefs_profile_img", ""), profileImage, ImageConfigs.getImageThumbConfigs(this,imageLoader, R.drawable.ic_launcher));

        }
        // Login opens for a result so onActivityResult can redraw the header once LoginActivity
        // returns.
        header.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(RssListModernActivity.this,LoginActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
        
        TextView txtLogedInSource = (TextView) header.findViewById(R.id.txt_logedin_source);
        TextViewPlus txtUserName = (TextViewPlus) header.findViewById(R.id.txt_userName);
        
        
        // A stored username is shown in bold after passing through
        // settRenderingEngine.getSettString. The login-source label follows the stored provider
        // key and stays empty for unknown keys.
        if(!sharedPreference.getString("prefs_profile_username", "").equals("")){
            txtUserName.setText(Html.fromHtml("<b>"+settRenderingEngine.getSettString(sharedPreference.getString("prefs_profile_username", ""))+"</b>"));
            String logSource="";
            if(sharedPreference.getString("prefs_profile_loggedIn", "").equals("facebook")){
                logSource="via Facebook";
            }
            else if(sharedPreference.getString("prefs_profile_loggedIn", "").equals("googlePluse")){
                logSource="via Google+";
            }
            else if(sharedPreference.getString("prefs_profile_loggedIn", "").equals("anonymous")){
                logSource="via Anonymous";
            }
            txtLogedInSource.setText(logSource);
        }
        else{
            // Without a username the header invites sign-in and clears the source label.
            txtUserName.setText(SIGN_IN);
            txtLogedInSource.setText("");
        }
        
   
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news_list_modern, menu);
        return true;
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) 
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        // Forwards the change so the toggle can refresh its drawable for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.menu_settings:
            startActivity(new Intent(context, SettingsActivity.class));
            finish();
            return true;
        case R.id.menu_about:
            // The screenshot is taken before AboutActivity starts, so it captures this list screen
            // and is handed on through PuvathApplication.
            PuvathApplication.setScreenShot(ApplicationData
                    .takeScreenshot(this));
            startActivity(new Intent(context, AboutActivity.class));
            return true;
        }
        // Gives the drawer toggle a chance to handle the home button before the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) 
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	   // Only the login request is handled; resultCode is ignored, so the header is re-read
    	   // from preferences whether or not login succeeded.
    	   if (requestCode == REQUEST_CODE) {
    		   CircularImageView profileImage = (CircularImageView) header.findViewById(R.id.img_profile_image);
    		   if(!sharedPreference.getString("prefs_profile_img", "").equals("")){
    			   // Unlike sideNavigationHeader, this path passes no placeholder and resets the
    			   // image to the profile drawable when no URL is stored.
    			   imageLoader.displayImage(sharedPreference.getString("prefs_profile_img", ""), profileImage, ImageConfigs.getImageThumbConfigs(this,imageLoader, null));

    	        }else{
    	        	profileImage.setImageResource(R.drawable.profile);
    	        }
    		   
    		   TextView txtLogedInSource = (TextView) header.findViewById(R.id.txt_logedin_source);
    	        TextViewPlus txtUserName = (TextViewPlus) header.findViewById(R.id.txt_userName);
    	        
    	        
    	        if(!sharedPreference.getString("prefs_profile_username", "").equals("")){
    	            // Same label logic as sideNavigationHeader, except the name is set without
    	            // bold markup.
    	            txtUserName.setText(settRenderingEngine.getSettString(sharedPreference.getString("prefs_profile_username", "")));
    	            String logSource="";
    	            if(sharedPreference.getString("prefs_profile_loggedIn", "").equals("facebook")){
    	                logSource="via Facebook";
    	            }
    	            else if(sharedPreference.getString("prefs_profile_loggedIn", "").equals("googlePluse")){
    	                logSource="via Google+";
    	            }
    	            else if(sharedPreference.getString("prefs_profile_loggedIn", "").equals("anonymous")){
    	                logSource="via Anonymous";
    	            }
    	            txtLogedInSource.setText(logSource);
    	        }
    	        else{
    	            txtUserName.setText(SIGN_IN);
    	            txtLogedInSource.setText("");
    	        }
    	                   }
    	  }

    /**
     * Builds a dialog whose body is msg followed by url, with web addresses turned into clickable
     * links. license must be non-null because equals is called on it: "none" gives a dialog that
     * cannot be dismissed and whose Exit button finishes this activity, any other value a
     * cancelable dialog with a plain Close button.
     */
    public AlertDialog createUpdateAlert(Context context, String title,
            String msg, String url, String license) {
        System.out.println(license);
        TextView message = new TextView(context);
        final SpannableString s = new SpannableString(msg + url);
        Linkify.addLinks(s, Linkify.WEB_URLS);
        message.setText(s);

        // Without LinkMovementMethod the spans made by Linkify would display but not respond to
        // taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());

        if (license.equals("none")) {
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton("Exit",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    RssListModernActivity.this.finish();
                                }
                            }).setView(message).create();

        } else {
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setCancelable(true)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton("Close", null).setView(message).create();
        }
    }

    // Shows the web banner if it is reachable, otherwise falls back to an AdMob banner
    private void showAds() {
        // The container stays hidden until an ad view is actually added, so nothing shows when the
        // device is offline.
        final LinearLayout adLinear = (LinearLayout) findViewById(R.id.adLinearLayout);
        adLinear.setVisibility(View.GONE);
            if (haveNetworkConnection()) {

                // Created on the main thread, so handleMessage runs there and may touch views: 0
                // adds a web banner, 1 adds a smart-banner AdView, and any other value keeps the
                // container hidden.
                final Handler handlerAd = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (msg.what == 0) {
                            final WebView adM2 = new WebView(context);
                            adM2.loadUrl("http://ads.example/ads/banner1.php");
                            adM2.getSettings().setJavaScriptEnabled(true);
                            adLinear.addView(adM2);
                            adLinear.setVisibility(View.VISIBLE);
                        } else if (msg.what == 1) {
                            AdRequest adRequest = new AdRequest.Builder()
                                    .build();
                            AdView ad = new AdView(context);
                            ad.setAdSize(AdSize.SMART_BANNER);
                            ad.setAdUnitId("YOUR_AD_UNIT_ID");
                            adLinear.addView(ad);
                            ad.loadAd(adRequest);
                            adLinear.setVisibility(View.VISIBLE);
                        } else {
                            adLinear.setVisibility(View.GONE);
                        }
                    }
                };

                // The reachability check does blocking network I/O, so it runs on its own thread
                // and reports back only through handlerAd.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // A reachable banner URL selects the web banner (message 0); any failure
                        // selects the AdView fallback (message 1).
                        if (validateWeblink("http://ads.example/ads/banner1.php")) {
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
     * Starts a tracker session and records one page view each time onCreate runs.
     */
    private void applyGoogleAnalytics() {
        GoogleAnalyticsTracker tracker;
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-XXXXXXXX-X", 10, this);
        tracker.trackPageView("/onModernNewsList");
    }

    /**
     * Returns true only when the URL parses, the connection opens and an input stream is obtained;
     * the stream is closed without being read. A malformed URL or any IOException is swallowed and
     * yields false.
     */
    private boolean validateWeblink(String url_path) {
        boolean res = false;
        URL testURL;
        try {
            testURL = new URL(url_path);

            InputStream in = null;
            URLConnection urlConnection;

            urlConnection = testURL.openConnection();
            urlConnection.connect();
            in = urlConnection.getInputStream();
            in.close();
            res = true;

        } catch (MalformedURLException e) {

        } catch (IOException e) {

        }
        return res;
    }

    /**
     * One page per stored user source; every method reads the list again from ApplicationData
     * through context.
     */
    class RssListAdapter extends FragmentPagerAdapter {
        public RssListAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds the fragment from the source's channel id and language at this position.
            // FragmentPagerAdapter keeps created fragments in the FragmentManager, so this runs
            // only for pages not already present.
            return RssListModernFragment.getInstance(ApplicationData
                    .getUserSources(context).get(position).getChannel_id(),
                    ApplicationData.getUserSources(context).get(position)
                            .getLang());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            
            // With no stored sources the tab gets an empty title.
            if (ApplicationData.getUserSources(context) == null) {
                return "";
            } else {
                String tmpTitle=ApplicationData
                .getUserSources(context)
                .get(position).getNamesi();
                // The local-language name is preferred when present and goes through
                // settRenderingEngine; the closing bold tag is joined to the name before
                // conversion.
                if (tmpTitle!=null && !tmpTitle.isEmpty()){
                    return Html
                            .fromHtml(
                                    "<b>"
                                            +
                            settRenderingEngine.
                            getSettString
                            (tmpTitle+ 
                                            ("</b>"))
                                            );
                }
                else{
                    // Falls back to the plain name, wrapped in bold markup without conversion.
                    tmpTitle=ApplicationData
                            .getUserSources(context)
                            .get(position).getName();
                    return Html
                            .fromHtml("<b>"+tmpTitle+"</b>");
                }
            }
        }

        @Override
        public int getCount() {
            // A null list yields zero pages, so the pager and the indicator stay empty instead of
            // throwing.
            if (ApplicationData.getUserSources(context) == null) {
                return 0;
            }

            return ApplicationData.getUserSources(context).size();
        }
    }

    /**
     * Returns true when the active network is connected or still connecting, and false when there
     * is no active network.
     */
    private boolean haveNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // Check if the network is available and if the network is
            // connected.
            return activeNetwork.isConnectedOrConnecting();
        } else {
            return false;
        }
    }
    }
