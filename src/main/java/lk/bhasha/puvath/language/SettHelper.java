/*
 * Prepares posts for display in SETT: getTypeface gives the font, and applySETT rewrites each
 * post's title and content into SETT order. The typeface is static, so every instance shares the
 * first one loaded.
 */
package lk.bhasha.puvath.language;

import android.content.Context;
import android.graphics.Typeface;

import java.util.ArrayList;

import lk.bhasha.puvath.model.RssItem;
import lk.bhasha.sdk.SettRenderingEngine;

/**
 * SETT typeface and SETT rendering of downloaded posts.
 */
public class SettHelper {

    /** Asset holding the SETT font */
    public static final String FONT_ASSET = "BhashaSETTSinhalaTamil.dat";

    private static Typeface typeface;

    private Context context;
    private SettRenderingEngine engine;

    public SettHelper(Context context) {
        this.context = context;
        this.engine = new SettRenderingEngine(context);
    }

    /**
     * @return the SETT typeface, loaded from the assets once per process
     */
    public Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), FONT_ASSET);
        }
        return typeface;
    }

    /**
     * Renders the titles and contents of the given posts of a source in place.
     */
    public void applySETT(int sourceId, ArrayList<RssItem> items) {
        // The items themselves are changed. A null title or content stays null, and a second run
        // leaves the text as it is because the engine's output holds no pre-base sign.
        for (RssItem item : items) {
            item.setTitle(engine.getSettString(item.getTitle()));
            item.setContent(engine.getSettString(item.getContent()));
        }
    }
}
