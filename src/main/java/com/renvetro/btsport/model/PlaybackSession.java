package com.renvetro.btsport.model;

import android.content.ContentValues;

import com.renvetro.btsport.data.DistanceUnit;
import com.renvetro.btsport.model.graph.GraphPoint;
import com.renvetro.btsport.model.graph.RangeEntry;
import com.renvetro.btsport.model.library.RunHistoryRow;

import java.util.ArrayList;
import java.util.List;

/**
 * A copy of an {@link ExerciseSession} used for playback.
 *
 * Holds a {@link RunHistoryRow} with information about the active session.
 */
public class PlaybackSession extends ExerciseSession {

    /**
     * {@link RunHistoryRow} with information about the copied {@link ExerciseSession}.
     */
    private RunHistoryRow runHistoryRow;

    /**
     * Instantiate an {@link PlaybackSession}.
     * @param session {@link ExerciseSession} to copy
     * @param totalTime Total time of the workout, in ms
     * @param measurement Mileage measurement
     * @param pace Pace of the workout
     */
    public PlaybackSession(ExerciseSession session, long totalTime, DistanceUnit measurement, double pace) {

        // With a null session every field keeps its default and runHistoryRow stays null, so
        // toRecordValues, getMeasurement, getTotalTime and getPace throw
        // NullPointerException.
        if (session == null) return;

        // lastUseTime is not copied; toContentValuesAt and toUpdateValues set it.
        this.mode = session.mode;
        this.sessionId = session.sessionId;
        this.bpmMax = session.bpmMax;
        this.bpmMin = session.bpmMin;
        this.raceNotification = session.raceNotification;
        this.bpmBase = session.bpmBase;
        this.pitchControl = session.pitchControl;

        Distance distance = session.getDistance();

        if (distance.isDecimal()) {
            // The float widens to double, so the decimal overload runs and the value goes through
            // DistanceUnit's getDistance and setDistance rather than kilometers.
            this.setDistance(distance.getFloatValue());
        } else {
            this.setDistance(distance.getInteger());
        }

        // The lists are new, but their elements are the same objects as in the source session.
        this.setBpmPoints(session.getBpmPoints());
        this.setFavoritePoints(session.getFavoritePoints());
        this.setPlaylistPoints(session.getPlaylistPoints());

        runHistoryRow = new RunHistoryRow();
        runHistoryRow.playlistId = this.sessionId;
        runHistoryRow.totalTime = totalTime;
        runHistoryRow.distance = measurement;
        // pace keeps the pace passed in, which getPace returns; the inherited
        // pitchControl field and this row's pitchControl keep the session's value.
        runHistoryRow.pace = pace;
        runHistoryRow.pitchControl = session.pitchControl;
    }

    /**
     * Set the given time as the last use time before returning the {@link ContentValues}.
     */
    public ContentValues toContentValuesAt(long time) {
        // Updates the stored field as well, so later calls see this time.
        lastUseTime= time;

        return toContentValues();
    }

    /**
     * Construct a {@link ContentValues} containing only the last use time and the pitch control.
     * @param time Timestamp of the update.
     */
    public ContentValues toUpdateValues(long time) {
        lastUseTime = time;

        ContentValues values = new ContentValues();
        values.put("last_use_time", lastUseTime);
        values.put("pitch_control", pitchControl);

        return values;
    }

    /**
     * Construct a {@link ContentValues} describing the {@link RunHistoryRow} associated with the playlist being played.
     * @param time Save timestamp of the {@link RunHistoryRow}
     */
    public ContentValues toRecordValues(long time) {
        // sessionId is public and can change after construction, so the id is read again at save
        // time.
        runHistoryRow.playlistId = this.sessionId;
        runHistoryRow.saveTime = time;

        return runHistoryRow.toContentValues();
    }

    /**
     * Get a list of {@link ContentValues} with the playlist range entries.
     */
    public List<ContentValues> getPlaylistValues() {

        List<ContentValues> values = new ArrayList<>();

        List<RangeEntry> playlistPoints = getPlaylistPoints();
        for (RangeEntry e : playlistPoints) {
            // Renumbers the entries in place; indexOf returns the first equal entry, so equal
            // entries share one musicIndex.
            e.musicIndex = playlistPoints.indexOf(e);
            values.add(e.toContentValuesConverted(this.isRunDistance()));
        }

        return values;
    }

    /**
     * Get a list of {@link ContentValues} with the BPM points followed by the favorite points.
     */
    public List<ContentValues> getPointValues() {
        List<ContentValues> values = new ArrayList<>();

        List<GraphPoint> bpmPoints = getBpmPoints();
        List<GraphPoint> favoritePoints = getFavoritePoints();

        // BPM points come first and favorites after, in one list with nothing added to tell them
        // apart.
        for (GraphPoint point : bpmPoints) {
            values.add(point.toContentValuesConverted(this.isRunDistance()));
        }

        for (GraphPoint point : favoritePoints) {
            values.add(point.toContentValuesConverted(this.isRunDistance()));
        }

        return values;
    }

    /**
     * Get the measurement stored in the {@link RunHistoryRow}.
     */
    public DistanceUnit getMeasurement() {
        return runHistoryRow.distance;
    }

    /**
     * Get the total time of the workout.
     */
    public long getTotalTime() {
        return runHistoryRow.totalTime;
    }

    /**
     * Get the {@link RunHistoryRow}s pace, given on creation.
     */
    public double getPace() {
        return runHistoryRow.pace;
    }
}
