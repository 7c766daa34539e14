/*
 * Robolectric tests of the jobs reached from the Settings list: the library update and its
 * analysis offer, the BPM analyser, the number pickers, checkpoint notices, the agreement and help
 * pages, and an update that outlives a recreated screen. @Before installs the fake library,
 * permissions and decoder. Each test reaches Settings through openSettings, which waits out the
 * start-up update and declines any dialog it leaves. Rows are built fresh from the list's adapter
 * rather than read from laid-out children. Progress is judged from toasts, dialogs, broadcast
 * intents, the data manager's queries and thread stacks.
 */
package com.renvetro.btsport.bpmanalyzer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppApplication;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.AudioDevice;
import com.renvetro.btsport.activity.SettingsActivity;
import com.renvetro.btsport.model.AppSettings;
import com.renvetro.btsport.model.CheckpointNotice;
import com.renvetro.btsport.model.database.AppContract;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.manager.AudioDataManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings jobs, each from the drawer's "Settings" row of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    // Rows of the settings list, in display order.
    private static final int UPDATE = 1, ANALYZE = 2, RACE = 3, LIMIT = 4, DELTA = 5, UNIT = 6, HELP = 8, AGREEMENT = 9;

    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * The application context, set by device() and used for the string lookups and queries in
     * every test.
     */
    private Context app;

    @Before
    public void device() {
        AppHost.mediaLibrary();
        AppHost.grantStorageAndLocation();
        AudioDevice.install();
        app = AppHost.app();
    }

    /** Launcher, agreement, run menu (its first library update and BPM offer, declined), Settings. */
    private Activity openSettings() {
        Activity main = AppHost.startToMain(null);
        String updating = app.getString(R.string.text_updating_database);
        // Waits up to 30 s until no dialog shows the updating message. Any dialog still open after
        // that is answered with its negative button, so nothing is started.
        assertTrue(AppHost.waitFor(() -> AppHost.dialog() == null || !AppHost.dialogMessage().equals(updating), 30000));
        if (AppHost.dialog() != null) {
            AppHost.press(BUTTON_NEGATIVE);
        }
        AppHost.drawer(main, R.id.menu_item_settings);
        return main;
    }

    private static ListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static View row(ListView list, int position) {
        // A fresh view with nothing to reuse, so the row's content comes only from the adapter,
        // whether or not the row is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String detail(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.subTextView)).getText().toString();
    }

    private static boolean badge(ListView list) {
        return row(list, UPDATE).findViewById(R.id.imageView_badge).getVisibility() == View.VISIBLE;
    }

    private void exclude(File file) {
        ContentValues values = new ContentValues();
        // Sets is_exclude on the single track at the file's path through the data manager.
        values.put("is_exclude", true);
        AudioDataManager.updateTracks(app, values, null, null, Collections.singletonList(file.getPath()));
    }

    private int syncRequests() {
        int n = 0;
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents()) {
            // Counts every broadcast with this action that the app has sent so far.
            n += "DataManager.ACTION_UPDATE_AUDIO_DATA".equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private int progressShown() {
        int n = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Counts each shown dialog whose message is the updating text; a dialog without a
            // message view adds 0.
            n += message != null && message.getText().toString().equals(app.getString(R.string.text_updating_database)) ? 1 : 0;
        }
        return n;
    }

    /** Taps "Update Music Library" and waits for its progress to close with the toast. */
    private void update(ListView list) {
        // Both counts are taken before the tap, so only a new progress dialog and a new toast pass
        // the checks; the toast must carry the success text.
        int toasts = ShadowToast.shownToastCount();
        int progress = progressShown();
        AppHost.tapRow(list, UPDATE);
        assertTrue(progressShown() > progress);
        assertTrue(AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts, 30000));
        assertEquals(app.getString(R.string.text_updating_database_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listShowsCountsLimitsUnitAndTheUpdateBadge() throws Exception {
        AudioDevice.addTrack(dir.getRoot(), "One", "A", "X", 100, 10);
        File analysed = AudioDevice.addTrack(dir.getRoot(), "Two", "A", "X", 120, 10);
        File excluded = AudioDevice.addTrack(dir.getRoot(), "Three", "B", "Y", 140, 10);
        Activity main = openSettings();
        exclude(excluded);
        ContentValues values = new ContentValues();
        values.put("bpm_auto", 120);
        AudioDataManager.updateTracks(app, values, null, null, Collections.singletonList(analysed.getPath()));
        AppHost.drawer(main, R.id.menu_item_settings);

        ListView list = list(main, R.id.settingsListView);
        // Three is excluded, so two tracks count, and only Two has bpm_auto set, which gives "1 of
        // 2".
        assertEquals("1 of 2 tracks analyzed", detail(list, ANALYZE));
        // The defaults are limit 200, delta 1 and kilometres.
        assertEquals("200", detail(list, LIMIT));
        assertEquals("1", detail(list, DELTA));
        assertEquals("km", detail(list, UNIT));
        assertTrue(AppHost.visibleTexts(main).containsAll(Arrays.asList("Update Music Library", "Analyze BPM",
                "1 of 2 tracks analyzed", "Checkpoint Alerts", "200", "km", "Help")));
        assertFalse(badge(list));
        // A scrolled list hands a row the view of another row of its type; only its own detail shows.
        View recycled = list.getAdapter().getView(UPDATE, row(list, LIMIT), list);
        // The Update row has no detail, so its reused view must hide the subtext that the Limit
        // row had shown.
        assertEquals(View.GONE, recycled.findViewById(R.id.subTextView).getVisibility());

        AudioDevice.addTrack(dir.getRoot(), "Four", "C", "Z", 160, 10);
        // The badge must appear within 30 s once a new file is in the library.
        assertTrue("a new file in the library shows the badge", AppHost.waitFor(() -> badge(list), 30000));
    }

    @Test
    public void updateSyncsTheLibraryOffersAnalysisOnceAndNeedsStorage() throws Exception {
        Activity main = openSettings();
        File first = AudioDevice.addTrack(dir.getRoot(), "First", "A", "X", 100, 10);
        File second = AudioDevice.addTrack(dir.getRoot(), "Second", "A", "X", 120, 10);
        ListView list = list(main, R.id.settingsListView);
        // The two files were added after start-up, so the badge must show before the update.
        assertTrue(AppHost.waitFor(() -> badge(list), 30000));

        update(list);
        // The update stores exactly the two files' paths.
        assertEquals(new java.util.HashSet<>(Arrays.asList(first.getPath(), second.getPath())),
                AudioDataManager.getTracksMap(app).keySet());
        // The first update ends with the analysis offer; declining it starts no activity and
        // clears the badge.
        assertEquals(app.getString(R.string.text_start_bpm_analyze), AppHost.dialogMessage());
        AppHost.press(BUTTON_NEGATIVE);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(badge(list));
        assertEquals("0 of 2 tracks analyzed", detail(list, ANALYZE));

        // Removing First from the media store while adding Third makes the next update drop one
        // row and add one.
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?",
                new String[] { first.getPath() });
        File third = AudioDevice.addTrack(dir.getRoot(), "Third", "B", "Y", 140, 10);
        update(list);
        assertEquals(new java.util.HashSet<>(Arrays.asList(second.getPath(), third.getPath())),
                AudioDataManager.getTracksMap(app).keySet());
        // The second update ends without the offer.
        assertNull("the analysis is offered once", AppHost.dialog());

        // Without storage permission the tap shows the denial dialog and sends no update
        // broadcast.
        shadowOf(AppHost.app()).denyPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        int requests = syncRequests();
        AppHost.tapRow(list, UPDATE);
        assertEquals(app.getString(R.string.text_permission_denied), AppHost.dialogMessage());
        assertEquals(requests, syncRequests());
    }

    private static boolean analysing() {
        // True while any thread has a frame of a method named analyzeBpm; the analysis counts as
        // finished once none does.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals("analyzeBpm")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void analysisStoresEachIncludedTrackAndAbortAsksFirst() throws Exception {
        Activity main = openSettings();
        File slow = AudioDevice.addTrack(dir.getRoot(), "Slow", "A", "X", 100, 20);
        File fast = AudioDevice.addTrack(dir.getRoot(), "Fast", "A", "X", 150, 20);
        File excluded = AudioDevice.addTrack(dir.getRoot(), "Excluded", "B", "Y", 120, 20);
        ListView list = list(main, R.id.settingsListView);
        update(list);
        // Excluded is excluded after the update, so the analyser counts 2 tracks.
        exclude(excluded);

        // Offered after the update; abort, then stop: nothing more than shown is stored.
        AppHost.press(BUTTON_POSITIVE);
        // Accepting the offer opens the analyser screen.
        Activity analyzer = AppHost.follow(main);
        assertNotNull(AppHost.fragment(analyzer, BpmAnalyzerFragment.class));
        // Reads the "done / 2 tracks" text and the count at its start. The percentage shown must
        // be done × 100 / 2, so 0 shows "0%" and 1 shows "50%".
        String shown = AppHost.visibleTexts(analyzer).stream().filter(t -> t.endsWith(" / 2 tracks")).findFirst().get();
        int done = Integer.parseInt(shown.substring(0, shown.indexOf(' ')));
        // The 20-second tracks keep the analysis running, so fewer than both are done when the
        // abort is pressed.
        assertTrue(done < 2 && AppHost.visibleTexts(analyzer).contains(done * 100 / 2 + "%"));
        AppHost.click(analyzer, R.id.button_abort);
        assertEquals(app.getString(R.string.text_analyze_abort_confirm), AppHost.dialogMessage());
        // Confirming the abort closes the screen. Once no thread is still in analyzeBpm, the
        // stored count must equal the one that was shown.
        AppHost.press(BUTTON_POSITIVE);
        assertTrue(analyzer.isFinishing());
        assertTrue(AppHost.waitFor(() -> !analysing(), 60000));
        assertEquals(done, AudioDataManager.countAutoBpmTracks(app));
        assertTrue("its wake lock is allowed", Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions).contains("android.permission.WAKE_LOCK"));

        // From the row; abort, then continue: every included track is analysed.
        File broken = AudioDevice.addUndecodable(dir.getRoot(), "Broken");
        // The undecodable file is added and the library updated before the row starts the
        // analysis.
        update(list);
        AppHost.tapRow(list, ANALYZE);
        analyzer = AppHost.follow(main);
        AppHost.click(analyzer, R.id.button_abort);
        // Answering the abort question with its negative button lets the analysis go on.
        AppHost.press(BUTTON_NEGATIVE);
        // Waits up to 120 s for the finish dialog, which reports the one track that could not be
        // analysed.
        assertTrue(AppHost.waitFor(() -> AppHost.dialog() != null, 120000));
        assertEquals(app.getString(R.string.text_analyze_finish_unable, 1), AppHost.dialogMessage());
        // The three tracks are Slow, Fast and Broken; Excluded is not counted.
        assertTrue(AppHost.visibleTexts(analyzer).containsAll(Arrays.asList("100%", "3 / 3 tracks")));
        AppHost.press(BUTTON_POSITIVE);
        assertTrue(analyzer.isFinishing());

        Map<String, TrackRow> rows = AudioDataManager.getTracksMap(app);
        // Each analysed BPM must be within 3 of the rate its file was made with.
        assertEquals(100, rows.get(slow.getPath()).getBpm(), 3);
        assertEquals(150, rows.get(fast.getPath()).getBpm(), 3);
        assertTrue(rows.get(broken.getPath()).isBroken());
        // The excluded track is skipped: it has no BPM and is not marked broken.
        assertEquals(0, rows.get(excluded.getPath()).getBpm());
        assertFalse(rows.get(excluded.getPath()).isBroken());
        AppHost.drawer(main, R.id.menu_item_settings);
        // The broken track counts among the analysed ones, giving 3 of 3.
        assertTrue(AppHost.visibleTexts(main).contains("3 of 3 tracks analyzed"));
    }

    @Test
    public void analysisOpenedWithoutTheServiceEndsOnItsError() {
        // Runs pending main-thread work before the service is reported as disconnected.
        AppHost.idle(0);
        ((AppApplication) app).onServiceDisconnected(null);
        // With the service gone, the screen opened with type 1 shows the analyse error, and OK
        // closes it.
        Activity analyzer = AppHost.launch(SettingsActivity.class, SettingsActivity.createIntent(app, 1));
        assertEquals(app.getString(R.string.text_analyze_error), AppHost.dialogMessage());
        AppHost.press(BUTTON_POSITIVE);
        assertTrue(analyzer.isFinishing());
    }

    private static void pick(ListView list, int row, int value) {
        // Taps the row, sets the dialog's number picker to value and presses OK. The stored
        // setting need not equal value: on the limit picker 3 stores 230, while on the delta
        // picker 4 stores 4.
        AppHost.tapRow(list, row);
        ((NumberPicker) AppHost.dialog().findViewById(R.id.numberPicker)).setValue(value);
        AppHost.press(BUTTON_POSITIVE);
    }

    private static void tapIn(ListView list, int position, int viewId) {
        // Clicks a view inside a freshly built row, not the row itself.
        row(list, position).findViewById(viewId).performClick();
        AppHost.idle(0);
    }

    private static CheckpointNotice checkpoint(Context context, double kilometers) {
        CheckpointNotice notice = new CheckpointNotice();
        notice.getCheckpoint().setKilometers(kilometers);
        // Stores a notice at the given distance through the data manager and returns what
        // insertCheckpoint gives back.
        return AudioDataManager.insertCheckpoint(context, notice);
    }

    @Test
    public void pickersStoreLimitDeltaAndUnitAndTheRaceNoticesFollowTheUnit() {
        Activity main = openSettings();
        // Two notices at 5 and 10 km, which the race list must show in miles after the unit
        // changes.
        checkpoint(app, 5);
        checkpoint(app, 10);
        ListView list = list(main, R.id.settingsListView);
        pick(list, LIMIT, 3);
        pick(list, DELTA, 4);
        pick(list, UNIT, 1);
        AppHost.idle(100);
        assertTrue(AppHost.visibleTexts(main).containsAll(Arrays.asList("230", "4", "mi")));
        AppSettings.loadSettings(app);
        assertEquals(230, AppSettings.getLimitBpm());
        assertEquals(4, AppSettings.getDeltaBpm());
        assertEquals(1, AppSettings.getDistanceUnit());

        AppHost.tapRow(list, RACE);
        Activity race = AppHost.follow(main);
        // 5 km and 10 km are shown as 3.1mi and 6.2mi.
        assertTrue(AppHost.visibleTexts(race).containsAll(Arrays.asList("3.1mi", "6.2mi")));
        // Tapping the first notice's time asks to clear the notices. Confirming removes all of
        // them from storage, leaves one row in the list and sets the race unit to 1, like the
        // setting.
        tapIn(list(race, R.id.raceNotificationListView), 0, R.id.timeLayout);
        assertEquals(app.getString(R.string.text_race_notice_clear), AppHost.dialogMessage());
        AppHost.press(BUTTON_POSITIVE);
        assertEquals(1, list(race, R.id.raceNotificationListView).getCount());
        assertTrue(AudioDataManager.getCheckpoints(app).isEmpty());
        assertEquals(1, AppSettings.getDistanceUnitForRace());
    }

    @Test
    public void raceNoticesAddEditDeleteSurviveRecreationAndStopAtTen() {
        Activity main = openSettings();
        AppHost.tapRow(list(main, R.id.settingsListView), RACE);
        Activity race = AppHost.follow(main);
        ListView notices = list(race, R.id.raceNotificationListView);
        for (int i = 0; i < 3; i++) {
            // The last row adds a notice, so three taps make three.
            AppHost.tapRow(notices, notices.getCount() - 1);
        }
        assertEquals(3, AudioDataManager.getCheckpoints(app).size());

        // Edits the second notice: distance picker 5, time 1 and 30 shown as 01:30, and 10 minutes
        // before.
        tapIn(notices, 1, R.id.distanceLayout);
        ((NumberPicker) AppHost.dialog().findViewById(R.id.numberPicker)).setValue(5);
        AppHost.press(BUTTON_POSITIVE);
        tapIn(notices, 1, R.id.timeLayout);
        ((NumberPicker) AppHost.dialog().findViewById(R.id.numberPicker_integral)).setValue(1);
        ((NumberPicker) AppHost.dialog().findViewById(R.id.numberPicker_fractional)).setValue(30);
        AppHost.press(BUTTON_POSITIVE);
        tapIn(notices, 1, R.id.beforeLayout);
        ((NumberPicker) AppHost.dialog().findViewById(R.id.numberPicker)).setValue(10);
        AppHost.press(BUTTON_POSITIVE);
        AppHost.idle(100);
        assertTrue(AppHost.visibleTexts(race).containsAll(Arrays.asList("5.0km", "01:30", "10 min before")));

        // In edit mode a tap on a row's distance selects the row, and delete removes notices 0 and
        // 2, leaving the edited one.
        shadowOf(race).clickMenuItem(R.id.menu_item_edit);
        tapIn(notices, 0, R.id.distanceLayout);
        tapIn(notices, 2, R.id.distanceLayout);
        shadowOf(race).clickMenuItem(R.id.menu_item_delete);
        List<CheckpointNotice> left = AudioDataManager.getCheckpoints(app);
        assertEquals(1, left.size());
        assertEquals(5.0, left.get(0).getCheckpoint().getKilometers(), 1e-9);
        // 01:30 is stored as 90 minutes in milliseconds, and "10 min before" as 10 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(90), left.get(0).getCheckpointTime());
        assertEquals(TimeUnit.MINUTES.toMillis(10), left.get(0).getNoticeTime());

        // After recreation the list still has the one notice with its values, plus the add row.
        race = AppHost.recreate(race);
        notices = list(race, R.id.raceNotificationListView);
        assertEquals(2, notices.getCount());
        assertTrue(AppHost.visibleTexts(race).containsAll(Arrays.asList("5.0km", "01:30", "10 min before")));

        // Nine taps bring the count to ten; the tenth tap shows the limit message and adds
        // nothing.
        for (int i = 0; i < 10; i++) {
            AppHost.tapRow(notices, notices.getCount() - 1);
        }
        assertEquals(app.getString(R.string.text_race_notice_limit), AppHost.dialogMessage());
        assertEquals(10, AudioDataManager.getCheckpoints(app).size());
    }

    @Test
    public void agreementIsReadAgainWithoutButtonsAndBackReturns() {
        Activity main = openSettings();
        AppHost.tapRow(list(main, R.id.settingsListView), AGREEMENT);
        Activity agreement = AppHost.follow(main);
        assertNotNull(AppHost.fragment(agreement, UsageAgreementFragment.class));
        // The agreement text shows without its button area, and leaving with back does not mark
        // the agreement outdated.
        assertTrue(AppHost.visibleTexts(agreement).contains(app.getString(R.string.eula_message).trim()));
        assertEquals(View.GONE, agreement.findViewById(R.id.layout_button_area).getVisibility());
        agreement.onBackPressed();
        AppHost.idle(0);
        assertTrue(agreement.isFinishing());
        assertFalse(AppPreferences.isUsageAgreementOutdated(app));
    }

    @Test
    public void helpRowOpensTheHelpAddressAndTypeSevenShowsTheHelpPage() {
        Activity main = openSettings();
        AppHost.tapRow(list(main, R.id.settingsListView), HELP);
        // The help row starts a VIEW intent whose data is the url_help string.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(app.getString(R.string.url_help)), browser.getData());

        // Type 7 opens the help fragment, whose WebView loads a fixed manual page.
        Activity help = AppHost.launch(SettingsActivity.class, SettingsActivity.createIntent(app, 7));
        assertNotNull(AppHost.fragment(help, HelpFragment.class));
        assertEquals("http://www.manual.example/", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void settingsRecreatedAfterOrDuringAnUpdateEndsOrResumesItsProgressOnce() throws Exception {
        Activity main = openSettings();
        File one = AudioDevice.addTrack(dir.getRoot(), "One", "A", "X", 100, 10);
        AudioDevice.addTrack(dir.getRoot(), "Two", "A", "X", 120, 10);
        // Tag of the progress dialog fragment; whether it is present shows if the recreated screen
        // resumed the progress.
        String progressTag = "SettingsFragment@ProgressDialog";

        // After: the update is held back, so it reads as finished when the screen is recreated.
        AudioDataManager manager = AppApplication.getService().getMediaManager();
        // The toast count is taken inside the lock, after the tap. Recreating the screen must then
        // show exactly one toast at once and no progress fragment.
        int toasts;
        synchronized (manager) {
            AppHost.tapRow(list(main, R.id.settingsListView), UPDATE);
            toasts = ShadowToast.shownToastCount();
            main = AppHost.recreate(main);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertNull(((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(progressTag));
        }
        // Once the lock is released, the held update ends with one more toast.
        assertTrue(AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts + 1, 30000));

        // During: the update waits while it deletes the row of a vanished file from music_bpm.
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?",
                new String[] { one.getPath() });
        // writing is counted down when the update first changes music_bpm; release lets the
        // observer return.
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // onChange waits up to 30 s for release, keeping the update that notified it in place
        // while the screen is recreated.
        ContentObserver hold = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                writing.countDown();
                try {
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        app.getContentResolver().registerContentObserver(AppContract.MusicBpm.CONTENT_URI, true, hold);
        AppHost.tapRow(list(main, R.id.settingsListView), UPDATE);
        // Counted after the tap, so the one extra request must come from the recreation.
        int requests = syncRequests();
        // The screen is recreated only once the update is in the middle of its write.
        assertTrue(writing.await(30, TimeUnit.SECONDS));
        main = AppHost.recreate(main);
        assertEquals("the update is asked for once more, not twice", requests + 1, syncRequests());
        android.support.v4.app.FragmentManager fragments = ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager();
        assertNotNull(fragments.findFragmentByTag(progressTag));
        // Release comes first, then the observer is removed; the resumed progress must close
        // within 30 s.
        release.countDown();
        app.getContentResolver().unregisterContentObserver(hold);
        assertTrue(AppHost.waitFor(() -> fragments.findFragmentByTag(progressTag) == null, 30000));
    }
}
