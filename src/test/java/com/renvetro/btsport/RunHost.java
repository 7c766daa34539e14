/*
 * Gives the run tests the service's run engine and their shared inputs: plan() builds a session
 * with a rising BPM curve, curve() reads back the points the engine is running, and checkpoint()
 * builds notices.
 */
package com.renvetro.btsport;

import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.graph.GraphPoint;
import com.renvetro.btsport.model.manager.RunManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The run engine of the app's service, and the plan the run tests share. */
public final class RunHost {
    private RunHost() {}

    public static RunManager manager() {
        // Looked up on every call, so it always returns the engine of the service currently held
        // by AppApplication.
        return AppApplication.getService().getRunManager();
    }

    /** A 1 km plan rising from 100 to 140 BPM at 0.5 km. */
    public static ExerciseSession plan() {
        ExerciseSession plan = new ExerciseSession();
        plan.setDistance(1.0);
        // Base 100 and bounds 50 to 200 keep the curve's 100 to 140 points well inside the allowed
        // range.
        plan.bpmBase = 100;
        plan.bpmMin = 50;
        plan.bpmMax = 200;
        // Points are (km, BPM) pairs, and the last one repeats 140, so the curve stays flat over
        // the second half kilometre.
        plan.setBpmPoints(Arrays.asList(new GraphPoint(0f, 100), new GraphPoint(0.5f, 140), new GraphPoint(1.0f, 140)));
        return plan;
    }

    /** The BPMs of the running curve's points. */
    public static List<Integer> curve() {
        List<Integer> bpms = new ArrayList<>();
        // Reads the engine's run data rather than plan(), so it shows what the engine made of the
        // plan it was given.
        for (GraphPoint point : manager().getRunData().getBpmPoints()) {
            bpms.add(point.bpm);
        }
        return bpms;
    }

    /** A checkpoint at {@code km} due at {@code checkpointMs}, noticed {@code beforeMs} ahead. */
    public static com.renvetro.btsport.model.CheckpointNotice checkpoint(double km, long checkpointMs, long beforeMs) {
        com.renvetro.btsport.model.CheckpointNotice notice = new com.renvetro.btsport.model.CheckpointNotice();
        notice.getCheckpoint().setKilometers(km);
        notice.setCheckpointTime(checkpointMs);
        notice.setNoticeTime(beforeMs);
        return notice;
    }
}
