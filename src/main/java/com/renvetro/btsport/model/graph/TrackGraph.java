/*
 * Draws the planned BPM curve from bpmPoints, then stars for favorites, then a band showing each
 * playlist entry's track bpm across its start-to-end span. Stars are drawn only for favorites
 * whose linked track has an existing file and a bpm, and they are placed at that track's bpm.
 * selectEntry chooses one entry, which the band draws in a highlight colour. The grid is made
 * transparent.
 */
package com.renvetro.btsport.model.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.library.TrackRow;

public class TrackGraph extends Graph {
    private RangeEntry selectedEntry;

    public TrackGraph(ExerciseSession session) {
        super(session);
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        super.draw(context, canvas);
        // The pitch-control label is drawn before the clip is applied.
        drawPitchControlLabel(context, canvas);

        float clipWidth = this.getLabelWidth(context);
        this.clipToGraph(context, canvas, clipWidth);

        Paint linePaint = createPaint(context);
        Paint pointStyle = createBasePaint(context);

        for (int i = 1; i < bpmPoints.size(); i++) {
            GraphPoint point = bpmPoints.get(i);
            GraphPoint prevPoint = bpmPoints.get(i - 1);
            canvas.drawLine(prevPoint.getX(this), prevPoint.getY(this), point.getX(this), point.getY(this), linePaint);
        }

        for (int i = 0; i < bpmPoints.size(); i++) {
            GraphPoint point = bpmPoints.get(i);
            // Turning points are joined by lines but get no circle.
            if (!point.turningPoint) {
                canvas.drawCircle(point.getX(this), point.getY(this), getCircleRadius(context), pointStyle);
            }
        }

        pointStyle = createBasePaint(context);
        applyBluePaint(context, pointStyle);

        for (GraphPoint favoritePoint : favoritePoints) {
            TrackRow track = favoritePoint.track;
            if (track == null) {
                continue;
            }
            // The star is placed at the track's bpm, not the point's own bpm.
            if (!track.fileExists() || !track.hasBpm()) {
                continue;
            }
            drawStar(context, canvas, favoritePoint.getX(this), bpmToY(track.getBpm()), pointStyle);
        }

        drawBackgroundBand(context, canvas);
    }

    public void selectEntry(int index) {
        // An index out of range leaves the previous selection unchanged.
        if (index < 0 || index >= playlistPoints.size()) {
            return;
        }

        selectedEntry = playlistPoints.get(index);
    }

    @Override
    protected int getGridColor(Context context) {
        return ContextCompat.getColor(context, android.R.color.transparent);
    }

    /**
     * For each entry with a usable track, draws a connector from the previous span's end to this
     * span's start, then a horizontal segment at the track bpm from valueStart to valueEnd. An
     * entry without a track, without a file or without a bpm breaks the band: prevX moves to its
     * end, and the flag suppresses the next connector.
     */
    private void drawBackgroundBand(Context context, Canvas canvas) {
        if (playlistPoints.isEmpty()) {
            return;
        }

        float prevX = 0;
        float prevY = 0;
        boolean isBlankTrack = false;

        Paint paint = createPaint(context);
        applyRedPaint(context, paint);
        for (int i = 0; i < playlistPoints.size(); i++) {
            RangeEntry rangeEntry = playlistPoints.get(i);

            TrackRow track = rangeEntry.track;
            if (track == null || !track.fileExists() || !track.hasBpm()) {
                isBlankTrack = true;
                //曲未設定。もしくは無音トラック
                prevX = rangeEntry.getEndX(this);
                continue;
            }

            float x = rangeEntry.getStartX(this);
            float y = rangeEntry.getY(this);
            // No connector is drawn for the first entry, while prevX or prevY is still 0, or right
            // after a blank entry.
            if ((i != 0) && (prevX != 0) && (prevY != 0) && !isBlankTrack) {
                canvas.drawLine(prevX, prevY, x, y, paint);
            }

            //選択時ハイライト
            if (selectedEntry != null && selectedEntry.equals(rangeEntry)) {
                // The connector into the selected entry has already been drawn in red, so only its
                // span uses the highlight colour.
                applyHighlightPaint(context, paint);
            }
            isBlankTrack = false;

            // An entry whose span is empty or reversed draws no segment and leaves prevX and prevY
            // unchanged.
            if (rangeEntry.valueStart < rangeEntry.valueEnd) {
                prevX = rangeEntry.getEndX(this);
                canvas.drawLine(x, y, prevX, y, paint);
                prevY = y;
            }

            //選択時ハイライト
            if (selectedEntry != null && selectedEntry.equals(rangeEntry)) {
                // Restores red so the following entries are not highlighted.
                applyRedPaint(context, paint);
            }
        }
    }

    private void applyHighlightPaint(Context context, Paint paint) {
        paint.setColor(ContextCompat.getColor(context, R.color.blue_light_800));
    }
}
