/*
 * Checks AudioDataManager's BPM search with a left-out map, as RunManager sends it: tracks at 117
 * to 123 and at 126, all marked played except T120 and T126. A receiver records the title each
 * answer carries, or null. The search is asked 16 times, each answer awaited before the next
 * request, and every answer must be T120 even though the rows come in random order.
 */
package com.renvetro.btsport.model.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AudioDevice;
import com.renvetro.btsport.model.library.TrackRow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** AudioDataManager's track search, as RunManager asks it: a BPM and the tracks to leave out. */
@RunWith(RobolectricTestRunner.class)
public class TrackSearchTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void aWindowHoldingLeftOutTracksStillGivesItsOtherTrack() throws Exception {
        AppHost.mediaLibrary();
        AppHost.grantStorageAndLocation();
        File[] files = AudioDevice.addAnalysedTracks(dir.getRoot(), 1, 117, 118, 119, 120, 121, 122, 123, 126);
        // Stopping the run manager keeps its receivers from sending searches or answers of their
        // own.
        AppHost.service().getRunManager().stop();   // only the search answers here
        HashMap<String, String> played = new HashMap<>();
        for (File file : files) {
            // The map, keyed and valued by path, holds every track except T120 and T126. T126 is 6
            // BPM off, so T120 is the right answer each time.
            if (!file.getName().equals("T120.wav") && !file.getName().equals("T126.wav")) {
                played.put(file.getPath(), file.getPath());
            }
        }
        final List<String> found = new ArrayList<>();
        AppHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TrackRow track = (TrackRow) intent.getSerializableExtra("DataManager.EXTRA_FIND_TRACK");
                found.add(track == null ? null : track.getTitle(context));
            }
        }, new IntentFilter("DataManager.ACTION_FIND_TRACK"));
        // the rows of a window come in random order: ask often enough to meet a left-out one first
        for (int i = 1; i <= 16; i++) {
            // Each request gets its own copy of the map, so no two requests share one.
            AppHost.app().sendBroadcast(AudioDataManager.createSearchTrackIntent(120, new HashMap<>(played)));
            final int asked = i;
            // Waiting for this request's answer before asserting keeps the answers matched one to
            // one with the requests.
            AppHost.waitFor("an answer", 0, () -> found.size() == asked);
            assertEquals("T120", found.get(i - 1));
        }
    }
}
