/*
 * Static helpers that tests chain to walk the run-plan screens like a user. firstStart prepares
 * the host and device and returns the main activity. analyse accepts the analysis offer and waits
 * until every library track has a BPM. newPlan opens the plan screen, and pickFavourite drives the
 * picker that screen started and forwards its result. Each helper takes the activity the one
 * before it returned, so they are called in that order.
 */
package com.renvetro.btsport.fragment.run;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppApplication;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AudioDevice;
import com.renvetro.btsport.audio.ui.AlbumFragment;
import com.renvetro.btsport.bpmanalyzer.BpmAnalyzerFragment;
import com.renvetro.btsport.model.library.TrackRow;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Moves through the run-plan screens as a user does. */
final class RunPlans {
    /**
     * Only static helpers; no instances.
     */
    private RunPlans() {}

    /** A device with two click tracks (100 and 150 BPM) whose library the app has updated on first use. */
    static Activity firstStart(File dir) throws IOException {
        // The library, audio device and permissions are set up before any track is added and
        // before the main activity starts.
        AppHost.mediaLibrary();
        AudioDevice.install();
        AppHost.grantStorageAndLocation();
        AudioDevice.addTrack(dir, "Slow", "A", "X", 100, 10);
        AudioDevice.addTrack(dir, "Fast", "A", "X", 150, 10);
        return AppHost.startToMain(null);
    }

    /** Takes the run menu's offer of the BPM analysis and waits until the analysis screen has done it. */
    static void analyse(Activity main) {
        // Presses the positive button of the dialog the main screen is showing.
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        Activity settings = AppHost.follow(main);
        assertNotNull(AppHost.fragment(settings, BpmAnalyzerFragment.class));
        // Polls for up to 30000 ms until no track lacks a BPM; an empty track list passes at once.
        // A timeout fails the test through assertTrue.
        assertTrue(AppHost.waitFor(() -> {
            for (TrackRow track : AppApplication.getService().getMediaManager().getTracks()) {
                if (!track.hasBpm()) {
                    return false;
                }
            }
            return true;
        }, 30000));
        // The result is not asserted, so the press below happens even if no dialog appeared within
        // 5 s.
        AppHost.waitFor(() -> AppHost.dialog() != null, 5000);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        // Finishing the analysis screen leaves the main screen in front for the next helper.
        settings.finish();
    }

    /** The new plan's first screen, from a main screen whose library is analysed. */
    static Activity newPlan(Activity main) {
        AppHost.click(main, R.id.button_create);
        return AppHost.follow(main);
    }

    /**
     * In the favourite picker the plan screen started, opens the album and taps the track of that
     * title (null: goes back without one), then hands the picker's result to the plan screen.
     */
    static void pickFavourite(Activity plan, String title) {
        Activity picker = AppHost.follow(plan);
        if (title == null) {
            // The picker finishes with whatever result it sets on back; the assert below still
            // requires it to finish.
            picker.onBackPressed();
        } else {
            ListView albums = AppHost.fragment(picker, AlbumFragment.class).getView().findViewById(R.id.listView);
            // Clicks the first album, position 0, with no view and id 0.
            albums.performItemClick(null, 0, 0);
            // Lets the click's work run so that the album's track list is showing before it is
            // looked up.
            AppHost.idle(0);
            ListView tracks = null;
            // tracks ends as the list of the last visible AlbumFragment; if none is visible it
            // stays null and getCount below throws.
            for (Fragment f : AppHost.visibleFragments(picker)) {
                if (f instanceof AlbumFragment) {
                    tracks = f.getView().findViewById(R.id.listView);
                }
            }
            // Every row whose title matches is clicked, not only the first; if none matches
            // nothing is clicked and the isFinishing assert fails.
            for (int i = 0; i < tracks.getCount(); i++) {
                if (title.equals(((TrackRow) tracks.getItemAtPosition(i)).getTitle(picker))) {
                    tracks.performItemClick(null, i, 0);
                }
            }
        }
        AppHost.idle(0);
        assertTrue(picker.isFinishing());
        // Results are not carried between activities here, so the picker's starting intent, result
        // code and data are handed to the plan activity by hand. The idle below lets the plan
        // screen handle the result.
        shadowOf(plan).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.idle(0);
    }
}
