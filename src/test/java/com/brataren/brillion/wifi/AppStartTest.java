/*
 * Checks the launch path under Robolectric: setting up the EULA activity starts the range screen
 * at once, and that screen, built from the very intent the EULA activity sent, loads the bundled
 * index page into its web view. Only the class name in the intent is compared, not its extras or
 * flags.
 */
package com.brataren.brillion.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheRangeScreenWithItsStartPage() {
        eulaActivity eula = Robolectric.buildActivity(eulaActivity.class).setup().get();
        Intent next = shadowOf(eula).getNextStartedActivity();
        assertEquals(rangeActivity.class.getName(), next.getComponent().getClassName());

        rangeActivity range = Robolectric.buildActivity(rangeActivity.class, next).setup().get();
        assertEquals("file:///android_asset/www/index.html", shadowOf(range.getWebView()).getLastLoadedUrl());
    }
}
