/*
 * Drives the real launch path through AppHost: the first StartActivity launch stays open and shows
 * the five-page guide. The second launch finishes StartActivity at once, reaches CoverActivity
 * within two seconds, and then waits up to ten seconds for AppLauncher to report the Index tab's
 * list. Both launches run in one test because the second is expected to behave differently from
 * the first.
 */
package com.oblerel.ui;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.oblerel.R;
import com.oblerel.TestSupport;
import com.oblerel.host.AppHost;
import com.oblerel.host.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** As the start command does: guide pages first, then cover and the Index tab's list. */
    @Test
    public void firstLaunchShowsGuideAndLaterLaunchGoesThroughCoverToIndexList() throws Exception {
        TestSupport.server();
        Activity start = AppHost.launch(StartActivity.class);
        assertFalse(start.isFinishing());
        assertEquals(5, ((ViewPager) start.findViewById(R.id.main_pager)).getAdapter().getCount());

        AppHost.launch(StartActivity.class);
        assertTrue(AppHost.current.isFinishing());
        assertTrue(AppHost.runUntil(() -> AppHost.current instanceof CoverActivity, 2000) instanceof CoverActivity);
        // The result of this wait is ignored, and the assertion below checks indexListShown again,
        // so a timeout still fails the test.
        AppHost.runUntil(AppLauncher::indexListShown, 10000);
        assertTrue(AppLauncher.indexListShown());
    }
}
