/*
 * Checks BpmAnalyzer.analyzeBpm on four generated tracks decoded through the shadow decoder.
 * Tracks made with 100 and 150 as the BPM argument must come back within 3 of those values. A
 * track made with 0 must give -1. A 120 track whose bitrate metadata is set to null must still be
 * analysed.
 */
package com.renvetro.btsport.model;

import android.media.MediaMetadataRetriever;

import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AudioDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BpmAnalyzerTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();


    @Test
    public void analysesClickTracksThroughTheDecoder() throws Exception {
        AppHost.mediaLibrary();
        AudioDevice.install();
        // Lets pending startup work run before the tracks are added.
        AppHost.idle(0);
        File slow = AudioDevice.addTrack(dir.getRoot(), "Slow", "A", "X", 100, 30);
        File fast = AudioDevice.addTrack(dir.getRoot(), "Fast", "A", "X", 150, 30);
        File quiet = AudioDevice.addTrack(dir.getRoot(), "Quiet", "A", "X", 0, 30);
        File unrated = AudioDevice.addTrack(dir.getRoot(), "Unrated", "A", "X", 120, 30);
        // Overrides only this file's bitrate entry with null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(unrated.getPath()), MediaMetadataRetriever.METADATA_KEY_BITRATE, null);
        BpmAnalyzer analyzer = BpmAnalyzer.getInstance();
        // The third argument is the tolerance: any result from 97 to 103 passes.
        assertEquals(100, analyzer.analyzeBpm(AppHost.app(), AudioDevice.mediaRow(slow)), 3);
        assertEquals(150, analyzer.analyzeBpm(AppHost.app(), AudioDevice.mediaRow(fast)), 3);
        assertEquals(-1, analyzer.analyzeBpm(AppHost.app(), AudioDevice.mediaRow(quiet)));
        assertEquals("without bitrate metadata", 120, analyzer.analyzeBpm(AppHost.app(), AudioDevice.mediaRow(unrated)), 3);
    }
}
