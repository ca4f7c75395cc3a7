package com.mivorio.dev731714.app806925;

import android.content.Context;
import android.content.res.Resources;

/** Resolves the texts and settings that screens read at run time. */
public final class StringResolver {
    /** No ad network is configured (see AdManager), so ads are off. */
    static final int AD_MODE_OFF = 0;

    private StringResolver() {
    }

    public static int resolveAdMode(Context context) {
        return AD_MODE_OFF;
    }

    /** The string of the resource id, or the app's name when the id names no string. */
    public static String resolve(Context context, int resId) {
        try {
            return context.getString(resId);
        } catch (Resources.NotFoundException e) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
    }
}
