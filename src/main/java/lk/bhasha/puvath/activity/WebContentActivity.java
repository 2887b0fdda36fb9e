/*
 * Shows a URL passed in the intent in a fullscreen WebView, with a banner ad in the AdLayoutWeb
 * layout and loading progress in the title bar. After the page URL is loaded, two timers
 * repeatedly pass the text built by getNativeString to the same WebView's loadUrl. One timer fires
 * every second while MyWebViewClient reports a page in progress, and the other every five seconds
 * regardless. Timer threads do not touch the view themselves; they post to handlerwebViewLoad,
 * which was created on the UI thread and runs the load there. The timers run until onDestroy
 * cancels them.
 */
package lk.bhasha.puvath.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import lk.bhasha.puvath.R;
import lk.bhasha.sdk.SettRenderingEngine;

/**
 * WebContentActivity
 */
public class WebContentActivity extends Activity {
    /**
     * WebView
     */
    WebView webView;

    /**
     * Shows web content intent name
     */
    public static final String INTENT_EXTRA_URL = "intent_url";

    AdView adW;
    Context context;

    LinearLayout layoutWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //-- Requests to enable the fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestFeature must come before setContentView, because the window throws if a feature
        // is requested after its content is set.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.web_content_view);
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-00000000-0", 10, this);
        tracker.trackPageView("/onWebContent");

        layoutWeb = (LinearLayout) findViewById(R.id.AdLayoutWeb);


        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // The ad view is built in code and added to the layout before loadAd starts the request.
        adW = new AdView(this);
        adW.setAdSize(AdSize.SMART_BANNER);
        adW.setAdUnitId("YOUR_AD_UNIT_ID");
        layoutWeb.addView(adW);
        // Initiate a generic request to load it with an ad
        adW.loadAd(adRequest);


        // A final local, so the anonymous WebChromeClient can set the title and progress on this
        // activity.
        final Activity activity = this;
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        sett = new SettRenderingEngine(this);

        context = this;
        webView = (WebView) findViewById(R.id.webView_web_content);

        //-- Enable JavaScript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());

        //-- Show loading progress in the title
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                activity.setTitle("Loading...");
                // The window progress bar spans 0 to 10000, so WebView progress 45 becomes 4500;
                // the title reads Loading... on every update and returns to the app name only at
                // 100.
                activity.setProgress(progress * 100);
                if (progress == 100)
                    activity.setTitle(R.string.app_name);
            }
        });

        //-- Zoom settings
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        // Same key as INTENT_EXTRA_URL; when the extra is absent getString yields null, and then
        // nothing is loaded and no timer starts.
        url = getIntent().getExtras().getString("intent_url");
        // Created on the UI thread, so its messages run there; each message loads the cached
        // getNativeString text through loadUrl.
        handlerwebViewLoad = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                webView.loadUrl(getNativeString(context));
                super.handleMessage(msg);
            }

            ;
        };

        // Loads the intent URL first and only then starts the timers, so every timer message
        // follows the page load request.
        handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                webView.loadUrl(url);
                startSettRenderingEngine();
            }

            ;
        };

        if (url != null) {
            // The background thread only posts one message; the load itself happens on the UI
            // thread through handler.
            Thread logoTimer = new Thread() {
                public void run() {
                    handler.sendMessage(new Message());
                }
            };
            logoTimer.start();
        }
    }

    //--SETT webview
    private static String mNativeString = null;

    Handler handler;
    Handler handlerwebViewLoad;
    private String url;
    /**
     * Set and cleared by MyWebViewClient's page callbacks and read from the timer threads in
     * startSettRenderingEngine.
     */
    boolean mIsLoading;
    SettRenderingEngine sett;

    public void notifyPageStarted() {
        mIsLoading = true;
    }

    public void notifyPageFinished() {
        mIsLoading = false;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView that the navigation is handled here, so links
            // followed inside the page are not loaded in this view.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            notifyPageFinished();
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            notifyPageStarted();
        }
    }

    Timer urlLoadingTimer;
    Timer regularTimer;

    /**
     * Starts two timers, both firing at once: one every 1 s while a page is loading, one every 5 s
     * regardless. Both skip their run while an input method is accepting text, and end when the
     * screen is destroyed.
     */
    private void startSettRenderingEngine() {
        final long renderingRateUrl = 1000L; //1 sec
        final long renderingRefreshRate = 5000L; // 5 sec
        urlLoadingTimer = new Timer();
        regularTimer = new Timer();
        urlLoadingTimer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // While a page loads both timers fire, so a five-second load gets about five
                // messages from this timer plus one or two from the regular one.
                if (isLoading() && !imm.isAcceptingText()) {
                    handlerwebViewLoad.sendMessage(new Message());
                }
            }

            ;
        }, 0, renderingRateUrl);
        regularTimer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!imm.isAcceptingText()) {
                    handlerwebViewLoad.sendMessage(new Message());
                }
            }

            ;
        }, 0, renderingRefreshRate);
    }

    @Override
    protected void onDestroy() {
        // Both timers are created together in startSettRenderingEngine, so one null check covers
        // both; they stay null when no URL was given.
        if (urlLoadingTimer != null) {
            urlLoadingTimer.cancel();
            regularTimer.cancel();
        }
        super.onDestroy();
    }

    //-----------------------------------------
    public static String getNativeString(Context context) {
        // The text is read once and kept in a static field shared by every instance of this
        // activity.
        if (mNativeString == null) {
            InputStream raw = context.getResources().openRawResource(R.raw.bsd);

            if (raw != null) {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(raw, "UTF-8"));
                    for (String line; (line = reader.readLine()) != null; ) {
                        // Skip empty lines and comment lines
                        if (line.length() > 0 && !line.startsWith("//")) {
                            stringBuilder.append(line).append("\n");
                        }
                    }
                } catch (IOException e) {
                    // Lines read before the error are kept and cached as they are.
                    Log.w("BSD", "Unable to load BSD: " + e.getMessage());
                } finally {
                    try {
                        raw.close();
                    } catch (IOException e) {
                        Log.w("BSD", "Unable to load BSD: " + e.getMessage());
                    }
                }
                mNativeString = stringBuilder.toString();
            } else {
                mNativeString = "";
            }
        }
        return mNativeString;
    }

    //---------------------------------------------

}
