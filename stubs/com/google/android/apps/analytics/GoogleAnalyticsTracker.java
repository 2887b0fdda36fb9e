// Stand-in for the old Google Analytics SDK jar (com.google.android.apps.analytics, not served here).
// It sends nothing; it records the account of the last session and every page view tracked.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    private String account;
    private final List<String> pageViews = new ArrayList<String>();

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * dispatchPeriod and context are ignored; the real tracker uses dispatchPeriod to send stored
     * hits on a timer.
     */
    public synchronized void startNewSession(String account, int dispatchPeriod, Context context) {
        this.account = account;
    }

    public synchronized void trackPageView(String page) {
        pageViews.add(page);
    }

    public synchronized String getAccount() {
        return account;
    }

    public synchronized List<String> getPageViews() {
        return new ArrayList<String>(pageViews);
    }
}
