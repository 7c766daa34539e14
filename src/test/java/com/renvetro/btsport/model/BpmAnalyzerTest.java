package com.renvetro.btsport.model;

import android.database.Cursor;
import android.provider.MediaStore;

import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AudioDevice;
import com.renvetro.btsport.model.library.TrackRow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BpmAnalyzerTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private TrackRow track(File file) {
        Cursor c = AppHost.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "_data = ?", new String[] { file.getPath() }, null);
        c.moveToFirst();
        TrackRow row = new TrackRow();
        row.readMediaCursor(c);
        c.close();
        return row;
    }

    @Test
    public void analysesClickTracksThroughTheDecoder() throws Exception {
        AppHost.mediaLibrary();
        AudioDevice.install();
        AppHost.idle(0);
        File slow = AudioDevice.addTrack(dir.getRoot(), "Slow", "A", "X", 100, 30);
        File fast = AudioDevice.addTrack(dir.getRoot(), "Fast", "A", "X", 150, 30);
        File quiet = AudioDevice.addTrack(dir.getRoot(), "Quiet", "A", "X", 0, 30);
        BpmAnalyzer analyzer = BpmAnalyzer.getInstance();
        assertEquals(100, analyzer.analyzeBpm(AppHost.app(), track(slow)), 3);
        assertEquals(150, analyzer.analyzeBpm(AppHost.app(), track(fast)), 3);
        assertEquals(-1, analyzer.analyzeBpm(AppHost.app(), track(quiet)));
    }
}
