package com.bellaro.Guinea.Pig.Sounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the content ad service, which is not rebuilt here. It shows no ad: the ad layout
 * is left empty and hidden.
 */
public final class ContentAdHelper {

    private ContentAdHelper() {
    }

    /**
     * Would load a content ad into the layout. Here the layout is emptied and hidden.
     *
     * @param activity The activity showing the layout.
     * @param layout The layout the ad would go into.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Would drop a loaded ad so the next load fetches a new one. The stand-in keeps none.
     */
    public static void reset() {
    }
}
