package com.mivorio.dev731714.app806925;

import android.content.Context;

/** Resolves the texts and settings that screens read at run time. */
public final class StringResolver {
    /** No ad network is configured (see AdManager), so ads are off. */
    static final int AD_MODE_OFF = 0;

    private StringResolver() {
    }

    public static int resolveAdMode(Context context) {
        return AD_MODE_OFF;
    }
}
