/*
 * Draws a base-BPM line across the graph with a marker circle at each edge, and lets the user drag
 * it to set a new bpmBase. The field touchPoint holds the finger position from an accepted
 * ACTION_DOWN until ACTION_UP or ACTION_CANCEL. While it is set, draw() keeps the old base as a
 * dashed line and shows a marker and a number at the dragged BPM. Otherwise it draws only the
 * marker at bpmBase. bpmBase changes only on the release of the primary pointer.
 */
package com.renvetro.btsport.model.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.view.graph.BpmGraphView;

public class BpmCursor extends Graph {
    private PointF touchPoint; //タッチした点

    //**************************************************
    // Private Methods
    //**************************************************

    private void drawPointMarker(Context context, Canvas canvas, int bpm, Paint paint, Paint pointStyle) {
        // The marker has a circle at the left and right edges, and the connecting line is inset by
        // the radius so it runs between the two circles instead of through them.
        float y = bpmToY(bpm);
        float radius = getCircleRadius(context);
        canvas.drawCircle(leftX, y, radius, pointStyle);
        canvas.drawCircle(rightX, y, radius, pointStyle);
        canvas.drawLine(leftX + radius, y, rightX - radius, y, paint);
    }

    //**************************************************
    // Public Methods
    //**************************************************

    /**
     * コンストラクタ
     *
     * @param session セッションデータ
     */
    public BpmCursor(ExerciseSession session) {
        super(session);
    }

    /**
     * Computes the pixel y of bpmBase from the view's own height, without using baseline. The
     * bottom reserve is built here from resources, so the value can be read before a draw has run.
     * It expects maxBpm to be greater than minBpm so that bpmRange is positive.
     */
    public float getBpmY(Context context, BpmGraphView view) {
        Resources res = context.getResources();
        float topMargin = res.getDimension(R.dimen.graph_vertical_margin_top);
        Paint paint = createTextPaint(context);
        // The bottom reserve is a small margin, plus the height of label text, plus two
        // margin-scale units.
        float adjustMarginT = res.getDimension(R.dimen.graph_margin_s) + getTextHeight(context, paint) + 2 * getMarginScale(context);
        //高さ採取
        float viewHeight = view.getHeight();
        float bpmRange = maxBpm - minBpm;
        //描画規定高さ
        float drawHeight = viewHeight - adjustMarginT - topMargin;
        // The BPM fraction is flipped so that higher BPM sits higher on screen. For example, with
        // minBpm 60, maxBpm 180 and bpmBase 120 the fraction is 0.5, so y is half of drawHeight
        // below topMargin.
        return (1.0f - (bpmBase - minBpm) / bpmRange) * drawHeight + topMargin;
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        super.draw(context, canvas);
        Paint paint = createPaint(context);
        Paint pointStyle = createBasePaint(context);
        applyBluePaint(context, pointStyle);
        // touchPoint is non-null only while a drag that began near the base line is in progress.
        if (touchPoint != null) {
            // The BPM is recomputed from the stored y on every frame, so the marker and its number
            // move in whole BPM steps.
            int bpm = yToBpm(touchPoint.y);
            // The old base stays visible as a dashed reference line while the new value is being
            // dragged.
            drawDashedSegments(context, canvas, leftX, bpmToY(bpmBase), rightX, bpmToY(bpmBase), paint);
            drawPointMarker(context, canvas, bpm, paint, pointStyle);

            //数値は独自に描画
            float y = bpmToY(bpm);
            Paint textPaint = createTextPaint(context);
            textPaint.setColor(ContextCompat.getColor(context, R.color.gray_600));
            float offset = getCircleRadius(context);
            // The number is drawn just past the right edge and raised by one circle radius so it
            // clears the marker.
            canvas.drawText(Integer.toString(bpm), rightX + offset, y - offset, textPaint);
        } else {
            drawPointMarker(context, canvas, bpmBase, paint, pointStyle);
        }
    }

    @Override
    public boolean onTouchEvent(Context context, View view, MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        // Clamps y into [marginTop, baseline], so a drag above or below the plot reads as the top
        // or bottom value.
        if (y < marginTop) {
            y = marginTop;
        } else if (y > baseline) {
            y = baseline;
        }
        int bpm = yToBpm(y);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A down event with more than one pointer is ignored and does not redraw.
                if (event.getPointerCount() != 1) {
                    return true;
                }
                int range = getHighlightRadius(context);
                // The range from getHighlightRadius is compared in BPM units. For example, with
                // bpmBase 120 and range 5, only touches reading 115 to 125 grab the line. Any
                // other down returns early, and the empty branch lets an in-range touch fall
                // through.
                if ((bpmBase - range <= bpm) && (bpm <= bpmBase + range)) {
                } else {
                    return true;
                }
                //掴んだらその位置に表示
                touchPoint = new PointF(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored when nothing was grabbed or when the event's action index is
                // not 0.
                if ((touchPoint == null) || (MotionEventCompat.getActionIndex(event) != 0)) {
                    return true;
                }
                touchPoint.set(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if ((touchPoint == null) || (MotionEventCompat.getActionIndex(event) != 0)) {
                    return true;
                }
                // The commit uses the last stored move position, not the y of the up event.
                bpmBase = yToBpm(touchPoint.y);
                touchPoint = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag drops the preview and leaves the base as it was.
                touchPoint = null;
                break;
            default:
                // Unhandled actions skip the redraw, but every path returns true so the view keeps
                // receiving the gesture.
                return true;
        }
        view.invalidate();
        return true;
    }
}
