/*
 * Checks that starting the app binds MainService, that its three managers answer requests by
 * broadcast until onTaskRemoved ends the service, and that with SDK_INT forced to 32 they ignore
 * requests sent from another package. askEachManager sends one request per manager, and each
 * manager replies with its own action. AppHost.listen collects the actions heard, and each test
 * waits on that list.
 */
package com.renvetro.btsport.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.renvetro.btsport.AppApplication;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.model.manager.AudioPlaybackManager;
import com.renvetro.btsport.model.manager.RunManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * One action per manager: a search answer, an audio error from preparing a missing file, and a
     * notification stop following a reset.
     */
    private static final String FOUND = "DataManager.ACTION_FIND_TRACK";
    private static final String AUDIO_ERROR = AudioPlaybackManager.ACTION_AUDIO_EXCEPTION;
    private static final String NOTIFICATION_STOP = MainService.ACTION_NOTIFICATION_STOP;

    /** Asks each manager something it answers with a broadcast. */
    private static void askEachManager() {
        // A null left-out map still gets an answer, even when no track is found.
        AppHost.app().sendBroadcast(AudioDataManager.createSearchTrackIntent(120, null));
        TrackRow gone = new TrackRow();
        // The path does not exist, so preparing it gives an audio error.
        gone.filePath = "/sdcard/Music/gone.mp3";
        AppHost.app().sendBroadcast(AudioPlaybackManager.createPrepareIntent(gone));
        AppHost.app().sendBroadcast(RunManager.resetIntent());
    }

    @Test
    public void appStartBindsTheServiceWhoseManagersAnswerUntilItStops() {
        AppHost.mediaLibrary();
        AppHost.grantStorageAndLocation();
        AppHost.idle(0);
        MainService service = AppApplication.getService();
        assertNotNull("bound at start", service);
        assertSame(AppHost.app(), service.getApplication());

        List<String> heard = AppHost.listen(FOUND, AUDIO_ERROR, NOTIFICATION_STOP);
        askEachManager();
        assertTrue(heard.toString(), AppHost.waitFor(() -> heard.contains(FOUND) && heard.contains(AUDIO_ERROR)
                && heard.contains(NOTIFICATION_STOP), 5000));
        // With no track found nothing is prepared, so the player stays at state 0.
        assertEquals("no track to find, nothing plays", 0, service.getPlayerManager().getState());

        service.onTaskRemoved(null); // the user swipes the app away: not in foreground, so it ends
        AppHost.idle(0);
        heard.clear();
        askEachManager();
        // A 300 ms wait in which nothing must be heard shows that the stopped managers no longer
        // receive requests.
        assertFalse("stopped managers stop listening", AppHost.waitFor(() -> !heard.isEmpty(), 300));
    }

    @Test
    public void belowApi33TheManagersAnswerTheAppsOwnBroadcastsButNotAnotherApps() throws Exception {
        // The real SDK_INT is saved and restored in finally, because the field is static and would
        // otherwise stay at 32.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32); // the receivers register as below API 33
        try {
            AppHost.mediaLibrary();
            AppHost.grantStorageAndLocation();
            AppHost.idle(0);
            PackageInfo other = new PackageInfo();
            other.packageName = "com.example.other";
            // Installing a second package and taking its context makes the broadcasts below come
            // from another app.
            shadowOf(AppHost.app().getPackageManager()).installPackage(other);
            Context otherApp = AppHost.app().createPackageContext(other.packageName, 0);
            List<String> heard = AppHost.listen(FOUND, AUDIO_ERROR, NOTIFICATION_STOP);
            TrackRow gone = new TrackRow();
            gone.filePath = "/sdcard/Music/gone.mp3";
            otherApp.sendBroadcast(AudioPlaybackManager.createPrepareIntent(gone));
            otherApp.sendBroadcast(AudioDataManager.createSearchTrackIntent(120, null));
            otherApp.sendBroadcast(RunManager.resetIntent());
            assertFalse("another app gets no answer", AppHost.waitFor(() -> !heard.isEmpty(), 300));

            // The app's own requests are still answered, so the silence above came from the
            // sender, not from idle managers.
            askEachManager();
            assertTrue(heard.toString(), AppHost.waitFor(() -> heard.contains(FOUND) && heard.contains(AUDIO_ERROR)
                    && heard.contains(NOTIFICATION_STOP), 5000));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
