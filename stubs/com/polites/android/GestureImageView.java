// Stand-in for com.polites.android.GestureImageView (the gesture-imageview library, not served):
// a plain ImageView without pinch zoom, inflatable from a layout.
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
