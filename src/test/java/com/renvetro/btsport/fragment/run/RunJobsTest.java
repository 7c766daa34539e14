/*
 * Drives the run feature end to end through its screens, from planning and running to the result,
 * the history, a replay and a restart, under Robolectric. Each test starts from the main screen
 * with four analysed tracks, and newPlan and startRun take it through the menu to a playing run.
 * Location fixes come from AppHost.fix, and the running state is read from the static RunHost
 * manager and curve. Saved runs and checkpoints live in the app's database through
 * AudioDataManager, so they are shared by every screen within one test. The run's own threads are
 * reset after each test.
 */
package com.renvetro.btsport.fragment.run;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppApplication;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AudioDevice;
import com.renvetro.btsport.activity.MainActivity;
import com.renvetro.btsport.activity.PlayListActivity;
import com.renvetro.btsport.activity.RunActivity;
import com.renvetro.btsport.data.DistanceUnit;
import com.renvetro.btsport.model.AppSettings;
import com.renvetro.btsport.model.CheckpointNotice;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.PlaybackSession;
import com.renvetro.btsport.model.graph.GraphPoint;
import com.renvetro.btsport.model.graph.RangeEntry;
import com.renvetro.btsport.model.graph.TrackGraph;
import com.renvetro.btsport.model.library.HistoryRow;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.model.manager.AudioPlaybackManager;
import com.renvetro.btsport.model.manager.RunManager;
import com.renvetro.btsport.view.graph.BpmGraphView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.renvetro.btsport.RunHost.curve;
import static com.renvetro.btsport.RunHost.manager;
import static com.renvetro.btsport.RunHost.plan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The run jobs from the screens a user starts them on: the run, its result, the history, a restart. */
@RunWith(RobolectricTestRunner.class)
public class RunJobsTest {
    /**
     * Holds the track files; JUnit deletes it after each test, so a deleted file never carries
     * over.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private Activity main;
    /**
     * In the order of the BPM arguments: index 0 is T100, 1 is T120, 2 is T140 and 3 is T160, as
     * the history and replay tests rely on.
     */
    private File[] tracks;

    @Before
    public void device() throws Exception {
        // The library is set up and the permissions granted before the main screen starts, so the
        // menu opens without asking for them.
        AppHost.mediaLibrary();
        AppHost.grantStorageAndLocation();
        main = AppHost.startToMain(null);
        tracks = AudioDevice.addAnalysedTracks(dir.getRoot(), 20, 100, 120, 140, 160);
    }

    @After
    public void endTheRun() {
        AppHost.app().sendBroadcast(RunManager.resetIntent());   // its threads outlive the test
        // Runs the reset broadcast to completion before the next test's setup begins.
        AppHost.idle(0);
    }


    /** New Run Plan on the run menu, then the curve editor's Next with {@code plan}: the setup screen. */
    private PlayListActivity newPlan(ExerciseSession plan) {
        AppHost.click(main, R.id.button_create);
        PlayListActivity planning = (PlayListActivity) AppHost.followInTask(main);
        // Calls the editor's callback directly, which skips drawing the curve; the setup screen
        // then gets exactly this plan.
        planning.onSetupRequested(plan);
        AppHost.idle(0);
        return planning;
    }

    /** Next on the setup screen: the run screen once its first track plays. */
    private static Activity startRun(Activity setup, String firstTrack) {
        AppHost.click(setup, R.id.button_next);
        Activity run = AppHost.followInTask(setup);
        awaitPlaying(firstTrack);
        // Waiting for 500 ms of run time means the run clock is counting, so later checks on time,
        // pace and fixes start from a running run.
        AppHost.waitFor("half a second", 100, () -> manager().getElapsedTime() >= 500);
        return run;
    }


    private static void awaitPlaying(String title) {
        AudioPlaybackManager player = AppApplication.getService().getPlayerManager();
        // Both the state and the title must match, because after a skip the state can stay the
        // same while the previous track is still loaded.
        AppHost.waitFor(title + " playing", 50, () -> player.getState() == 18 && title.equals(player.getTrack().getTitle(AppHost.app())));
    }

    private static void awaitState(int state) {
        // Polls the run manager's state, which is separate from the player's state checked above.
        AppHost.waitFor("state " + state, 20, () -> manager().getState() == state);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View notificationView() {
        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Inflates the posted notification's content view into a throwaway FrameLayout, so its
        // views can be read and clicked like the screen's own.
        return shadowOf(notifications).getNotification(16).contentView.apply(AppHost.app(), new FrameLayout(AppHost.app()));
    }

    private static void swipe(View view, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // Only a down and an up are sent, 100 ms apart, with no moves between them, so the view
        // has to judge the gesture from these two points alone.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, view.getHeight() - 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10 + dx, view.getHeight() - 10 + dy, 0));
        AppHost.idle(0);
    }


    @Test
    public void runPlaysAlongTheCurveCountsTheDistanceAndEndsInTheResult() {
        // With a delta of 5, a pace change raises each point from the cursor on by 5, giving the
        // expected 105, 145, 145.
        AppSettings.setDeltaBpm(5, AppHost.app());
        Activity run = startRun(newPlan(plan()), "T100");      // the curve's BPM at the start
        assertEquals("T100", text(run, R.id.textView_title));
        assertEquals("T100", ((TextView) notificationView().findViewById(R.id.textView_title)).getText().toString());

        // Fixes at 0, 40, 80 and 120 m count and the 50 m accuracy one is skipped, so the cursor
        // ends at 0.12 km.
        AppHost.fix(0, 5);
        AppHost.fix(40, 5);
        AppHost.fix(80, 50);                                   // too inaccurate to count
        AppHost.fix(80, 5);
        AppHost.fix(120, 5);
        AppHost.waitFor("the cursor at 0.12 km", 20, () -> Math.abs(manager().getRunData().getCursorPosition() - 0.12) < 0.002);
        AppHost.click(run, R.id.layout_pace_up);               // the curve from the cursor on, by the BPM delta
        AppHost.waitFor("the curve raised", 20, () -> curve().equals(Arrays.asList(105, 145, 145)));

        AudioPlaybackManager player = AppApplication.getService().getPlayerManager();
        // The skip must come late in T100, so that T100 counts as played and the next pick does
        // not return to it.
        AppHost.waitFor("past the middle of T100", 250, () -> player.getPosition() > 11_000);
        notificationView().findViewById(R.id.layout_skip_area).performClick();
        awaitPlaying("T120");                                  // 114 BPM at the cursor, T100 already played
        AppHost.click(run, R.id.button_pause);
        AppHost.waitFor("the music paused", 20, () -> player.getState() == 19);
        AppHost.click(run, R.id.button_pause);
        awaitPlaying("T120");

        // A swipe over 60% of the bar's width pauses the run: the bar hides and the manager's
        // state becomes 19, the same value the player had when the music paused.
        swipe(run.findViewById(R.id.textView_swipe), run.findViewById(R.id.textView_swipe).getWidth() * 0.6f, 0);
        AppHost.waitFor("the swipe bar gone", 20, () -> run.findViewById(R.id.textView_swipe).getVisibility() == View.GONE);
        assertEquals(19, manager().getState());
        // Two idle seconds would move a running clock; the seconds shown must still equal the
        // elapsed time, so the clock has stopped.
        AppHost.idle(2000);
        long time = manager().getElapsedTime();
        assertEquals(String.format("%02d", time / 1000), text(run, R.id.textView_instrument_time_seconds));
        // 0.12 km is shown to one decimal as "0.1".
        assertEquals("0.1", text(run, R.id.textView_instrument_distance));
        String[] pace = text(run, R.id.textView_instrument_pace).split(":");   // min:s per km
        // Pace is seconds per km shown as min:s, within 1 s; for example 60 s over 0.12 km gives
        // 500 s, shown as 08:20.
        assertEquals(time / 1000.0 / manager().getDistance(), Integer.parseInt(pace[0]) * 60 + Integer.parseInt(pace[1]), 1);

        // The right button resumes the paused run.
        AppHost.click(run, R.id.button_right);
        awaitState(18);
        AppHost.waitFor("half a second more", 100, () -> manager().getElapsedTime() >= time + 500);
        // The first fix after the resume starts counting afresh, so the jump from 120 to 500 m is
        // not counted; only 80 m is added, and 0.12 + 0.08 gives 0.20.
        AppHost.fix(500, 5);
        AppHost.fix(580, 5);
        assertEquals(0.20, manager().getDistance(), 0.002);    // counted on from the pause

        // The left button ends the run, and the result lists the played tracks in play order; the
        // manager then returns to state 0.
        AppHost.click(run, R.id.button_left);
        AppHost.waitFor("the result", 20, () -> AppHost.fragment(run, RunResultFragment.class) != null);
        assertEquals("0.2", text(run, R.id.textView_instrument_distance));
        List<List<String>> played = AppHost.rowTexts((ListView) run.findViewById(R.id.listView_playlist));
        assertEquals(2, played.size());
        assertTrue(played.get(0).contains("T100") && played.get(1).contains("T120"));
        awaitState(0);
    }

    @Test
    public void withTheServiceUnboundNextGoesNowhereAndTheRunScreenCloses() {
        AppHost.click(main, R.id.button_create);
        PlayListActivity planning = (PlayListActivity) AppHost.followInTask(main);
        planning.onCurveEditRequested(plan());                 // the curve editor
        AppHost.idle(0);
        ((AppApplication) AppHost.app()).onServiceDisconnected(null);
        AppHost.click(planning, R.id.button_next);
        // With no service, Next in the curve editor and then on the setup screen leaves each
        // fragment in place instead of moving on.
        assertNotNull(AppHost.fragment(planning, BpmLineModifyFragment.class));
        planning.onSetupRequested(plan());                     // the setup screen
        AppHost.idle(0);
        AppHost.click(planning, R.id.button_next);
        assertNotNull(AppHost.fragment(planning, RunSetupFragment.class));
        // Even when started directly, the run screen finishes at once without the service.
        Activity run = AppHost.launchInTask(RunActivity.createIntent(planning, plan()));
        assertTrue(run.isFinishing());
    }

    @Test
    public void theRunScreenShowsTheGraphTakesSwipesAndEndsAfterItsConfirm() {
        AppSettings.setDeltaBpm(5, AppHost.app());
        Activity run = startRun(newPlan(plan()), "T100");
        // The Graph tab hides the instruments and offers Time in its place.
        AppHost.clickText(run, "Graph");
        AppHost.idle(100);
        assertEquals(View.GONE, run.findViewById(R.id.layout_instrument_area).getVisibility());
        assertTrue(AppHost.visibleTexts(run).contains("Time"));
        View graph = run.findViewById(R.id.view_graph);
        // An upward swipe of half the graph's height changes the pace in the same way as the BPM +
        // button, with the same delta of 5.
        swipe(graph, 0, -graph.getHeight() * 0.5f);            // up: a pace change like BPM +
        AppHost.waitFor("the curve raised", 20, () -> curve().equals(Arrays.asList(105, 145, 145)));
        AppHost.clickText(run, "Time");
        AppHost.idle(100);
        assertEquals(View.VISIBLE, run.findViewById(R.id.layout_instrument_area).getVisibility());
        assertTrue(AppHost.visibleTexts(run).contains("Graph"));

        run.onBackPressed();
        AppHost.idle(0);
        assertEquals(run.getString(R.string.text_confirm_run_end), AppHost.dialogMessage());
        // Declining the end confirm keeps the run going; the 500 ms idle gives a stopped run time
        // to show up in the state.
        AppHost.press(DialogInterface.BUTTON_NEGATIVE);
        AppHost.idle(500);
        assertEquals(18, manager().getState());
        run.onBackPressed();
        AppHost.idle(0);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor("the result", 20, () -> AppHost.fragment(run, RunResultFragment.class) != null);
    }

    @Test
    public void withRaceNoticesADueCheckpointCuesAndLocationOffEndsInItsDialogThenTheResult() {
        // This checkpoint's notice falls 2 s before its time, so it fires within the first 3 s.
        CheckpointNotice soon = new CheckpointNotice();
        soon.getCheckpoint().setKilometers(0.5);
        soon.setCheckpointTime(180_000);                      // 6 min/km, noticed 2 s into the run
        soon.setNoticeTime(178_000);
        // This notice is due only at 60 s, so by 3 s exactly one cue has been sent.
        CheckpointNotice later = new CheckpointNotice();
        later.getCheckpoint().setKilometers(1.0);
        later.setCheckpointTime(360_000);
        later.setNoticeTime(60_000);
        AudioDataManager.insertCheckpoint(AppHost.app(), soon);
        AudioDataManager.insertCheckpoint(AppHost.app(), later);
        PlayListActivity setup = newPlan(plan());
        // The race switch is set on the setup screen, before the run starts.
        AppHost.click(setup, R.id.switch_race_notification);
        Activity run = startRun(setup, "T100");
        AppHost.waitFor("3 s", 100, () -> manager().getElapsedTime() >= 3000);
        assertEquals(1, cues());

        // Turning location off and announcing the provider change makes the run show its error
        // dialog; its negative button leads to the result.
        Settings.Secure.putInt(AppHost.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        AppHost.app().sendBroadcast(new android.content.Intent(android.location.LocationManager.PROVIDERS_CHANGED_ACTION));
        AppHost.waitFor("the error", 20, () -> run.getString(R.string.text_run_exception).equals(AppHost.dialogMessage()));
        AppHost.press(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(AppHost.fragment(run, RunResultFragment.class));
    }

    private static int cues() {
        int count = 0;
        // Robolectric keeps every broadcast sent so far in the test, so this counts all race cues
        // since the run began.
        List<android.content.Intent> intents = shadowOf(AppHost.app()).getBroadcastIntents();
        for (int i = 0; i < intents.size(); i++) {
            count += AudioPlaybackManager.ACTION_RACE_NOTIFICATION.equals(intents.get(i).getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theResultShowsTheRunSaveStoresANewPlanAndTheOtherButtonDropsIt() {
        Activity run = startRun(newPlan(plan()), "T100");
        AppHost.fix(0, 5);
        AppHost.fix(100, 5);
        AppHost.click(run, R.id.button_left);
        AppHost.waitFor("the result", 20, () -> AppHost.fragment(run, RunResultFragment.class) != null);
        assertEquals("0.1", text(run, R.id.textView_instrument_distance));
        // After a 100 m run the pace is only checked for its mm:ss shape.
        assertTrue(text(run, R.id.textView_instrument_pace).matches("\\d\\d:\\d\\d"));
        assertTrue(((BpmGraphView) run.findViewById(R.id.view_graph)).getGraphEngine() instanceof TrackGraph);
        assertTrue(AppHost.rowTexts((ListView) run.findViewById(R.id.listView_playlist)).get(0).contains("T100"));
        awaitState(0);                                         // the run is back to idle
        AppHost.click(run, R.id.button_right);                 // Save
        // Save finishes the run screen and stores the plan as a playlist: its 1 km distance, the
        // first played track T100 (tracks[0]) and its three-point curve.
        assertTrue(run.isFinishing());
        List<HistoryRow> saved = AudioDataManager.getPlaylists(AppHost.app());
        assertEquals(1, saved.size());
        ExerciseSession playlist = AppApplication.getService().getMediaManager().loadPlaylistDetails(AppHost.app(), saved.get(0).getSession());
        assertEquals(1.0, playlist.getDistance().getFloatValue(), 0.001);
        assertEquals(tracks[0].getPath(), playlist.getPlaylistPoints().get(0).track.getFilePath());
        assertEquals(3, playlist.getBpmPoints().size());

        // A second run ended without saving leaves the stored playlists at one.
        Activity second = startRun(newPlan(plan()), "T100");
        AppHost.click(second, R.id.button_left);
        AppHost.waitFor("the result", 20, () -> AppHost.fragment(second, RunResultFragment.class) != null);
        AppHost.click(second, R.id.button_left);               // Don't Save
        assertTrue(second.isFinishing());
        assertEquals(1, AudioDataManager.getPlaylists(AppHost.app()).size());
    }

    /** Saves, as the result screen does, a run of {@code goal} that played these tracks, and returns its id. */
    private long save(ExerciseSession goal, int... played) {
        // Each played track gets a 0.2 km range from 0.2 × i to 0.2 × (i + 1), with its own BPM;
        // for example, played 2, 3, 1 gives 0–0.2, 0.2–0.4 and 0.4–0.6 km.
        List<RangeEntry> entries = new ArrayList<>();
        for (int i = 0; i < played.length; i++) {
            RangeEntry entry = new RangeEntry(0.2f * i, 100);
            entry.track = AppApplication.getService().getMediaManager().getTrack(tracks[played[i]].getPath());
            entry.bpm = entry.track.getBpm();
            entry.valueStart = 0.2f * i;
            entry.valueEnd = 0.2f * (i + 1);
            entries.add(entry);
        }
        goal.setPlaylistPoints(entries);
        // The covered distance is 0.2 km and the time 60 s per track, so three tracks make 0.6 km
        // in 180,000 ms.
        DistanceUnit covered = new DistanceUnit();
        covered.setKilometers(0.2 * played.length);
        AudioDataManager.insertPlaylist(AppHost.app(), new PlaybackSession(goal, 60_000L * played.length, covered, 5.0));
        // Takes the highest session id, which works as long as the store hands out growing ids.
        long id = 0;
        for (HistoryRow row : AudioDataManager.getPlaylists(AppHost.app())) {
            id = Math.max(id, row.getSession().sessionId);     // the one just added
        }
        return id;
    }

    private static ExerciseSession timed(long millis) {
        // Sets a time goal in place of a distance, with the curve rising from 100 to 140 BPM over
        // it; 1,800,000 ms shows as 00:30:00 in the history.
        ExerciseSession plan = plan();
        plan.setDistance(millis);
        plan.setBpmPoints(Arrays.asList(new GraphPoint(0f, 100), new GraphPoint(millis, 140)));
        return plan;
    }

    /**
     * Returns the index of the first row whose texts contain the given text, and fails with all
     * row texts when there is none.
     */
    private static int rowWith(ListView list, String text) {
        List<List<String>> rows = AppHost.rowTexts(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row with " + text + " in " + rows);
    }

    private static void tap(ListView list, int position) {
        // Clicks an item view freshly built by the adapter, which runs the list's item-click path
        // without any touch events.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        AppHost.idle(0);
    }

    @Test
    public void historyListsPlaylistsDeletesCheckedOnesAndOpensOneWithItsGraphLogAndReedit() throws Exception {
        // Stores three playlists, a 1 km one, a 5 km one and a 30 min one, and then records a
        // second run against the 5 km playlist's id.
        save(plan(), 0, 1);
        ExerciseSession fiveKm = plan();
        fiveKm.setDistance(5.0);
        long kept = save(fiveKm, 2, 3, 1);
        save(timed(1_800_000), 1);
        PlaybackSession rerun = new PlaybackSession(fiveKm, 1_500_000, new DistanceUnit(), 5.5);
        rerun.sessionId = kept;
        AudioDataManager.updatePlaylist(AppHost.app(), rerun);   // a second run of the 5 km playlist

        AppHost.click(main, R.id.button_history);
        Activity history = AppHost.followInTask(main);
        ListView list = history.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        rowWith(list, "5.0km");
        rowWith(list, "00:30:00");
        // Delete with nothing checked only leaves edit mode, so Edit shows again.
        AppHost.clickText(history, "Edit");
        AppHost.clickText(history, "Delete");                 // nothing checked: edit mode just ends
        assertTrue(AppHost.visibleTexts(history).contains("Edit"));
        AppHost.clickText(history, "Edit");
        // Checking the 1 km row and confirming the delete removes it from both the list and the
        // store.
        tap(list, rowWith(list, "1.0km"));
        AppHost.clickText(history, "Delete");
        assertEquals(history.getString(R.string.text_delete_playlist_history), AppHost.dialogMessage());
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, AudioDataManager.getPlaylists(AppHost.app()).size());

        // The 5 km playlist opens its detail with its three tracks and its graph.
        tap(list, rowWith(list, "5.0km"));
        assertNotNull(AppHost.fragment(history, PlaylistDetailFragment.class));
        ListView songs = history.findViewById(R.id.listView_playlist);
        assertEquals(3, songs.getAdapter().getCount());
        TrackGraph graph = (TrackGraph) ((BpmGraphView) history.findViewById(R.id.view_graph)).getGraphEngine();
        tap(songs, rowWith(songs, "T160"));
        // Tapping T160 selects its range in the graph; the selection is read by reflection from
        // the graph's private field.
        java.lang.reflect.Field selected = TrackGraph.class.getDeclaredField("selectedEntry");
        selected.setAccessible(true);
        assertEquals(tracks[3].getPath(), ((RangeEntry) selected.get(graph)).track.getFilePath());

        // The log lists the two runs of this playlist; deleting one of them in edit mode leaves a
        // single run.
        AppHost.clickText(history, "Log");
        assertNotNull(AppHost.fragment(history, RunHistoryFragment.class));
        ListView runs = history.findViewById(R.id.listView);
        assertEquals(2, runs.getAdapter().getCount());
        AppHost.clickText(history, "Edit");
        tap(runs, 0);
        AppHost.clickText(history, "Delete");
        assertEquals(1, runs.getAdapter().getCount());
        assertEquals(1, AudioDataManager.getPlaylistTracks(AppHost.app(), kept).size());

        history.onBackPressed();
        AppHost.idle(0);
        // Re-edit starts a new plan from this playlist in the curve editor.
        AppHost.click(history, R.id.button_create);            // re-edit: a new plan from this one
        assertNotNull(AppHost.fragment(history, BpmLineModifyFragment.class));
    }

    @Test
    public void replayChecksItsFilesPlaysTheStoredTracksEndsOnAGoneOneAndNextStoresTheRun() {
        ExerciseSession twoKm = plan();
        twoKm.setDistance(2.0);
        save(twoKm, 0, 3);
        long replayed = save(plan(), 2, 3, 1);
        // Deleting T100's file makes the 2 km playlist unplayable, so its Next only shows the
        // dialog.
        assertTrue(tracks[0].delete());
        AppHost.click(main, R.id.button_history);
        Activity history = AppHost.followInTask(main);
        ListView list = history.findViewById(R.id.listView);
        tap(list, rowWith(list, "2.0km"));                     // its T100 is gone
        AppHost.click(history, R.id.button_next);
        assertEquals(history.getString(R.string.text_playlist_need_audio_able_to_play), AppHost.dialogMessage());
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        history.onBackPressed();
        AppHost.idle(0);

        tap(list, rowWith(list, "1.0km"));
        AppHost.click(history, R.id.button_next);
        assertNotNull(AppHost.fragment(history, RunSetupFragment.class));
        // The 1 km playlist replays its stored order: T140, then T160, then T120.
        Activity run = startRun(history, "T140");              // the stored tracks, not the curve's 100 BPM
        AppHost.click(run, R.id.button_skip);
        awaitPlaying("T160");
        // Deleting T120 before the next skip makes that skip fail with the audio error, which
        // leads to the result.
        assertTrue(tracks[1].delete());                        // the next stored track's file goes
        AppHost.click(run, R.id.button_skip);
        AppHost.waitFor("the error", 20, () -> run.getString(R.string.text_audio_exception).equals(AppHost.dialogMessage()));
        AppHost.press(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(AppHost.fragment(run, RunResultFragment.class));
        // The replay's result has no Save button, and Next adds no new playlist, so the store
        // keeps two.
        assertEquals(View.GONE, run.findViewById(R.id.button_right).getVisibility());
        AppHost.click(run, R.id.button_next);
        assertTrue(run.isFinishing());
        assertEquals(2, AudioDataManager.getPlaylistTracks(AppHost.app(), replayed).size());
        assertEquals(2, AudioDataManager.getPlaylists(AppHost.app()).size());
    }

    @Test
    public void aRunStillGoingOpensOverTheMainScreenWhenTheAppStartsAgain() {
        startRun(newPlan(plan()), "T100");
        // The run is still going when the app starts again from the launcher.
        Activity splash = AppHost.launchFromLauncher();
        AppHost.waitFor("the splash done", 100, splash::isFinishing);
        // The splash starts the main screen first and the run screen after it, so the run intent
        // is the first one read back here.
        android.content.Intent runIntent = shadowOf(splash).getNextStartedActivity();   // the last one started,
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        Activity run = AppHost.launchInTask(runIntent);                                    // over the main screen
        assertNotNull(AppHost.fragment(run, RunFragment.class));
        assertEquals("T100", text(run, R.id.textView_title));
        assertEquals(18, manager().getState());
    }
}
