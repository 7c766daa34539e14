/*
 * Draws a session's pace curve with a moving cursor and chooses the bpm segment for the current
 * position. In PLAYBACK mode, the constructor moves the session's playlist points into
 * playbackSegments and empties playlistPoints, which then collects segments through addSegment as
 * playback proceeds. getSegmentAt returns the playback segment at playbackIndex, which only
 * advances when a caller calls advancePlaybackIndex. With no playback segments, it uses the
 * favorite at staticIndex, then interpolation along bpmPoints, then fallbacks. draw overlays the
 * recorded segments in red and joins the last one to the cursor.
 */
package com.renvetro.btsport.model.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.renvetro.btsport.model.ExerciseSession;

import java.util.ArrayList;
import java.util.List;

public class PlaybackPaceGraph extends Graph{

	/**
	 * Stays null when bpmPoints is empty at construction. The cursor setters and getters
	 * dereference it without a check, while shiftAfterCursor, drawBackgroundBand and getSegmentAt
	 * test for null.
	 */
	private GraphPoint cursor;
	private boolean cursorVisible;
	
	/**
	 * Empty unless the session was in PLAYBACK mode. getSegmentAt uses its emptiness to choose
	 * between playback and static lookup, so clearPlaybackSegments switches to the static path.
	 */
	private final List<RangeEntry> playbackSegments;
	
	// the current segment at cursor position in playback session
	private int playbackIndex;
	// the current favorite point index at cursor position in static session
	private int staticIndex;
	
	public PlaybackPaceGraph(ExerciseSession session) {
		super(session);
		cursorVisible = true;
		playbackSegments = new ArrayList<RangeEntry>();
		
		if(!bpmPoints.isEmpty()) {
			cursor = new GraphPoint(0, bpmPoints.get(0).bpm);
		}
		
		if(session.mode == ExerciseSession.Mode.PLAYBACK) {
			playbackIndex = 0;
			playbackSegments.addAll(session.getPlaylistPoints());
			playlistPoints.clear(); 
		}
	}
	
	/**
	 * musicIndex is the list position: the third segment added gets 2. After removeLastSegment,
	 * the next segment added reuses the freed index.
	 */
	public void addSegment(RangeEntry rangeEntry) {
		rangeEntry.musicIndex = playlistPoints.size();
		playlistPoints.add(rangeEntry);
	}
	
	public void clearPlaybackSegments() {
		playbackSegments.clear();
	}
	
	public boolean hasMorePlaybackSegments() {
		return !playbackSegments.isEmpty() && playbackIndex < playbackSegments.size();
	}
	
	public RangeEntry getLastSegment() {
		if(playlistPoints.isEmpty()) {
			return null;
		}else {
			return playlistPoints.get(playlistPoints.size()-1);
		}
	}
	
	public void removeLastSegment() {
		if(!playlistPoints.isEmpty()) {
			playlistPoints.remove(playlistPoints.size()-1);
		}
	}

	/**
	 * The loop stops at the first favorite past the cursor, so only the leading run is counted.
	 * With favorites at 0, 500 and 1200 and the cursor at 600, staticIndex becomes 2, so
	 * getSegmentAt next checks the favorite at 1200.
	 */
	public void syncStaticIndex() {
		// count the favorite points at or before the cursor position
		float currentPos = getCursorPosition();
		staticIndex = 0;
		for(GraphPoint point: favoritePoints) {
			if(point.position <= currentPos) {
				staticIndex++;
			}else {
				break;
			}
		}
	}
	
	public void advancePlaybackIndex() {
		playbackIndex++;
	}
	
	public void advanceStaticIndex() {
		staticIndex++;
	}
	
	public void setCursorPosition(float position) {
		cursor.position = position;
	}

	public void setCursorBpm(int bpm) {
		cursor.bpm = bpm;
	}
	
	public int getCursorBpm() {
		return cursor.bpm;
	}
	
	public float getCursorPosition() {
		return cursor.position;
	}

	/**
	 * Adds difference to every point after the cursor, and also to the point just before the first
	 * of them, so the curve piece under the cursor moves too. With points at 0, 100 and 200, all
	 * at 120 bpm, a cursor at 150 and difference 5, the points at 100 and 200 become 125 and the
	 * point at 0 stays 120. If no point lies past the cursor, nothing changes.
	 */
	public void shiftAfterCursor(int difference) {
		synchronized (this) {
			if(cursor != null) {
				float cursorPos = cursor.position;
				boolean shifting = false;
				for(GraphPoint point: bpmPoints) {
					if(point.position > cursorPos && !shifting) {
						shifting = true;
						int index = bpmPoints.indexOf(point);
						if(index != 0) {
							bpmPoints.get(index-1).bpm += difference;
						}
					}
					
					if(shifting) {
						point.bpm += difference;
					}
				}
			}
		}
	}

	/**
	 * Drawing order: base graph, pitch label, clip, gray curve, circles for points that are not
	 * turning points, blue stars at each favorite track's bpm, then the red band. Unlike
	 * StaticPaceGraph, it does not check favorite tracks for null.
	 */
	@Override
	public void draw(Context context, Canvas canvas) {
		super.draw(context, canvas);
		drawPitchControlLabel(context, canvas);

		clipToGraph(context, canvas, getLabelWidth(context));

		Paint plotLinePaint = createPaint(context);
		Paint circlePaint = createBasePaint(context);
		for (int i = 1; i < bpmPoints.size(); i++) {
			GraphPoint point = bpmPoints.get(i);
			GraphPoint previous = bpmPoints.get(i-1);
			canvas.drawLine(previous.getX(this), previous.getY(this), point.getX(this), point.getY(this), plotLinePaint);
		}
		for (int i = 0; i < bpmPoints.size(); i++) {
			GraphPoint point = bpmPoints.get(i);
			if(!point.turningPoint) {
				canvas.drawCircle(point.getX(this), point.getY(this), getCircleRadius(context), circlePaint);
			}
		}

		Paint blueBandLinePaint = createBasePaint(context);
		applyBluePaint(context, blueBandLinePaint);
		for(GraphPoint point: favoritePoints) {
			drawStar(context, canvas, point.getX(this), bpmToY(point.track.getBpm()), blueBandLinePaint);
		}

		// Drawn last so the red band sits on top of the gray curve and the stars.
		drawBackgroundBand(context, canvas);
	}
	
	/**
	 * Each recorded segment is a horizontal line from valueStart to valueEnd at its bpm. A
	 * connector joins it from the end of the previous drawn segment. A segment whose valueStart is
	 * not below valueEnd gets no horizontal line and does not move px and py.
	 */
	private void drawBackgroundBand(Context context, Canvas canvas) {
		if(!playlistPoints.isEmpty()) {
			Paint plotLinePaint = createPaint(context);
			Paint circlePaint = createBasePaint(context);
			applyRedPaint(context, plotLinePaint);
			applyRedPaint(context, circlePaint);

			// draw lines
			float px = 0;
			float py = 0;
			for(int i = 0; i < playlistPoints.size(); i++) {
				RangeEntry entry = playlistPoints.get(i);
				float x = distanceToX(entry.valueStart);
				float y = bpmToY(entry.bpm);

				// px and py stay 0 until a segment with positive length has been drawn, so no
				// connector appears before then.
				if(i != 0 && px != 0 && py != 0) {
					canvas.drawLine(px, py, x, y, plotLinePaint);
				}
				if(entry.valueStart < entry.valueEnd) {
					float x2 = distanceToX(entry.valueEnd);
					float y2 = y;
					canvas.drawLine(x, y, x2, y2, plotLinePaint);
					px = x2;
					py = y2;
				}
			}

			// draw cursor on line
			if(cursor != null && cursorVisible) {
				// The cursor is a half-size circle. The line to it starts at the last segment's
				// valueStart, not at its valueEnd.
				float cx = cursor.getX(this);
				float cy = cursor.getY(this);
				canvas.drawCircle(cx, cy, getCircleRadius(context)/2.0f, circlePaint);
				RangeEntry lastEntry = playlistPoints.get(playlistPoints.size()-1);
				float lx = distanceToX(lastEntry.valueStart);
				float ly = bpmToY(lastEntry.bpm);
				canvas.drawLine(lx, ly, cx, cy, plotLinePaint);
			}
		}
	}

	@Override
	protected int getGridColor(Context context) {
		return ContextCompat.getColor(context, android.R.color.transparent);
	}
	
	/**
	 * In playback mode, currentValue is ignored, and null means every segment is used up. In
	 * static mode, the order is: a reached favorite, interpolation between surrounding curve
	 * points, the cursor bpm, the last recorded segment's bpm, and finally null.
	 */
	public RangeEntry getSegmentAt(float currentValue) {
		if(!playbackSegments.isEmpty()) {
			if(playbackIndex < playbackSegments.size()) {
				return playbackSegments.get(playbackIndex);
			}else {
				return null;
			}
		}else {
			List<GraphPoint> staticPoints = getFavoritePoints();
			// use the next favorite point once the current value has reached it
			if(staticIndex < staticPoints.size()) {
				GraphPoint favoritePoint = staticPoints.get(staticIndex);
				// staticIndex is not advanced here, so the same favorite keeps coming back until
				// advanceStaticIndex or syncStaticIndex moves past it. The segment takes the
				// point's bpm, not the track's.
				if(favoritePoint.position <= currentValue) {
					RangeEntry segment = new RangeEntry(favoritePoint.position, favoritePoint.bpm);
					segment.favorite = true;
					segment.track = favoritePoint.track.copy();
					return segment;
				}
			}

			List<GraphPoint> curveArray = getBpmPoints();
			for(int i = 1; i < curveArray.size(); i++) {
				GraphPoint leftPoint = curveArray.get(i-1);
				GraphPoint rightPoint = curveArray.get(i);
				// Both ends are inclusive, so a value equal to a shared point matches the earlier
				// curve piece first.
				if(leftPoint.position <= currentValue && currentValue <= rightPoint.position) {
					int v = interpolateBpm(currentValue, leftPoint, rightPoint);
					return new RangeEntry(currentValue, v);
				}
			}

			// no value found for interpolation, then the distance is out of range
			// fallback to the cursor bpm or the last segment's bpm
			if(cursor != null) {
				return new RangeEntry(currentValue, cursor.bpm);
			}else if(!playlistPoints.isEmpty()) {
				RangeEntry point = playlistPoints.get(playlistPoints.size()-1);
				return new RangeEntry(currentValue, point.bpm);
			}
		}
		return null;
	}
}
