/*
 * A GraphPoint that also carries a playlist slot: a music index and a start and end value on the
 * graph's position axis. Its y follows the linked track's bpm when a track is set. It writes and
 * reads database rows, with the converted variants moving valueStart and valueEnd between distance
 * units and kilometres when the session is distance based. getStartX and getEndX map the span to
 * screen x through the graph.
 */
package com.renvetro.btsport.model.graph;

import android.content.ContentValues;
import android.database.Cursor;

import com.renvetro.btsport.data.DistanceUnit;

import java.io.Serializable;

public class RangeEntry extends GraphPoint implements Serializable, Cloneable {
    public int musicIndex;
    public float valueStart;
    public float valueEnd;

    public RangeEntry(float position, int bpm) {
        super(position, bpm);
    }

    @Override
    public float getY(Graph graph) {
        // A linked track's bpm takes priority over the point's own bpm.
        if (track != null) {
            return graph.bpmToY(track.getBpm());
        }

        return super.getY(graph);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("playlist_id", playlistId);
        // Without a linked track, track_id is stored as an empty string.
        values.put("track_id", track != null ? track.getFilePath() : "");
        values.put("music_index", musicIndex);
        values.put("is_favorite", favorite);
        values.put("value_start", valueStart);
        values.put("value_end", valueEnd);
        return values;
    }

    @Override
    public ContentValues toContentValuesConverted(boolean isRunDistance) {
        // Only value_start and value_end differ from toContentValues; they are overwritten with
        // kilometre values.
        ContentValues cv = toContentValues();
        if (isRunDistance) {
            DistanceUnit distanceUnit = new DistanceUnit();

            distanceUnit.setDistance(valueStart);
            cv.put("value_start", distanceUnit.getKilometers());

            distanceUnit.setDistance(valueEnd);
            cv.put("value_end", distanceUnit.getKilometers());
        }
        return cv;
    }

    @Override
    public void readFromCursor(Cursor cursor) {
        playlistId = cursor.getLong(cursor.getColumnIndex("playlist_id"));
        // Only trackId is read; the track field is left as it was.
        trackId = cursor.getString(cursor.getColumnIndex("track_id"));
        musicIndex = cursor.getInt(cursor.getColumnIndex("music_index"));
        favorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) != 0;
        valueStart = cursor.getFloat(cursor.getColumnIndex("value_start"));
        valueEnd = cursor.getFloat(cursor.getColumnIndex("value_end"));
    }

    @Override
    public void readFromCursorConverted(Cursor cursor, boolean isRunDistance) {
        // Stored kilometre values are converted back into distance units.
        readFromCursor(cursor);
        if (isRunDistance) {
            DistanceUnit distanceUnit = new DistanceUnit();
            distanceUnit.setKilometers(valueStart);
            valueStart = (float) distanceUnit.getDistance();
            distanceUnit.setKilometers(valueEnd);
            valueEnd = (float) distanceUnit.getDistance();
        }
    }

    public float getStartX(Graph graph) {
        return graph.distanceToX(valueStart);
    }

    public void resetValues() {
        valueStart = 0;
        valueEnd = 0;
    }

    public float getEndX(Graph graph) {
        return graph.distanceToX(valueEnd);
    }

    @Override
    public Object clone() {
        // Returns GraphPoint's clone unchanged, so the entry fields are handled exactly as
        // GraphPoint.clone handles them.
        return super.clone();
    }
}
