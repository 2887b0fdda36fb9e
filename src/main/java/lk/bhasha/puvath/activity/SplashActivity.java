/*
 * Shows the splash layout, records a page view with the Google Analytics tracker, and after a
 * fixed delay on a background thread sends the user on. The routing reads the IS_FIRSTV3 flag from
 * the app's SharedPreferences, defaulting to true, so a fresh install goes to WelcomeActivity.
 * Otherwise news sources are loaded from file, and the image, YouTube and fullscreen settings are
 * applied before RssListModernActivity starts. On both paths the splash then finishes, so Back
 * does not return to it.
 */
package lk.bhasha.puvath.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import lk.bhasha.puvath.ApplicationData;
import lk.bhasha.puvath.R;

/**
 * SplashActivity
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * Handler
     */
    Handler handler;

    /**
     * TextViewMessage
     */
    TextView textViewMessage;

    /**
     * Bool is first
     */
    Boolean isFirst;

    /**
     * Context
     */
    Context context;

    /**
     * On Create
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-00000000-0", 10, this);
        tracker.trackPageView("/onCreate");

        context = this;

        // A separate thread waits 3000 ms, so the splash stays visible without blocking the UI
        // thread.
        Thread logoTimer = new Thread() {
            public void run() {
                super.run();
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SharedPreferences settings = getSharedPreferences(ApplicationData.SHARED_PREF_NAME, MODE_PRIVATE);
                Boolean isFirst = settings.getBoolean(ApplicationData.IS_FIRSTV3, true);

                if (isFirst) {
                    startActivity(new Intent(context, WelcomeActivity.class));

                } else {
                    // Sources are loaded from file before setSources runs, and all three settings
                    // are applied before the list activity is started.
                    ApplicationData.loadNewsSourcesFromFile(context);
                    ApplicationData.setSources();
                    ApplicationData.setLoadImagesFromSettings(getApplicationContext());
                    ApplicationData.setLoadYoutubeFromSettings(getApplicationContext());
                    ApplicationData.setViewFullscreenFromSettings(getApplicationContext());
                    Intent intent = new Intent(getApplicationContext(), RssListModernActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        };
        logoTimer.start();
    }
}
