/*
 * Checks CheckpointNotice.findNearest. Given the notices, the elapsed time in ms and the distance
 * covered, it returns at most one due notice, the one whose checkpoint is nearest that distance. A
 * returned notice is not returned again until resetNotified clears the marks.
 */
package com.renvetro.btsport.model;

import com.renvetro.btsport.RunHost;
import com.renvetro.btsport.data.DistanceUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CheckpointNoticeTest {
    /**
     * Wraps a distance in kilometres in a DistanceUnit for findNearest.
     */
    private static DistanceUnit at(double km) {
        DistanceUnit d = new DistanceUnit();
        d.setKilometers(km);
        return d;
    }

    @Test
    public void findNearestPicksTheDueNoticeNearestTheDistanceOnce() {
        // The arguments are checkpoint km, checkpoint time and notice time in ms. A notice is due
        // from checkpoint time minus notice time: 300000 - 60000 = 240000 ms.
        CheckpointNotice km1 = RunHost.checkpoint(1, 300000, 60000);     // due from 4 min
        CheckpointNotice km2 = RunHost.checkpoint(2, 600000, 60000);     // due from 9 min
        CheckpointNotice early = RunHost.checkpoint(3, 100000, 200000);  // notice before the start: never
        CheckpointNotice km3 = RunHost.checkpoint(3, 600000, 0);         // due from 10 min
        List<CheckpointNotice> all = Arrays.asList(km1, km2, early, km3);

        // At 200000 ms no notice has reached its due time.
        assertNull(CheckpointNotice.findNearest(all, 200000, at(0.5)));
        assertSame(km1, CheckpointNotice.findNearest(all, 240000, at(0.9)));
        assertNull("notified once", CheckpointNotice.findNearest(all, 250000, at(0.9)));
        // At 2.5 km, km2 and km3 are both 0.5 km away and both due at 700000 ms.
        assertSame("a tie goes to the farther checkpoint", km3, CheckpointNotice.findNearest(all, 700000, at(2.5)));
        assertNull("every due notice was marked", CheckpointNotice.findNearest(all, 800000, at(2.5)));

        CheckpointNotice.resetNotified(all);
        // After the reset, km2 at 0.2 km away beats km3 (0.8 km) and km1 (1.2 km).
        assertSame(km2, CheckpointNotice.findNearest(all, 800000, at(2.2)));
    }
}
