package com.mivorio.dev731714.app806925;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: it sets the screen's content through the no-argument setContentView()
 * hook, runs the toolbar (the theme's action bar), hands the toolbar colours to
 * onToolbarSwatchReady, and takes Up back to the launcher that lists the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;
    /** A white swatch tells the screen that the toolbar gives no colour of its own. */
    private static final int NO_SWATCH = 0xFFFFFFFF;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedArray colours = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
            int swatch = colours.getColor(0, NO_SWATCH);
            colours.recycle();
            onToolbarSwatchReady(swatch, NO_SWATCH);
        }
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, Activity000.class);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called with the toolbar's colour and its text colour; white stands for "none given". */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean commonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once, a moment after the screen is created, to (re)load its ad. */
    public void onDelayedAdLoad() {
    }

    public static class ParentChecker {
        /** True when the screen's parent, the launcher, lists it, so Up can return there. */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] listed = ((MivorioActivity) activity).getParentClassNamesArray();
            return listed != null && Arrays.asList(listed).contains(activity.getClass().getName());
        }
    }
}
