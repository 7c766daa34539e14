/*
 * Tests LocationTracker's filtering of fixes, its distance summing, its shutdown while still
 * connecting, and its check of the location setting, as well as the emulated source's log
 * playback. Fixes go straight into onLocationChanged. A listener appends each verdict and each
 * distance to lists that the assertions read in order. Fixes count only between startRecording and
 * stop, and each new recording starts its distance from zero. The emulated source replays lines
 * from a log file under external storage, either at the log's own times or at a set speed.
 */
package com.renvetro.btsport.model.location;

import android.location.Location;
import android.os.Environment;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.model.location.emulation.EmulatedLocationSource;
import com.renvetro.btsport.model.location.emulation.LocationSourceApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    /**
     * JUnit makes a new instance for each test, so both lists start empty every time.
     */
    private final List<Integer> verdicts = new ArrayList<>();
    private final List<Double> distances = new ArrayList<>();

    /**
     * Builds a tracker whose listener records each verdict in verdicts and each reported distance
     * in distances.
     */
    private LocationTracker tracker() {
        LocationTracker tracker = new LocationTracker(AppHost.app());
        tracker.setListener(new LocationTracker.Listener() {
            @Override
            public void onLocationAccepted(LocationTracker t, Location location, int accepted) {
                verdicts.add(accepted);
            }

            @Override
            public void onDistanceChanged(LocationTracker t, double meters) {
                distances.add(meters);
            }
        });
        return tracker;
    }

    /** A fused-provider fix on the equator, {@code metersEast} east of 0/0, at {@code time} ms. */
    private static Location fix(double metersEast, float accuracy, long time) {
        Location l = new Location("fused");
        l.setLatitude(0);
        // A degree of longitude on the equator is about 111319.49 m, so 10 m east becomes about
        // 0.0000898°.
        l.setLongitude(metersEast / 111319.49);
        // An accuracy of 0 is left unset, so the fix reports no accuracy at all.
        if (accuracy > 0) {
            l.setAccuracy(accuracy);
        }
        l.setTime(time);
        return l;
    }

    private double last() {
        return distances.get(distances.size() - 1);
    }

    @Test
    public void countsAccurateNewerFarFixesAndSumsTheirDistances() {
        AppHost.grantStorageAndLocation();
        LocationTracker tracker = tracker();
        tracker.onLocationChanged(fix(0, 5, 1000));
        assertTrue("not recording: ignored", verdicts.isEmpty());

        tracker.startRecording();
        // Runs the queued work before any fixes arrive.
        AppHost.idle(0);
        tracker.onLocationChanged(fix(0, 8, 2000));      // first: counted, 0 m
        tracker.onLocationChanged(fix(50, 30, 3000));    // worse than 20 m
        tracker.onLocationChanged(fix(50, 0, 3500));     // no accuracy
        tracker.onLocationChanged(fix(5, 5, 4000));      // inside the last fix's 8 m
        tracker.onLocationChanged(fix(40, 5, 1500));     // older than the last counted fix
        tracker.onLocationChanged(fix(10, 5, 5000));     // 10 m: counted
        tracker.onLocationChanged(fix(110, 20, 6000));   // 100 m more, accuracy at the limit
        // The verdicts, per the inline notes, are: 1 counted, 2 for the 30 m accuracy, 2 for no
        // accuracy, 3 for being within 8 m of the last fix, 3 for being older, then 1 and 1 for
        // the two counted moves.
        assertEquals(java.util.Arrays.asList(1, 2, 2, 3, 3, 1, 1), verdicts);
        // Only counted fixes report a distance, so the three reports are 0, 10 and 110 m.
        assertEquals(3, distances.size());
        assertEquals(0, distances.get(0), 1e-9);
        assertEquals(10, distances.get(1), 0.05);
        // The tolerance covers the gap between the tracker's geodesic distance and the flat 110 m.
        assertEquals(110, last(), 0.3);

        tracker.stop();
        verdicts.clear();
        tracker.onLocationChanged(fix(200, 5, 7000));
        assertTrue("stopped: ignored", verdicts.isEmpty());
        tracker.startRecording();
        // The first fix of the new recording counts as 0 m, so the total is 330 − 300 = 30 m
        // rather than a figure carried over from before.
        tracker.onLocationChanged(fix(300, 5, 8000));
        tracker.onLocationChanged(fix(330, 5, 9000));
        assertEquals("a new recording starts from zero", 30, last(), 0.1);
    }

    @Test
    public void stoppingWhileTheClientConnectsDisconnectsIt() throws Exception {
        AppHost.grantStorageAndLocation();
        LocationTracker tracker = tracker();
        tracker.start();
        // The client is private, so reflection reads it to see whether stop() ended the connection
        // attempt.
        java.lang.reflect.Field field = LocationTracker.class.getDeclaredField("apiClient");
        field.setAccessible(true);
        GoogleApiClient client = (GoogleApiClient) field.get(tracker);
        assertTrue(client.isConnecting());
        tracker.stop();
        assertFalse("it would ask for updates once connected", client.isConnecting());
    }

    private final List<Location> emulated = new ArrayList<>();
    /**
     * Collects every fix the emulated source sends.
     */
    private final LocationSourceApi.SourceListener emulatedListener = (source, location) -> emulated.add(location);

    @Test
    public void theEmulatedSourceKeepsALogsTimesAndTheSpeedSet() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "SN_log/location/2020-01-02-03-04-05.log");
        log.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(log)) {
            // Writes three lines, for s = 0, 3 and 6. Their time fields step by 3000 ms and their
            // longitude by 0.0003°.
            for (int s = 0; s <= 6; s += 3) {   // a fix at 0, 3 and 6 s
                writer.write("03:04:0" + s + ".000," + s * 1000 + ",0.0," + s * 0.0001 + ",5.0," + s * 1000 + "," + s * 1000 + "\n");
            }
        }
        EmulatedLocationSource source = new EmulatedLocationSource();
        source.setListener(emulatedListener);
        source.setLogName(log.getName());
        source.startPlayback();
        // After 2 s only the first line is due, which shows that playback follows the log's times
        // rather than sending every line at once.
        AppHost.idle(2000);
        assertEquals("only the fix at 0 s", 1, emulated.size());
        AppHost.idle(5000);
        assertEquals(3, emulated.size());
        source.release();

        emulated.clear();
        source.setListener(emulatedListener);
        // 36 km/h is 10 m/s, so playback now moves the position at that speed instead of following
        // the log's times.
        source.setSpeed(36);
        source.startPlayback();
        AppHost.idle(10000);
        // Converts the last fix's longitude back to metres: 10 m/s over 9.5 s gives 95 m, within 1
        // m.
        assertEquals("10 m/s east for 9.5 s", 95, emulated.get(emulated.size() - 1).getLongitude() * 111319.49, 1);
        source.release();
    }

    @Test
    public void locationIsEnabledByTheLocationMode() {
        // The result follows Settings.Secure.LOCATION_MODE: off gives false and high accuracy
        // gives true.
        Settings.Secure.putInt(AppHost.app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(LocationTracker.isLocationEnabled(AppHost.app()));
        Settings.Secure.putInt(AppHost.app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertTrue(LocationTracker.isLocationEnabled(AppHost.app()));
    }
}
