package com.mivorio.dev731714.app806925;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program under Robolectric and prints what the launcher shows; with -Dopen=<row title
 * or class> it opens that screen from the launcher and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Activity000 launcher = Host.launch();
        String open = System.getProperty("open", "");
        System.out.print(Host.describe(open.isEmpty() ? launcher : Host.open(launcher, open)));
    }
}
