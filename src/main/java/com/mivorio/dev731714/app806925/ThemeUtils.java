package com.mivorio.dev731714.app806925;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/** Reads colours and styles from the theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour of a theme attribute, 0 when the theme sets none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The style a theme attribute names, 0 when it names none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    public static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    public static int getPrimaryTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the given colour at half strength when it has none. */
    public static int getSecondaryTextColor(Context themed, int color) {
        int secondary = resolveColor(themed, android.R.attr.textColorSecondary);
        return secondary != 0 ? secondary
                : Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
    }
}
