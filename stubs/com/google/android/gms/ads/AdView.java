// Stand-in for the AdMob banner (com.google.android.gms.ads.AdView of play-services-ads, an ad
// service): an empty view that never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    // No ad is ever shown, so the banner takes no room (a plain View would fill its parent).
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Unlike the real loadAd, this never throws when the size or unit id is unset.
     */
    public void loadAd(AdRequest request) {
    }
}
