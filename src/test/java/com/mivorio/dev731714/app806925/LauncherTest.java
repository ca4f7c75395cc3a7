/*
 * Checks that the launcher's list has one row per entry of its class-name array and shows titles
 * rather than class names, with the first row reading Guide. It also checks that opening the row
 * titled Guide starts an Html98396 whose title matches that row.
 */
package com.mivorio.dev731714.app806925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsItsScreensByTitleAndOpensTheOneTapped() {
        Activity000 launcher = Host.launch();
        ListView list = Host.findList(launcher);
        String[] classes = launcher.getParentClassNamesArray();
        assertEquals(classes.length, list.getAdapter().getCount());
        assertEquals("Guide", list.getAdapter().getItem(0));

        Activity html = Host.open(launcher, "Guide");
        assertTrue(html instanceof Html98396);
        assertEquals("Guide", html.getTitle().toString());
    }
}
