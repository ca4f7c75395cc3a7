package com.mivorio.dev731714.app806925;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app names no ad network, so none is rebuilt. Loading an ad
 * leaves its container empty and out of the way.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Context context, LinearLayout contentAdLayout) {
        loadAd(context, contentAdLayout, AdConfig.Placement.CONTENT);
    }

    /** Called when a screen comes back; with no ad shown there is nothing to refresh. */
    public static void refresh() {
    }

    public static void loadAd(Context context, LinearLayout contentAdLayout, AdConfig.Placement placement) {
        if (contentAdLayout != null) {
            contentAdLayout.removeAllViews();
        }
    }
}
