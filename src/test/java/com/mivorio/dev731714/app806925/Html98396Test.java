/*
 * Checks under Robolectric that the Html98396 screen, opened from the launcher by class name,
 * loads its bundled asset page into its WebView and hands tel: links to the dialer instead of
 * loading them.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Html98396Test {
    private Html98396 open() {
        return (Html98396) Host.open(Host.launch(), "Html98396");
    }

    @Test
    public void loadsItsPage() {
        Html98396 html = open();
        assertEquals("file:///android_asset/Html98396/index.html",
                shadowOf(html.webView).getLastLoadedUrl());
    }

    @Test
    public void handsATelLinkToTheDialer() {
        Html98396 html = open();
        WebView view = html.webView;
        // A true return means the WebView client took the link itself; the expected data string
        // shows the spaces in the number are dropped before the dial intent is started.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:+1 555 0100"));
        Intent dial = shadowOf(html).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
    }
}
