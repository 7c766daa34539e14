/*
 * Checks three rules the settings rest on: which stored tracks count toward analysis, how
 * checkpoint distances are stored and shown, and when the usage agreement must be asked again.
 * Each test writes state through the content resolver, AppSettings or AppPreferences, then reads
 * it back through AudioDataManager, AppPreferences or a launched screen. The distance unit is a
 * global setting, so the checkpoint test sets it to 1, then returns it to 0 before its last
 * checks.
 */
package com.renvetro.btsport.bpmanalyzer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.activity.SettingsActivity;
import com.renvetro.btsport.data.TimeFormatter;
import com.renvetro.btsport.model.AppSettings;
import com.renvetro.btsport.model.CheckpointNotice;
import com.renvetro.btsport.model.database.AppContract;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.manager.AudioDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the settings jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private Context app;

    /**
     * Runs before every test, so each test gets the host application context and all helpers share
     * it.
     */
    @Before
    public void app() {
        app = AppHost.app();
    }

    /**
     * Builds one music row and inserts it through the content resolver; a bpmUser of 0 means the
     * row gets no user BPM at all, so setBpmUser is skipped.
     */
    private void track(String path, boolean included, int bpmAuto, boolean broken, int bpmUser) {
        TrackRow row = new TrackRow();
        row.filePath = path;
        row.setIncludedSilently(included);
        row.setBpmAuto(bpmAuto);
        row.setBrokenFile(broken);
        if (bpmUser != 0) {
            row.setBpmUser(bpmUser);
        }
        app.getContentResolver().insert(AppContract.MusicBpm.CONTENT_URI, row.toContentValues());
    }

    @Test
    public void includedTracksAreTheAnalyserTotalAndAnalysedOrBrokenOnesCountAsDone() {
        // Six rows: four included and two excluded, and among the included ones exactly one has an
        // auto BPM and one is broken.
        track("/music/analysed", true, 120, false, 0);
        track("/music/broken", true, 0, true, 0);
        track("/music/new", true, 0, false, 0);
        track("/music/user-bpm-only", true, 0, false, 130);
        track("/music/excluded-analysed", false, 140, false, 0);
        track("/music/excluded", false, 0, false, 0);

        // Only the four included rows are counted; of those, the analysed row (auto BPM 120) and
        // the broken row make the 2 done, while the excluded row with auto BPM 140 counts in
        // neither total.
        assertEquals(4, AudioDataManager.countIncludedTracks(app));
        assertEquals(2, AudioDataManager.countAutoBpmTracks(app));
        // getAllTracks returns only the four included rows, and every one of them reports
        // isAnalyzable.
        List<TrackRow> all = AudioDataManager.getAllTracks(app);
        assertEquals(4, all.size());
        List<String> toAnalyse = new ArrayList<>();
        for (TrackRow row : all) {
            assertTrue(row.isAnalyzable());
            // A row still waits for analysis when it has neither an auto BPM nor the broken flag;
            // a user BPM of 130 does not count, so "/music/user-bpm-only" stays in the list.
            if (!row.hasBpmAuto() && !row.isBroken()) {
                toAnalyse.add(row.filePath);
            }
        }
        // A null comparator sorts the paths in natural String order, so the check does not depend
        // on the query's row order.
        toAnalyse.sort(null);
        assertEquals(java.util.Arrays.asList("/music/new", "/music/user-bpm-only"), toAnalyse);

        // Excluding a track takes it out of both counts.
        ContentValues values = new ContentValues();
        values.put("is_exclude", true);
        // The single path picks the row that receives "is_exclude".
        AudioDataManager.updateTracks(app, values, null, null, java.util.Collections.singletonList("/music/analysed"));
        // Excluding the analysed row drops included from 4 to 3 and done from 2 to 1.
        assertEquals(3, AudioDataManager.countIncludedTracks(app));
        assertEquals(1, AudioDataManager.countAutoBpmTracks(app));
        // getTracksMap still returns the excluded row under its path, and that row now reports it
        // is not analysable.
        assertFalse(AudioDataManager.getTracksMap(app).get("/music/analysed").isAnalyzable());
    }

    @Test
    public void checkpointsAreStoredInKilometresAndShownInTheChosenUnit() {
        // With unit 1 a distance of 5 is taken as miles and kept as 5 × 1.609344 = 8.04672 km,
        // which is also what goes into "checkpoint_distance".
        AppSettings.setDistanceUnit(1, app);
        CheckpointNotice notice = new CheckpointNotice();
        notice.getCheckpoint().setDistance(5);
        assertEquals(8.04672, notice.getCheckpoint().getKilometers(), 1e-9);
        assertEquals(8.04672, notice.toContentValues().getAsDouble("checkpoint_distance"), 1e-9);
        // The checkpoint is set at 90 minutes, with its notice 5 minutes before it.
        notice.setCheckpointTime(TimeUnit.MINUTES.toMillis(90));
        notice.setNoticeTime(TimeUnit.MINUTES.toMillis(5));
        AudioDataManager.insertCheckpoint(app, notice);

        CheckpointNotice read = AudioDataManager.getCheckpoints(app).get(0);
        // Read back, getDistance converts the stored 8.04672 km to 5.0 again in the chosen miles.
        assertEquals(5.0, read.getCheckpoint().getDistance(), 1e-9);
        assertEquals("5.0mi", read.getCheckpoint().formatDistance(1, true));
        assertEquals("01:30", TimeFormatter.formatHoursMinutes(read.getCheckpointTime()));
        // A 5-minute notice before a 90-minute checkpoint is not yet due.
        assertFalse(read.isNoticeDue());
        // With unit 0 the same stored value is shown in km: 8.04672 is formatted with one decimal
        // as "8.0km".
        AppSettings.setDistanceUnit(0, app);
        assertEquals("8.0km", read.getCheckpoint().formatDistance(1, true));
        assertEquals(8.04672, read.getCheckpoint().getDistance(), 1e-9);

        // A notice due more minutes before than the checkpoint's time itself is past due.
        read.setNoticeTime(TimeUnit.MINUTES.toMillis(91));
        assertTrue(read.isNoticeDue());
    }

    @Test
    public void agreementIsAskedOnlyWhileTheStoredRevisionIsOlder() {
        // The current agreement revision comes from resources; a fresh install stores an older
        // one, so it is reported as outdated.
        int revision = app.getResources().getInteger(R.integer.usage_agreement_revision);
        assertTrue(AppPreferences.isUsageAgreementOutdated(app));
        // While the agreement is outdated, the settings screen opened with argument 8 shows its
        // button area.
        Activity asked = AppHost.launch(SettingsActivity.class, SettingsActivity.createIntent(app, 8));
        assertEquals(View.VISIBLE, asked.findViewById(R.id.layout_button_area).getVisibility());

        // Only a stored revision below the resource value counts as outdated; an equal or newer
        // revision does not.
        AppPreferences.setUsageAgreement(app, revision);
        assertFalse(AppPreferences.isUsageAgreementOutdated(app));
        AppPreferences.setUsageAgreement(app, revision + 1);
        assertFalse(AppPreferences.isUsageAgreementOutdated(app));
        AppPreferences.setUsageAgreement(app, revision - 1);
        assertTrue(AppPreferences.isUsageAgreementOutdated(app));
    }
}
