package com.renvetro.btsport.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.renvetro.btsport.model.graph.GraphPoint;
import com.renvetro.btsport.model.graph.RangeEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A workout session.
 * This includes a list of {@link GraphPoint}s and {@link RangeEntry}s
 * and other information about the workout preferences and stats.
 */
public class ExerciseSession implements Serializable, Cloneable {
    /**
     * Mode, raceNotification, bpmMax and bpmMin are not written by toContentValues or read by readFromCursor,
     * so they survive only in memory or through serialization.
     */
    public long sessionId;
    public int bpmMax;
    public int bpmMin;
    public int bpmBase;
    public long lastUseTime;
    public double pitchControl;
    public Mode mode = Mode.CREATE;

    public boolean raceNotification = false;

    /**
     * The total of the playlist.
     * Holds a decimal distance for run playlists, an integer value otherwise.
     */
    private Distance distance = new Distance();

    /**
     * List of {@link GraphPoint}s for BPM points.
     */
    private List<GraphPoint> bpmPoints = new ArrayList<>();

    /**
     * List of {@link GraphPoint}s for favorite points.
     */
    private List<GraphPoint> favoritePoints = new ArrayList<>();

    /**
     * List of {@link RangeEntry}s for the playlist.
     */
    private List<RangeEntry> playlistPoints = new ArrayList<>();

    public ExerciseSession() {
    }

    /**
     * Create a {@link ContentValues} containing information about the {@link ExerciseSession}.
     * @return {@link ContentValues}
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("last_use_time", lastUseTime);
        // This flag picks which type the "total" column holds, and readFromCursor reads it back to
        // choose getDouble or getLong for the same column.
        values.put("is_run_distance", distance.isDecimal());

        if (distance.isDecimal()) {
            // Stores kilometers, which readFromCursor passes back through setDecimal.
            values.put("total", distance.getDecimal());
        } else {
            values.put("total", distance.getInteger());
        }

        values.put("bpm_base", bpmBase);
        values.put("pitch_control", pitchControl);

        return values;
    }

    /**
     * Get the distance.
     */
    public Distance getDistance() {
        return distance;
    }

    /**
     * Set a decimal distance.
     * @param value decimal distance
     */
    public void setDistance(double value) {
        distance.setPrecise(value);
    }

    /**
     * Set an integer distance.
     * @param value integer distance
     */
    public void setDistance(long value) {
        distance.setInteger(value);
    }

    /**
     * Read information from a {@link Cursor} into the {@link ExerciseSession}.
     * @param cursor {@link Cursor}
     */
    public void readFromCursor(Cursor cursor) {
        // Every named column must be in the cursor's projection, since getColumnIndex returns -1
        // for a missing one.
        sessionId = cursor.getLong(cursor.getColumnIndex("_id"));
        lastUseTime = cursor.getLong(cursor.getColumnIndex("last_use_time"));

        // Any nonzero value counts as a run distance, matching the boolean put by toContentValues.
        boolean isRun = cursor.getInt(cursor.getColumnIndex("is_run_distance")) != 0;

        if (isRun) {
            double value = cursor.getDouble(cursor.getColumnIndex("total"));
            distance.setDecimal(value);
        } else {
            long value = cursor.getLong(cursor.getColumnIndex("total"));
            distance.setInteger(value);
        }


        bpmBase = cursor.getInt(cursor.getColumnIndex("bpm_base"));
        pitchControl = cursor.getDouble(cursor.getColumnIndex("pitch_control"));
    }

    /**
     * Set the BPM points list.
     */
    public void setBpmPoints(List<GraphPoint> bpmPoints) {
        // The elements are copied into the existing list, so later changes to the caller's list do
        // not reach this session.
        this.bpmPoints.clear();
        this.bpmPoints.addAll(bpmPoints);
    }

    /**
     * Set the favorite points list.
     */
    public void setFavoritePoints(List<GraphPoint> favoritePoints) {
        this.favoritePoints.clear();
        this.favoritePoints.addAll(favoritePoints);
    }

    /**
     * Set the playlist.
     */
    public void setPlaylistPoints(List<RangeEntry> playlist) {
        this.playlistPoints.clear();
        this.playlistPoints.addAll(playlist);
    }

    /**
     * Whether the {@link Distance} is a decimal (run) distance.
     */
    public boolean isRunDistance() {
        return distance.isDecimal();
    }

    /**
     * Deep clone the {@link ExerciseSession}.
     */
    @Override
    public Object clone() {
        ExerciseSession out;
        try {
            // Object.clone copies the scalar fields and mode; the distance and the three point
            // lists are replaced below with copies, so edits in either copy stay separate.
            out = (ExerciseSession) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached while this class implements Cloneable.
            e.printStackTrace();
            out = new ExerciseSession();
        }

        out.distance = distance.copy();

        List<GraphPoint> bpmPoints = new ArrayList<>();
        for (GraphPoint point : this.bpmPoints) {
            bpmPoints.add((GraphPoint) point.clone());
        }

        out.bpmPoints = bpmPoints;

        List<GraphPoint> favorites = new ArrayList<>();
        for (GraphPoint favorite : this.favoritePoints) {
            favorites.add((GraphPoint) favorite.clone());
        }

        out.favoritePoints = favorites;

        List<RangeEntry> playlist = new ArrayList<>();
        for (RangeEntry range : this.playlistPoints) {
            playlist.add((RangeEntry) range.clone());
        }

        out.playlistPoints = playlist;

        return out;
    }

    /**
     * Clears the points lists.
     */
    public void clearPoints() {
        // The playlist entries are kept.
        this.bpmPoints.clear();
        this.favoritePoints.clear();
    }

    /**
     * Get the BPM points list.
     */
    public List<GraphPoint> getBpmPoints() {
        // Returns the live list; changes made through it change the session.
        return bpmPoints;
    }

    /**
     * Get the favorite points list.
     */
    public List<GraphPoint> getFavoritePoints() {
        return favoritePoints;
    }

    /**
     * Get the playlist.
     */
    public List<RangeEntry> getPlaylistPoints() {
        return playlistPoints;
    }

    /**
     * Session modes.
     */
    public enum Mode {
        CREATE, PLAYBACK
    }
}
