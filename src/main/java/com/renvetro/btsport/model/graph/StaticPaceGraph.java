/*
 * Draws a session's planned pace. On top of the base graph, clipped past the label area, it draws
 * a gray polyline through bpmPoints, circles at points that are not turning points, and
 * highlighted stars at each favorite's track bpm. The grid color is transparent.
 */
package com.renvetro.btsport.model.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.model.ExerciseSession;

public class StaticPaceGraph extends Graph{
	public StaticPaceGraph(ExerciseSession session) {
		super(session);
	}

	@Override
	public void draw(Context context, Canvas canvas) {
		super.draw(context, canvas);

		clipToGraph(context, canvas, getLabelWidth(context));

		// Curve and circles both use gray_400, so every point looks the same whatever its state.
		Paint plotLinePaint = createPaint(context);
		plotLinePaint.setColor(ContextCompat.getColor(context, R.color.gray_400));
		Paint circlePaint = createBasePaint(context);
		circlePaint.setColor(ContextCompat.getColor(context, R.color.gray_400));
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
		applyBlueHighlightPaint(context, blueBandLinePaint);
		for(GraphPoint point: favoritePoints) {
			// Favorite points without a track are skipped, because the star's height comes
			// from the track's bpm.
			if(point.track != null) {
				drawStar(context, canvas, point.getX(this), bpmToY(point.track.getBpm()), blueBandLinePaint);
			}
		}
	}
	
	@Override
	protected int getGridColor(Context context) {
		return ContextCompat.getColor(context, android.R.color.transparent);
	}
}
