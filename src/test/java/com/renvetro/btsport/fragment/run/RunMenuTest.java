/*
 * Checks the main menu on first use and its gating: the library update's progress dialog, the BPM
 * analysis offer and the permission checks on the menu buttons. RunPlans.firstStart brings up the
 * menu, and the tests then read the dialogs by their texts. The progress helper searches every
 * dialog shown so far, which can include dismissed ones, so the tests check isShowing separately.
 */
package com.renvetro.btsport.fragment.run;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.AudioDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunMenuTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** The library update's progress dialog, once shown. */
    private static Dialog progress() {
        // ShadowDialog keeps dialogs once they have been shown, so a closed progress dialog is
        // still found here.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.widget.TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals(AppHost.app().getString(R.string.text_updating_database))) {
                return dialog;
            }
        }
        return null;
    }

    private static boolean offersAnalysis(Activity main) {
        return AppHost.dialogTexts(null).contains(main.getString(R.string.text_start_bpm_analyze));
    }

    @Test
    public void firstUseUpdatesOffersTheAnalysisAndOpensHistoryAndPlan() throws Exception {
        // The log file is created before the first start; once the menu resumes it is deleted,
        // which is polled for up to 5000.
        File oldLog = new File(Environment.getExternalStorageDirectory(), "SN_log/location/2020-01-02-03-04-05.log");
        oldLog.getParentFile().mkdirs();
        assertTrue(oldLog.createNewFile());
        Activity main = RunPlans.firstStart(dir.getRoot());
        assertNotNull("the first update showed its progress", progress());
        assertFalse(progress().isShowing());
        assertTrue(offersAnalysis(main));
        assertTrue("the resume removed the old log", AppHost.waitFor(() -> !oldLog.exists(), 5000));

        RunPlans.analyse(main);
        AppHost.click(main, R.id.button_history);
        assertNotNull(AppHost.fragment(AppHost.follow(main), PlaylistHistoryFragment.class));
        assertNotNull(AppHost.fragment(RunPlans.newPlan(main), InputTotalFragment.class));
    }

    @Test
    public void buttonsNeedBothPermissionsAndAnAnalysedTrack() throws Exception {
        Activity main = RunPlans.firstStart(dir.getRoot());
        // Declining the analysis offer clears its preference, so it is not offered on later
        // starts.
        AppHost.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse("declined once, not offered again", AppPreferences.isNeedBpmAnalyze(main));

        // With no analysed track, a new plan shows the not-found dialog instead of opening.
        AppHost.click(main, R.id.button_create);
        assertTrue(AppHost.dialogTexts(null).contains(main.getString(R.string.text_not_found_songs)));
        AppHost.press(DialogInterface.BUTTON_POSITIVE);

        // With coarse location denied, both buttons show the permission dialog and no screen is
        // started.
        shadowOf(AppHost.app()).denyPermissions("android.permission.ACCESS_COARSE_LOCATION");
        for (int button : new int[] { R.id.button_history, R.id.button_create }) {
            AppHost.click(main, button);
            assertTrue(AppHost.dialogTexts(null).contains(main.getString(R.string.text_permission_denied)));
            AppHost.press(DialogInterface.BUTTON_POSITIVE);
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void updateProgressClosesAfterThePermissionRequest() throws Exception {
        AppHost.mediaLibrary();
        AudioDevice.install();
        AudioDevice.addTrack(dir.getRoot(), "Slow", "A", "X", 100, 10);
        Activity main = AppHost.startToMain(null);
        // The menu asks for four permissions and shows no progress until they are granted.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(4, request.requestedPermissions.length);
        assertNull(progress());

        // The system's permission screen covers the menu; the user grants all four.
        AppHost.pauseAndResume(main, () -> {
            AppHost.grantStorageAndLocation();
            // An int[4] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so all four
            // count as granted.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[4]);
        });
        assertNotNull(progress());
        assertTrue("the progress closes", AppHost.waitFor(() -> !progress().isShowing(), 5000));
        assertTrue(offersAnalysis(main));
    }
}
