package com.renvetro.btsport.model.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.renvetro.btsport.model.ExerciseSession;

/**
 * Draws only a star at the canvas centre. super.draw() is not called.
 */
public class CenterLineGraph extends Graph {

    public CenterLineGraph(ExerciseSession session) {
        super(session);
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        Paint paint = createPaint(context);
        applyBlueHighlightPaint(context, paint);
        drawStar(context, canvas, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f, paint);
    }
}
