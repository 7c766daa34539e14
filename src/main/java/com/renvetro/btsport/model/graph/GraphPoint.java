/*
 * A pace-graph point that pairs a position along the session with a bpm. It can be marked as a
 * favorite that carries a track, or as a pace turning point. getX and getY place it on the canvas
 * through the Graph passed in, and isTouched hit-tests against that place. toContentValues writes
 * the same columns that readFromCursor reads, and the Converted variants also convert the value
 * column to kilometers for run distances.
 */
package com.renvetro.btsport.model.graph;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.data.DistanceUnit;
import com.renvetro.btsport.model.library.TrackRow;

import java.io.Serializable;

public class GraphPoint implements Serializable, Cloneable{
	public boolean favorite;
	public boolean turningPoint;
	public int bpm, index = 0;
	public float position;
	
	/**
	 * toContentValues reads this whenever favorite is true, so a favorite point needs a track
	 * before it is saved.
	 */
	public TrackRow track;
	// database only
	public long playlistId;
	public String trackId;
	
	public GraphPoint(float value, int bpm) {
		this.bpm = bpm;
		this.position = value;
	}
	
	public float getX(Graph graph) {
		return graph.distanceToX(position);
	}
	
	public float getY(Graph graph) {
		return graph.bpmToY(bpm);
	}
	
	/**
	 * A favorite point stores its track's bpm and file path; any other point stores its own bpm
	 * and an empty track_id.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// database
		String trackId = "";
		if(favorite) {
			values.put("bpm", track.getBpm());
			trackId = track.getFilePath();
		}else {
			values.put("bpm", bpm);
		}
		values.put("track_id", trackId);
		values.put("value", position);
		values.put("is_favorite", favorite);
		values.put("is_pace_turning_point", turningPoint);
		return values;
	}
	
	/**
	 * With isRunDistance false, the result equals toContentValues. With true, only the value
	 * column changes: it becomes the kilometers DistanceUnit gives for position.
	 */
	public ContentValues toContentValuesConverted(boolean isRunDistance) {
		ContentValues values = toContentValues();
		if(isRunDistance) {
			DistanceUnit tmp = new DistanceUnit();
			tmp.setDistance(position);
			values.put("value", tmp.getKilometers());
		}
		return values;
	}
	
	public void readFromCursor(Cursor cursor) {
		playlistId = cursor.getLong(cursor.getColumnIndex("playlist_id"));
		bpm = cursor.getInt(cursor.getColumnIndex("bpm"));
		position = cursor.getFloat(cursor.getColumnIndex("value"));
		favorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) != 0;
		trackId = cursor.getString(cursor.getColumnIndex("track_id"));
		turningPoint = cursor.getInt(cursor.getColumnIndex("is_pace_turning_point")) != 0;
	}
	
	public void readFromCursorConverted(Cursor cursor, boolean isRunDistance) {
		readFromCursor(cursor);
		if(isRunDistance) {
			DistanceUnit tmp = new DistanceUnit();
			tmp.setKilometers(position);
			// Reverses toContentValuesConverted: the stored kilometers are turned back into a
			// distance, then narrowed to float.
			this.position = (float) tmp.getDistance();
		}
	}

	public boolean isTouched(Context context, Graph graph, float x, float y) {
		float scaledPressPadding = context.getResources().getDimension(R.dimen.graph_circle_radius_touch);
		return isWithinRadius(context, graph, x, y, scaledPressPadding);
	}

	public boolean isWithinRadius(Context context, Graph graph, float x, float y, float radius) {
		float centerX = getX(graph);
		float centerY = getY(graph);
		// The hit area is a square with sides of 2 × radius, edges included. For a center at (100,
		// 50) and radius 10, the corner (110, 60) counts as inside.
		return (centerX - radius <= x && x <= centerX + radius && centerY - radius <= y && y <= centerY + radius);
	}

	@Override
	public Object clone() {
		Object clone = null;
		try {
			// Object.clone copies fields shallowly, so the clone shares this point's TrackRow. The
			// fallback keeps only position and bpm.
			clone = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			clone = new GraphPoint(this.position, this.bpm);
		}
		return clone;
	}
}
