/*
 * A plain ImageView subclass that adds no behaviour; only the code constructor is declared.
 */
package lk.bhasha.sdk.util;

import android.content.Context;
import android.widget.ImageView;

/**
 * ImageView placed among the SETT text views of a post body.
 */
public class ImageViewPlus extends ImageView {

    public ImageViewPlus(Context context) {
        super(context);
    }
}
