/*
 * Drives the launcher path under Robolectric. Each test gets a media library and granted
 * permissions, launches, advances the main looper with AppHost.idle, and then checks which
 * activity or fragment shows and whether the agreement revision was stored. The cases cover
 * accepting, declining by button or back, leaving during the splash delay, and switching screens
 * from the drawer.
 */
package com.renvetro.btsport.activity;

import android.app.Activity;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.bpmanalyzer.SettingsFragment;
import com.renvetro.btsport.bpmanalyzer.UsageAgreementFragment;
import com.renvetro.btsport.fragment.PagerFragment;
import com.renvetro.btsport.fragment.run.RunMenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void device() {
        AppHost.mediaLibrary();
        AppHost.grantStorageAndLocation();
    }

    @Test
    public void launcherGoesThroughTheAgreementToTheRunMenu() {
        // A fresh install starts with the agreement outdated, so this launch has to pass through
        // it before reaching the run menu.
        assertTrue(AppPreferences.isUsageAgreementOutdated(AppHost.app()));
        Activity main = AppHost.startToMain(null);
        assertTrue(main instanceof MainActivity);
        assertNotNull(AppHost.fragment(main, RunMenuFragment.class));
        assertFalse("the revision is stored", AppPreferences.isUsageAgreementOutdated(AppHost.app()));
    }

    @Test
    public void decliningLeavesTheAppAndStoresNothing() {
        Activity splash = AppHost.launchFromLauncher();
        // One second of clock lets the splash move on to the agreement.
        AppHost.idle(1000);
        assertNotNull(AppHost.fragment(splash, UsageAgreementFragment.class));
        // button_right declines: the splash finishes, starts no activity, and the revision stays
        // unsaved.
        AppHost.click(splash, R.id.button_right);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(AppPreferences.isUsageAgreementOutdated(AppHost.app()));
    }

    @Test
    public void backOnTheAgreementDeclines() {
        Activity splash = AppHost.launchFromLauncher();
        AppHost.idle(1000);
        splash.onBackPressed();
        // idle(0) runs the tasks the back press posted without moving the clock.
        AppHost.idle(0);
        assertTrue(splash.isFinishing());
        assertTrue(AppPreferences.isUsageAgreementOutdated(AppHost.app()));
    }

    @Test
    public void backDuringTheSplashDelayLeavesTheAppWithoutGoingOn() {
        // Storing the current revision skips the agreement, so only the splash delay stands
        // between launch and the main screen.
        AppPreferences.setUsageAgreement(AppHost.app(), AppHost.app().getResources().getInteger(R.integer.usage_agreement_revision));
        Activity splash = AppHost.launchFromLauncher();
        AppHost.idle(500);
        splash.onBackPressed();
        // Backing out at 500 ms and then running past the delay checks that the pending step was
        // dropped: no main screen opens and no library update is broadcast.
        AppHost.idle(1000);
        assertTrue(splash.isFinishing());
        assertNull("no main screen", AppHost.follow(splash));
        assertFalse("no library update", shadowOf(AppHost.app()).getBroadcastIntents().stream()
                .anyMatch(sent -> "DataManager.ACTION_UPDATE_AUDIO_DATA".equals(sent.getAction())));
    }

    @Test
    public void drawerSwitchesBetweenRunMusicAndSettings() {
        Activity main = AppHost.startToMain(null);
        AppHost.drawer(main, R.id.menu_item_music);
        assertNotNull(AppHost.fragment(main, PagerFragment.class));
        assertNull(AppHost.fragment(main, RunMenuFragment.class));
        AppHost.drawer(main, R.id.menu_item_settings);
        assertNotNull(AppHost.fragment(main, SettingsFragment.class));
        assertNull(AppHost.fragment(main, PagerFragment.class));
        AppHost.drawer(main, R.id.menu_item_run);
        assertNotNull(AppHost.fragment(main, RunMenuFragment.class));
        // Only one fragment remains after three switches, so each screen replaces the last one
        // rather than stacking on it.
        assertEquals(1, countMainFragments(main));
    }

    /**
     * Counts every fragment the activity's support manager holds, whether shown or hidden.
     */
    private static int countMainFragments(Activity main) {
        return ((MainActivity) main).getSupportFragmentManager().getFragments().size();
    }
}
