// Stand-in for com.google.android.gms.ads.AdSize of play-services-ads (an ad service): the three
// banner sizes the app asks for.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Unlike the real sizes, these carry no width or height.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
