/*
 * Checks DistanceUnit conversions under the global unit setting, TimeFormatter's splitting of
 * milliseconds into padded fields, and StopWatch tick timing. AppHost.idle advances time, so ticks
 * arrive at fixed steps of time. The ticks list is written by the watch listener and read by
 * lastTick, and both lock on the test instance.
 */
package com.renvetro.btsport.data;

import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.model.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UnitsAndTimeTest {

    @Test
    public void distanceUnitConvertsKilometersAndMilesByTheSetting() {
        // 10 mi × 1.609344 = 16.09344 km, and setting that many kilometres gives back 10.0 mi.
        DistanceUnit d = new DistanceUnit();
        d.setMiles(10);
        assertEquals(16.09344, d.getKilometers(), 1e-9);
        d.setKilometers(16.09344);
        assertEquals(10.0, d.getMiles(), 1e-9);

        // The unit is still km at this point, so setDistance(5) stores 5 km and is formatted with
        // two decimals.
        d.setDistance(5);
        assertEquals(5, d.getKilometers(), 1e-9);
        assertEquals("5.00km", d.formatDistance(2, true));

        // After switching to miles the stored 5 km reads as 5 / 1.609344 ≈ 3.107 mi.
        AppSettings.setDistanceUnit(1, AppHost.app());
        assertEquals("mi", DistanceUnit.getUnitSymbol());
        assertEquals("the stored value stays in km", 3.1, d.getDistance(), 0.01);
        d.setDistance(5);
        assertEquals(8.04672, d.getKilometers(), 1e-9);
        assertEquals(5, d.getDistance(), 1e-9);
        // Passing false leaves the unit symbol off.
        assertEquals("5.0", d.formatDistance(1, false));
    }

    @Test
    public void timeFormatterSplitsHoursMinutesSeconds() {
        long t = 3725000; // 1 h 2 min 5 s
        assertEquals("01", TimeFormatter.formatHours(t));
        assertEquals("02", TimeFormatter.formatMinutes(t));
        assertEquals("05", TimeFormatter.formatSeconds(t));
        assertEquals("01:02", TimeFormatter.formatHoursMinutes(t));
        assertEquals("02:05", TimeFormatter.formatMinutesSeconds(t));
        assertEquals("01:02:05", TimeFormatter.formatHoursMinutesSeconds(t));
        // 360059999 ms is 100 h and 59999 ms, so hours do not wrap at 24 and the leftover 999 ms
        // are dropped.
        assertEquals("100:00:59", TimeFormatter.formatHoursMinutesSeconds(360059999));
        assertEquals("00:00", TimeFormatter.formatMinutesSeconds(999));
        // GregorianCalendar months start at 0, so 5 is June; 23:59 still falls on the 15th.
        assertEquals("2020/06/15", TimeFormatter.formatDate(new GregorianCalendar(2020, 5, 15, 23, 59).getTimeInMillis()));
        assertEquals("a,b", TimeFormatter.joinWithSeparator("a", "b", ","));
        // A null or empty first part yields the second part alone, with no separator.
        assertEquals("b", TimeFormatter.joinWithSeparator(null, "b", ","));
        assertEquals("b", TimeFormatter.joinWithSeparator("", "b", ","));
    }

    private final List<Long> ticks = new ArrayList<>();

    /**
     * Returns -1 when no tick has arrived yet.
     */
    private synchronized long lastTick() {
        return ticks.isEmpty() ? -1 : ticks.get(ticks.size() - 1);
    }

    @Test
    public void stopWatchTicksEveryHalfSecondAndAccumulatesOverStops() throws Exception {
        StopWatch watch = new StopWatch();
        watch.setListener((timer, ms) -> {
            synchronized (UnitsAndTimeTest.this) {
                ticks.add(ms);
            }
        });
        // start reports a tick of 0 at once, before any time passes.
        watch.start();
        assertEquals(0, lastTick());
        AppHost.idle(500);
        assertEquals(500, lastTick());
        AppHost.idle(500);
        assertEquals(1000, lastTick());
        watch.stop();
        // Ticks are counted after the stop, so the slice below holds only what the idle time and
        // the restart produce.
        int count = ticks.size();
        AppHost.idle(2000);
        // The 2000 ms spent stopped add nothing; the restart resumes from the 1000 ms accumulated
        // before the stop.
        watch.start();
        assertEquals("no ticks while stopped, then the accumulated time", Arrays.asList(1000L, 1000L),
                ticks.subList(count, ticks.size()));
        AppHost.idle(500);
        // 1000 accumulated plus 500 after the restart gives 1500.
        assertEquals(1500, lastTick());
        watch.stop();
        // Resetting while stopped makes the next start tick from 0 again.
        watch.resetAccumulated();
        watch.start();
        assertEquals(0, lastTick());
        watch.stop();
    }
}
