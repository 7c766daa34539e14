/*
 * Drives RunManager through the broadcasts the run screen sends, with a real service, analysed
 * tracks at 100, 120, 140 and 160 BPM, and location fixes injected through AppHost.fix. The tests
 * poll the manager's state numbers, the player's track and the elapsed time. Aborts, searches,
 * prepares and pace cues are counted from the broadcast intents the shadow application has
 * recorded. That record keeps every earlier broadcast, so each check compares against a count
 * taken beforehand. Every test ends with a reset, because the run's threads go on after the test.
 */
package com.renvetro.btsport.model.manager;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.renvetro.btsport.AppApplication;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AudioDevice;
import com.renvetro.btsport.model.CheckpointNotice;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.graph.GraphPoint;
import com.renvetro.btsport.model.graph.RangeEntry;
import com.renvetro.btsport.model.library.TrackRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.renvetro.btsport.RunHost.checkpoint;
import static com.renvetro.btsport.RunHost.curve;
import static com.renvetro.btsport.RunHost.manager;
import static com.renvetro.btsport.RunHost.plan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules a run rests on, driven through RunManager's broadcasts as the run screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class RunManagerTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private File[] tracks;

    @Before
    public void device() throws Exception {
        AppHost.mediaLibrary();
        AppHost.grantStorageAndLocation();
        AppHost.service();
        // tracks[i] follows the BPM order given, so tracks[0] is T100 and tracks[3] is T160.
        tracks = AudioDevice.addAnalysedTracks(dir.getRoot(), 20, 100, 120, 140, 160);
    }


    private static int state() {
        return manager().getState();
    }

    /**
     * Idling right after the broadcast lets the receivers handle it before the test's next step.
     */
    private static void send(Intent intent) {
        AppHost.app().sendBroadcast(intent);
        AppHost.idle(0);
    }

    private static String playing() {
        AudioPlaybackManager player = AppApplication.getService().getPlayerManager();
        // Returns the title only while the player's state is 18 and null otherwise, so a wait can
        // compare it directly with an expected title.
        return player.getState() == 18 ? player.getTrack().getTitle(AppHost.app()) : null;
    }

    private static void awaitPlaying(String title) {
        AppHost.waitFor(title + " playing", 50, () -> title.equals(playing()));
    }

    @After
    public void endTheRun() {
        // Runs even after a failed test, so no run carries over into the next one.
        AppHost.app().sendBroadcast(RunManager.resetIntent());   // its threads outlive the test
        AppHost.idle(0);
    }


    /** Prepares and starts a run as the run screen does: start once it is ready. */
    private static void start(ExerciseSession plan) {
        send(RunManager.prepareIntent(plan));
        // The wait for state 17 comes before start because a start sent while idle is ignored, as
        // runStatesAndTheirAborts shows. The final wait for 500 ms elapsed makes sure timing has
        // begun before any fix arrives.
        AppHost.waitFor("ready", 20, () -> state() == 17);
        send(RunManager.startIntent());
        AppHost.waitFor("running", 20, () -> state() == 18);
        AppHost.waitFor("the first half second", 100, () -> manager().getElapsedTime() >= 500);
    }


    @Test
    public void tracksFollowTheCurveAndItsFavouritesAndNeverRepeat() {
        ExerciseSession plan = plan();
        // A favourite at 0.1 on the curve with 160 BPM carries a copy of T160's row, so that track
        // is chosen once the point is passed.
        GraphPoint favourite = new GraphPoint(0.1f, 160);
        favourite.favorite = true;
        favourite.track = AppApplication.getService().getMediaManager().getTrack(tracks[3].getPath()).copy();
        plan.setFavoritePoints(Arrays.asList(favourite));
        start(plan);
        awaitPlaying("T100");                     // the curve's BPM at the start
        // These two fixes 120 m apart put the run at 0.12 km, past the favourite's 0.1.
        AppHost.fix(0, 5);
        AppHost.fix(120, 5);
        send(RunManager.audioSkipIntent());
        awaitPlaying("T160");                     // the favourite once its point is passed
        send(RunManager.audioSkipIntent());
        // The curve gives 109 BPM here. T100 is nearer but has been played, so T120 is the nearest
        // unplayed track.
        awaitPlaying("T120");                     // 109 BPM at 0.12 km: T100 has been played
        send(RunManager.audioSkipIntent());
        awaitPlaying("T140");
        // Counting the aborts sent so far lets abortAfter wait for a new one rather than an
        // earlier one.
        int aborts = sent("RunManager.ACTION_THROW_EXCEPTION");
        send(RunManager.audioSkipIntent());       // every track played: no track left
        // All four tracks have played, so the search finds none and the run aborts with a
        // FileNotFoundException.
        assertTrue(abortAfter(aborts) instanceof FileNotFoundException);
    }

    @Test
    public void paceShiftsMoveTheCurveFromTheCursorOnWhileRunningBeforeTheGoal() {
        start(plan());
        // No distance has been covered yet, so +5 moves every point of the curve.
        send(RunManager.paceChangeIntent(5));
        AppHost.waitFor("the shift", 20, () -> curve().equals(Arrays.asList(105, 145, 145)));
        AppHost.fix(0, 5);
        AppHost.fix(600, 5);
        // At 0.6 km, −5 changes only the points from the segment under the cursor onward: the
        // first point stays 105 and the rest drop from 145 to 140.
        send(RunManager.paceChangeIntent(-5));    // the segment crossing the cursor and what follows
        AppHost.waitFor("the shift", 20, () -> curve().equals(Arrays.asList(105, 140, 140)));
        send(RunManager.stopIntent());
        AppHost.waitFor("paused", 20, () -> state() == 19);
        send(RunManager.paceChangeIntent(5));     // ignored while paused
        long time = manager().getElapsedTime();
        send(RunManager.startIntent());
        AppHost.waitFor("half a second more", 100, () -> manager().getElapsedTime() >= time + 500);
        assertEquals(Arrays.asList(105, 140, 140), curve());
        AppHost.fix(0, 5);
        // 0.6 km before the pause plus 0.45 km now gives 1.05 km, past the goal, so the next pace
        // change must leave the curve alone.
        AppHost.fix(450, 5);                      // 1.05 km: the goal is reached
        send(RunManager.paceChangeIntent(5));
        // Broadcasts are handled in the order sent, so the pace change has been processed by the
        // time the pause is seen, and the unchanged curve shows it was ignored.
        send(RunManager.stopIntent());            // handled after the pace change
        AppHost.waitFor("paused", 20, () -> state() == 19);
        assertEquals(Arrays.asList(105, 140, 140), curve());
    }

    @Test
    public void pauseAndResumeKeepTheDistanceAndTheTime() {
        start(plan());
        AppHost.fix(0, 5);
        AppHost.fix(30, 5);
        AppHost.fix(60, 5);
        send(RunManager.stopIntent());
        AppHost.waitFor("paused", 20, () -> state() == 19);
        long time = manager().getElapsedTime();
        AppHost.idle(3000);
        assertEquals(time, manager().getElapsedTime());
        AppHost.fix(300, 5);                      // not counted while paused
        // Three fixes 30 m apart give 0.06 km; the fix sent while paused added nothing.
        assertEquals(0.06, manager().getDistance(), 0.001);
        send(RunManager.startIntent());
        AppHost.waitFor("half a second more", 100, () -> manager().getElapsedTime() >= time + 500);
        // The first fix after resuming adds nothing, even though it is 240 m from the last counted
        // one. Only the 30 m to 330 counts: 0.06 + 0.03 = 0.09 km.
        AppHost.fix(300, 5);
        AppHost.fix(330, 5);
        assertEquals(0.09, manager().getDistance(), 0.001);
    }

    @Test
    public void aDueCheckpointPlaysItsPaceCueOnce() {
        // The second argument over the first is the checkpoint's pace (180 000 ms per 0.5 km is 6
        // min/km). The gap to the third argument is the delay before it is due, 2 s here and 300 s
        // for the later one.
        CheckpointNotice soon = checkpoint(0.5, 180_000, 178_000);   // 6 min/km, due after 2 s
        CheckpointNotice later = checkpoint(1.0, 360_000, 60_000);   // due after 5 min
        AudioDataManager.insertCheckpoint(AppHost.app(), soon);
        AudioDataManager.insertCheckpoint(AppHost.app(), later);
        ExerciseSession plan = plan();
        plan.raceNotification = true;            // race notices on
        start(plan);
        AppHost.fix(0, 5);
        AppHost.fix(100, 5);
        AppHost.waitFor("4 s", 100, () -> manager().getElapsedTime() >= 4000);
        // By 4 s only the first checkpoint is due, so exactly one pace cue has been broadcast.
        List<Double> cues = cues();
        assertEquals(1, cues.size());
        // the checkpoint's pace over the pace so far: 6 min/km against 0.1 km in 2 to 2.5 s
        assertEquals(16.2, cues.get(0), 1.8);

        // The recorded broadcasts survive the reset, so still one cue after 4 s of the second run
        // means the run without race notices sent none.
        send(RunManager.endIntent());
        AppHost.waitFor("the end", 20, () -> state() == 21);
        send(RunManager.resetIntent());
        start(plan());                            // race notices off
        AppHost.waitFor("4 s", 100, () -> manager().getElapsedTime() >= 4000);
        assertEquals(1, cues().size());
    }

    /**
     * Collects the rate carried by each race-notification broadcast, in the order sent, reading 0
     * when the extra is missing.
     */
    private static List<Double> cues() {
        List<Double> rates = new ArrayList<>();
        List<Intent> intents = shadowOf(AppHost.app()).getBroadcastIntents();
        for (int i = 0; i < intents.size(); i++) {
            if (AudioPlaybackManager.ACTION_RACE_NOTIFICATION.equals(intents.get(i).getAction())) {
                rates.add(intents.get(i).getDoubleExtra(AudioPlaybackManager.EXTRA_RACE_NOTIFICATION, 0));
            }
        }
        return rates;
    }

    @Test
    public void runStatesAndTheirAborts() throws Exception {
        // Neither start nor end has any effect while idle, so the state stays 0.
        send(RunManager.startIntent());           // nothing to start or end while idle
        send(RunManager.endIntent());
        assertEquals(0, state());
        start(plan());
        send(RunManager.stopIntent());
        AppHost.waitFor("paused", 20, () -> state() == 19);
        send(RunManager.startIntent());
        AppHost.waitFor("running", 20, () -> state() == 18);
        send(RunManager.endIntent());
        AppHost.waitFor("the end checked", 20, () -> state() == 21);
        send(RunManager.resetIntent());
        AppHost.waitFor("idle", 20, () -> state() == 0);

        // location switched off
        start(plan());
        // Switching the location mode off and announcing the provider change aborts the running
        // run. The assertion checks that the error is not a WrappedException.
        Settings.Secure.putInt(AppHost.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        send(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        Exception locationOff = abortAfter(0);
        assertNotNull(locationOff);
        assertFalse(locationOff instanceof RunManager.WrappedException);
        Settings.Secure.putInt(AppHost.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

        // in a new plan, a first track found whose file is gone is left out and another one chosen
        int found = sent("DataManager.ACTION_FIND_TRACK");
        int prepared = sent(AudioPlaybackManager.ACTION_PREPARE);
        // This is sent without idling, so the main looper can be stepped one task at a time below.
        AppHost.app().sendBroadcast(RunManager.prepareIntent(plan()));
        // the main looper runs one task at a time until the answer is sent, then holds it while the file goes
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Each poll runs one main-looper task until the search's answer is recorded, then stops.
        // The tasks left over, including preparing the found track, wait until the file is gone.
        AppHost.waitFor("the track found", -1, () -> {
            if (sent("DataManager.ACTION_FIND_TRACK") > found) {
                return true;
            }
            if (!main.isIdle()) {
                main.runOneTask();
            }
            return false;
        });
        // T100 is deleted after the search chose it but before it is prepared, so the run must
        // search again.
        assertTrue(tracks[0].delete());           // T100, the only track at 100 BPM
        AppHost.waitFor("ready", 20, () -> state() == 17);
        assertEquals("T120", AppApplication.getService().getPlayerManager().getTrack().getTitle(AppHost.app()));
        // Exactly one prepare was sent, for T120, so the missing file was never handed to the
        // player.
        assertEquals(prepared + 1, sent(AudioPlaybackManager.ACTION_PREPARE));

        // an audio error in a replay ends the run and gives up the audio focus and media session
        ExerciseSession replay = plan();
        replay.mode = ExerciseSession.Mode.PLAYBACK;
        // A replay plays its entries in list order, so T140 comes first and then T120.
        replay.setPlaylistPoints(Arrays.asList(entry(tracks[2]), entry(tracks[1])));
        send(RunManager.resetIntent());
        AppHost.waitFor("idle", 20, () -> state() == 0);
        start(replay);
        awaitPlaying("T140");
        assertNotNull(mediaSession());
        // Denying storage reading makes the skip to the next track fail with an audio error. That
        // ends the run, and the media session must be released.
        shadowOf(AppHost.app()).denyPermissions("android.permission.READ_EXTERNAL_STORAGE");
        send(RunManager.audioSkipIntent());
        // One abort came earlier in this test, from the location switch-off, so this waits for the
        // second.
        assertTrue(abortAfter(1) instanceof RunManager.WrappedException);
        assertNull(mediaSession());
    }

    /** The error of the run aborted after {@code aborts} earlier ones, once it is told. */
    private static Exception abortAfter(int aborts) {
        // Waits until the number of abort broadcasts passes the given count. It then checks the
        // state is back to 0 and returns the error the manager kept.
        AppHost.waitFor("the abort", 20, () -> sent("RunManager.ACTION_THROW_EXCEPTION") > aborts);
        assertEquals(0, state());
        return manager().getException();
    }

    private static int sent(String action) {
        int count = 0;
        List<Intent> intents = shadowOf(AppHost.app()).getBroadcastIntents();
        for (int i = 0; i < intents.size(); i++) {   // others may add to it meanwhile
            if (action.equals(intents.get(i).getAction())) {
                count++;
            }
        }
        return count;
    }

    private static RangeEntry entry(File file) {
        TrackRow track = AppApplication.getService().getMediaManager().getTrack(file.getPath());
        // A replay entry placed at the start of the run, at the track's own BPM.
        RangeEntry entry = new RangeEntry(0f, track.getBpm());
        entry.track = track;
        return entry;
    }

    /**
     * The media session is private, so reflection reads it; null means the run has released it.
     */
    private static Object mediaSession() throws ReflectiveOperationException {
        java.lang.reflect.Field field = RunManager.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        return field.get(manager());
    }
}
