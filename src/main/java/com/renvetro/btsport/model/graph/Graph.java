package com.renvetro.btsport.model.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.data.DistanceUnit;
import com.renvetro.btsport.data.TimeFormatter;
import com.renvetro.btsport.model.Distance;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.manager.AudioPlaybackManager;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class with logic to render a graph in a holding {@link Canvas}.
 * <p>
 * Handles drawing the background band, the base grid of dots spaced in equal intervals,
 * the vertical BPM labels and the horizontal distance labels,
 * and converts between BPM and distance values and canvas coordinates.
 */
public class Graph implements Serializable {

    protected final List<GraphPoint> bpmPoints = new ArrayList<>();
    protected final List<GraphPoint> favoritePoints = new ArrayList<>();
    protected final List<RangeEntry> playlistPoints = new ArrayList<>();
    public Distance distance;
    public int maxBpm;
    public int minBpm;
    public float viewWidth;
    public float viewHeight;
    public float labelPadding;
    public float leftX, rightX;
    public float baseline;
    public float marginTop;
    public int bpmBase;
    public double pitchControl;


    /**
     * Create a {@link Graph} from an {@link ExerciseSession}, a wrapper of information and values about an exercise session.
     */
    public Graph(ExerciseSession session) {
        maxBpm = session.bpmMax;
        minBpm = session.bpmMin;
        // Copied so changes made by the graph do not reach the session's distance.
        distance = session.getDistance().copy();
        bpmBase = session.bpmBase;
        pitchControl = session.pitchControl;
        // The lists are new, but their elements are the same objects as in the session.
        bpmPoints.addAll(session.getBpmPoints());
        favoritePoints.addAll(session.getFavoritePoints());
        playlistPoints.addAll(session.getPlaylistPoints());
    }

    /**
     * Apply a density-based multiplier to an amount of pixels.
     */
    private double scaleByDensity(DisplayMetrics metrics, double value) {
        // Density 2.0 gives a multiplier of 2.5, so 10 becomes 25.
        return value * (metrics.density + 0.5f);
    }

    /**
     * Scale a quarter of the given size by density and divide it by the divisor.
     */
    private float scaledDp(DisplayMetrics metrics, int size, float divisor) {
        // At density 2.0, size 98 and divisor 2: 98 / 4 = 24.5, times 2.5 = 61.25, halved gives
        // 30.625.
        return (float) (scaleByDensity(metrics, size / 4.0f) / divisor);
    }

    /**
     * Linearly interpolate the BPM at a distance between two {@link GraphPoint}s.
     */
    public static int interpolateBpm(float distance, GraphPoint start, GraphPoint end) {
        int startBpm = start.bpm;
        float startDistance = start.position;

        // The result is truncated toward zero: start (0, 100), end (10, 150) at distance 4 gives
        // 100 + (int)(4 * 50 / 10) = 120. Points at equal distances divide by zero.
        return startBpm + (int) ((distance - startDistance) * (end.bpm - startBpm) / (end.position - startDistance));
    }

    /**
     * Draw a star shape in the {@link Canvas}.
     *
     * @param context   {@link Context} holding the application resources.
     * @param canvas    {@link Canvas} that shall use to paint the shape into.
     * @param scale     Scale divisor of the drawn shape.
     * @param x         X coordinate of the center of the shape.
     * @param y         Y coordinate of the center of the shape.
     */
    private void drawMarker(Context context, Canvas canvas, float scale, float x, float y, Paint paint) {

        Path path = new Path();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Ten vertices outlining a star around (x, y); positive offsets go down because canvas Y
        // grows downward.
        path.moveTo(x, y + scaledDp(metrics, 54, scale));
        path.lineTo(x - scaledDp(metrics, 60, scale), y + scaledDp(metrics, 98, scale));
        path.lineTo(x - scaledDp(metrics, 40, scale), y + scaledDp(metrics, 23, scale));
        path.lineTo(x - scaledDp(metrics, 99, scale), y - scaledDp(metrics, 22, scale));
        path.lineTo(x - scaledDp(metrics, 24, scale), y - scaledDp(metrics, 24, scale));
        path.lineTo(x, y - scaledDp(metrics, 98, scale));
        path.lineTo(x + scaledDp(metrics, 24, scale), y - scaledDp(metrics, 24, scale));
        path.lineTo(x + scaledDp(metrics, 99, scale), y - scaledDp(metrics, 22, scale));
        path.lineTo(x + scaledDp(metrics, 40, scale), y + scaledDp(metrics, 23, scale));
        path.lineTo(x + scaledDp(metrics, 60, scale), y + scaledDp(metrics, 98, scale));

        canvas.drawPath(path, paint);
    }

    /**
     * Draw text horizontally centered at the given x coordinate, below the given y coordinate.
     */
    private void drawCenteredLabel(Context context, Canvas canvas, String text, float x, float y, Paint paint) {

        Rect bounds = new Rect();
        // Only the first character is measured, so the height comes from that glyph.
        paint.getTextBounds(text, 0, 1, bounds);

        float textWidth = paint.measureText(text);
        float halfWidth = textWidth / 2;

        // display the label centered by default
        float labelX = x - halfWidth;
        // keep the label from passing the right bound
        if (rightX <= labelX + textWidth) labelX = rightX - textWidth;

        // drawText takes the text baseline, so adding the glyph height puts the top of the text at
        // y.
        canvas.drawText(text, labelX, y + bounds.height(), paint);
    }

    /**
     * Paint the background band below the graph.
     */
    private void drawBackgroundBand(Context context, Canvas canvas) {
        Paint paint = createTextPaint(context);
        paint.setColor(getGridColor(context));

        canvas.drawRect(getGraphRect(context), paint);
    }

    /**
     * Get the Y coordinate corresponding to a certain BPM value.
     *
     * @param bpm BPM value to convert into Y coordinate.
     */
    public float bpmToY(int bpm) {
        // Requires maxBpm > minBpm. minBpm maps to baseline and maxBpm to marginTop: min 100, max
        // 200, bpm 150, marginTop 20, baseline 220 gives y = 0.5 * 200 + 20 = 120.
        float ratioTop = (float) (bpm - minBpm) / (maxBpm - minBpm);
        float ratio = 1 - ratioTop;

        return ratio * (baseline - marginTop) + marginTop;
    }

    /**
     * Get the height of a digit, according to the used font.
     */
    public float getTextHeight(Context context, Paint paint) {

        Rect bounds = new Rect();
        paint.getTextBounds("0123456789", 0, 1, bounds);

        return bounds.height();
    }

    /**
     * Get the BPM value corresponding to a certain Y coordinate.
     *
     * @param y Y coordinate to convert into BPM value.
     */
    public int yToBpm(float y) {
        // Inverse of bpmToY; the cast truncates, so a round trip can come back one BPM lower. Y
        // values outside the graph give BPMs outside the range.
        float ratio = 1 - (y - marginTop) / (baseline - marginTop);

        return (int) (ratio * (maxBpm - minBpm)) + minBpm;
    }

    /**
     * Return the list of BPM {@link GraphPoint}s.
     */
    public List<GraphPoint> getBpmPoints() {
        return bpmPoints;
    }

    /**
     * Calculates the Y coordinate of the label at the bottom (horizontal axis).
     */
    protected void computeBaseline(Context context) {

        Resources resources = context.getResources();
        Paint paint = createTextPaint(context);
        float margin = resources.getDimension(R.dimen.graph_margin_s);

        // Leaves room below the baseline for one digit, the label padding and a margin.
        baseline = viewHeight - (getTextHeight(context, paint) + labelPadding + margin);
    }

    /**
     * Clear the {@link Canvas} and paint the background band, grid and labels of the graph UI.
     * Applies the whole {@link Canvas} bounds as the graph bounds.
     */
    public void draw(Context context, Canvas canvas) {

        int grayColor = ContextCompat.getColor(context, R.color.gray_light_600);
        canvas.drawColor(grayColor);

        // Must run first: every later step reads leftX, rightX, marginTop and baseline, which are
        // recomputed from the canvas size on each draw.
        initDimensions(context, canvas);
        drawBackgroundBand(context, canvas);
        drawGrid(context, canvas);
        drawBpmLabels(context, canvas);
        drawDistanceLabels(context, canvas);
        canvas.save();
    }

    /**
     * Clips the {@link Canvas} bounds to the current graph bounds.
     * Supports optional padding for the left, top and right bounds.
     * The bottom bound is the top of the graph rect.
     */
    public void clipToGraph(Context context, Canvas canvas, float padding) {

        RectF graphRect = getGraphRect(context);
        // Padding widens only the left, top and right edges; the bottom stays at the band's top.
        RectF clipRect = new RectF(leftX - padding, marginTop - padding, rightX + padding, graphRect.top);

        canvas.clipRect(clipRect);
    }

    /**
     * Draw the segments of a horizontal dashed line.
     *
     * @param canvas    {@link Canvas} to draw elements into
     * @param endX      End of the segmented line horizontally
     * @param baseY     Line will be located at this Y
     * @param baseX     Line will start (left) at this X
     * @param paint     {@link Paint} to use for each segment
     */
    public void drawDashedSegments(Context context, Canvas canvas, float baseX, float baseY, float endX,
                          float radius, Paint paint) {

        // Segments and gaps are a fixed 10 pixels: baseX 0, endX 40 draws 0–10, 20–30 and 40–50,
        // so the last segment can run up to 10 pixels past endX.
        int i = 0;
        float posX = baseX;

        while (posX <= endX) {
            if (i % 2 == 0) canvas.drawLine(posX, baseY, posX + 10.0f, baseY, paint);

            posX += 10.0f;
            i++;
        }
    }

    /**
     * Draws a star shape in the given X, Y coordinates.
     */
    public void drawStar(Context context, Canvas canvas, float x, float y, Paint paint) {

        // Divisor 3 draws the star at a third of the scaledDp size.
        drawMarker(context, canvas, 3.0f, x, y, paint);
    }

    /**
     * Imports serialized points from a {@link Bundle}
     * into the graph.
     */
    public void restoreState(Bundle bundle) {
        // Keys that are absent leave the current list unchanged.
        if (bundle.containsKey(BUNDLE_KEY_BPM_POINTS)) {
            setBpmPoints((List<GraphPoint>) bundle.getSerializable(BUNDLE_KEY_BPM_POINTS));
        }

        if (bundle.containsKey(BUNDLE_KEY_FAVORITE_POINTS)) {
            setFavoritePoints((List<GraphPoint>) bundle.getSerializable(BUNDLE_KEY_FAVORITE_POINTS));
        }

        if (bundle.containsKey(BUNDLE_KEY_PLAYLIST_POINTS)) {
            setPlaylistPoints((List<RangeEntry>) bundle.getSerializable(BUNDLE_KEY_PLAYLIST_POINTS));
        }
    }

    /**
     * Set the given {@link GraphPoint}s as the {@link List} of {@link #bpmPoints}.
     */
    public void setBpmPoints(List<GraphPoint> value) {
        bpmPoints.clear();
        bpmPoints.addAll(value);
    }

    /**
     * Handles touch events.
     */
    public boolean onTouchEvent(Context context, View parent, MotionEvent e) {
        // The base graph handles no touches but reports every event as consumed.
        return true;
    }

    /**
     * Get the X coordinates corresponding to a certain position.
     *
     * @param distance Distance to convert into X coordinate.
     */
    public float distanceToX(float distance) {

        // Negative distances snap to leftX; distances above the total are not clamped. A total of
        // zero divides by zero.
        if (distance < 0) distance = 0;

        // Total 10, distance 5, leftX 50, rightX 250 gives 150.
        float ratioRight = distance / this.distance.getFloatValue();

        return ratioRight * (rightX - leftX) + leftX;
    }

    /**
     * Get the {@link RectF} of the band below the graph.
     */
    public RectF getGraphRect(Context context) {

        Paint textPaint = createTextPaint(context);
        Resources resources = context.getResources();
        float margin = resources.getDimension(R.dimen.graph_margin_s);
        float textHeight = getTextHeight(context, textPaint);
        // The band spans the full view width, from half a digit plus half a margin below the
        // baseline down to the label padding minus half a margin.
        float top = baseline + textHeight / 2.0f;

        return new RectF(0, top + margin / 2, viewWidth, baseline + labelPadding - margin / 2);
    }

    public List<GraphPoint> getFavoritePoints() {
        return favoritePoints;
    }

    /**
     * Computes the graph dimensions from the given {@link Canvas} bounds.
     */
    protected void initDimensions(Context context, Canvas canvas) {
        Resources resources = context.getResources();

        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        marginTop = resources.getDimension(R.dimen.graph_vertical_margin_top);

        float circleRadius = getCircleRadius(context);
        float margin = resources.getDimension(R.dimen.graph_margin_s);
        Paint textPaint = createTextPaint(context);
        // Sized for three-digit BPM labels; leftX also adds the circle radius so points at
        // distance 0 are not cut at the edge.
        float labelWidth = textPaint.measureText("123");

        leftX = labelWidth + margin + circleRadius;
        float rightMargin = resources.getDimension(R.dimen.graph_margin_m);
        rightX = viewWidth - (rightMargin + labelWidth + margin);

        labelPadding = getMarginScale(context) * 2.0f;

        // Must follow the labelPadding assignment, since the baseline depends on it.
        computeBaseline(context);
    }

    public void applyRedPaint(Context context, Paint paint) {
        paint.setColor(ContextCompat.getColor(context, R.color.red_500));
    }

    public void setFavoritePoints(List<GraphPoint> favoritePoints) {
        this.favoritePoints.clear();
        this.favoritePoints.addAll(favoritePoints);
    }

    /**
     * Get the distance corresponding to a certain X coordinate.
     *
     * @param x X coordinate to convert into distance.
     */
    public float xToDistance(float x) {

        // Only the left edge is clamped; X past rightX gives a distance above the total.
        x = x < leftX ? leftX : x;
        float ratio = (x - leftX) / (rightX - leftX);

        return ratio * distance.getFloatValue();
    }

    protected int getGridColor(Context context) {
        return ContextCompat.getColor(context, R.color.gray_200);
    }

    public List<RangeEntry> getPlaylistPoints() {
        return playlistPoints;
    }

    /**
     * Paint the grid of dots in the back of the graph.
     */
    protected void drawGrid(Context context, Canvas canvas) {

        float grayWidth = context.getResources().getDimension(R.dimen.graph_grid_circle_radius);

        Paint gray200Paint = createPaint(context);
        gray200Paint.setColor(ContextCompat.getColor(context, R.color.gray_200));

        // Eleven columns at each tenth of the total. Rows fall every 25 BPM from minBpm: min 50,
        // max 200 gives 150 / 25 = 6, so seven rows from 50 to 200. A range that is not a multiple
        // of 25 leaves the top row below maxBpm.
        float distanceBase = distance.getFloatValue() / 10.0f;
        int bpmMax = (maxBpm - minBpm) / 25;

        for (int i = 0; i <= 10; i++) {
            float x = distanceToX(i * distanceBase);

            for (int j = 0; j <= bpmMax; j++) {
                canvas.drawCircle(x, bpmToY(minBpm + j * 25), grayWidth, gray200Paint);
            }
        }
    }

    public void applyBluePaint(Context context, Paint paint) {
        paint.setColor(ContextCompat.getColor(context, R.color.blue_light_800));
    }

    public void setPlaylistPoints(List<RangeEntry> playlistPoints) {
        this.playlistPoints.clear();
        this.playlistPoints.addAll(playlistPoints);
    }

    /**
     * Get the radius size of graph point circles.
     */
    public float getCircleRadius(Context context) {
        return context.getResources().getDimension(R.dimen.graph_circle_radius);
    }

    /**
     * Create a {@link Bundle} with the current points.
     * These values can be restored calling {@link #restoreState(Bundle)}.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        // New ArrayLists are stored so the bundle holds serializable lists apart from the graph's
        // own; elements must be Serializable.
        bundle.putSerializable(BUNDLE_KEY_BPM_POINTS, new ArrayList<>(getBpmPoints()));
        bundle.putSerializable(BUNDLE_KEY_FAVORITE_POINTS, new ArrayList<>(getFavoritePoints()));
        bundle.putSerializable(BUNDLE_KEY_PLAYLIST_POINTS, new ArrayList<>(getPlaylistPoints()));

        return bundle;
    }

    /**
     * Paint the "BPM" title and a BPM text label every 50 BPM on the left of the graph.
     */
    protected void drawBpmLabels(Context context, Canvas canvas) {

        Resources r = context.getResources();
        float margin = r.getDimension(R.dimen.graph_margin_s);
        int gray700 = ContextCompat.getColor(context, R.color.gray_700);

        Paint textPaint = createTextPaint(context);
        float textHeight = getTextHeight(context, textPaint);
        float midTextHeight = textHeight / 2;

        // top "BPM" label
        canvas.drawText(r.getString(R.string.text_bpm), margin, marginTop - (textHeight + margin), textPaint);

        textPaint.setColor(gray700);

        // Labels start at minBpm: min 60, max 200 gives 60, 110 and 160. Half a digit is added so
        // the text centers on its grid row.
        for (int i = minBpm; i <= maxBpm; i += 50) {
            float y = bpmToY(i) + midTextHeight;
            canvas.drawText(Integer.toString(i), margin, y, textPaint);
        }
    }

    /**
     * Apply the highlight blue color to a {@link Paint}.
     */
    public void applyBlueHighlightPaint(Context context, Paint paint) {
        paint.setColor(ContextCompat.getColor(context, R.color.blue_light_800));
    }

    /**
     * Create an anti-aliased gray {@link Paint}.
     */
    public Paint createPaint(Context context) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        int grayColor = ContextCompat.getColor(context, R.color.gray_500);
        paint.setColor(grayColor);

        Resources r = context.getResources();
        paint.setStrokeWidth(r.getDimension(R.dimen.graph_line_size));

        return paint;
    }

    /**
     * Paint each horizontal text label.
     */
    protected void drawDistanceLabels(Context context, Canvas canvas) {

        Paint textPaint = createTextPaint(context);

        float labelY = baseline + labelPadding;

        if (distance.isDecimal()) {

            DistanceUnit unit = distance.getMeasurement();
            // getFloatValue reads DistanceUnit's getDistance value.
            float totalDuration = distance.getFloatValue();

            // right-most is always total duration
            drawCenteredLabel(context, canvas, unit.formatDistance(1, true), distanceToX(totalDuration), labelY, textPaint);

            float midDuration = totalDuration / 2.0f;
            // The float is expanded exactly before rounding half up: a total of 5.3 gives a mid of
            // 2.65f, stored just above 2.65, so the label reads 2.7. The label's position uses the
            // unrounded midDuration.
            Double roundedMid = new BigDecimal(midDuration).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            DistanceUnit midUnit = new DistanceUnit();
            midUnit.setDistance(roundedMid);

            String midLabel = midUnit.formatDistance(1, false);

            // the middle is always totalDuration / 2
            drawCenteredLabel(context, canvas, midLabel, distanceToX(midDuration), labelY, textPaint);

            // left-most is always 0.0
            drawCenteredLabel(context, canvas, "0.0", distanceToX(0), labelY, textPaint);
        } else {

            // The cast truncates; the midpoint below uses integer halving, so 125 gives 62.
            long totalDuration = (long) distance.getFloatValue();
            String label = TimeFormatter.formatHoursMinutes(totalDuration);

            // right-most is always total duration
            drawCenteredLabel(context, canvas, label, distanceToX(totalDuration), labelY, textPaint);

            long midDuration = totalDuration / 2;
            String midLabel = TimeFormatter.formatHoursMinutes(midDuration);

            // the middle is always totalDuration / 2
            drawCenteredLabel(context, canvas, midLabel, distanceToX(midDuration), labelY, textPaint);

            String leftLabel = TimeFormatter.formatHoursMinutes(0L);

            // left-most is always zero
            drawCenteredLabel(context, canvas, leftLabel, distanceToX(0L), labelY, textPaint);
        }
    }

    /**
     * Create a {@link Paint} for the graph text.
     */
    public Paint createTextPaint(Context context) {
        Paint paint = createPaint(context);
        Resources r = context.getResources();

        paint.setStrokeWidth(r.getDimension(R.dimen.graph_text_line_size));
        // getDimensionPixelSize rounds the text size to whole pixels.
        paint.setTextSize(r.getDimensionPixelSize(R.dimen.graph_text_size));

        int grayColor = ContextCompat.getColor(context, R.color.gray_dark_400);
        paint.setColor(grayColor);

        return paint;
    }

    /**
     * Draw pitch control label in the top right.
     * Shows the "off" text when the pitch control equals the default pitch.
     */
    protected void drawPitchControlLabel(Context context, Canvas canvas) {
        String label = context.getString(R.string.text_graph_pitch_control) + " ";
        String grade;

        // Exact double comparison; any other value shows the offset as a percent with one decimal,
        // e.g. an offset of 0.05 shows "5.0%". The format uses the default locale's decimal
        // separator.
        if (pitchControl == AudioPlaybackManager.DEFAULT_PITCH) {
            grade = context.getString(R.string.text_pitch_control_off);
        } else {
            double value = (pitchControl - AudioPlaybackManager.DEFAULT_PITCH) * 100.0;
            grade = String.format("%.1f%%", value);
        }

        label += grade;

        Resources r = context.getResources();
        float margin = r.getDimension(R.dimen.graph_margin_s);

        Paint textPaint = createTextPaint(context);

        int grayColor = ContextCompat.getColor(context, R.color.gray_dark_400);
        textPaint.setColor(grayColor);

        float width = textPaint.measureText(label);
        float textHeight = getTextHeight(context, textPaint);

        float y = marginTop - (textHeight + margin);
        // Right-aligned one margin from the view edge, on the same line as the "BPM" title.
        float x = viewWidth - (width + margin);

        canvas.drawText(label, x, y, textPaint);
    }

    /**
     * Create a simple {@link Paint}.
     */
    public Paint createBasePaint(Context context) {
        return createPaint(context);
    }

    /**
     * Create a {@link Paint} with a low alpha for fading effects.
     */
    public Paint createFaintPaint(Context context) {
        Paint paint = createPaint(context);

        int alphaColor = ContextCompat.getColor(context, R.color.gray_dark_800_alpha_40);
        paint.setColor(alphaColor);

        return paint;
    }

    public int getHighlightRadius(Context context) {
        // A fixed range in BPM: BpmCursor and CurveEditor compare it with BPM values.
        return 16;
    }

    public float getLabelWidth(Context context) {
        Paint textPaint = createTextPaint(context);

        // Sized to the current maxBpm digits: half their width plus 10 pixels.
        return textPaint.measureText("" + maxBpm) / 2.0f + 10.0f;
    }

    /**
     * Get the density-dependent margin scale.
     */
    public float getMarginScale(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // At density 2.0 this is 30.625; labelPadding is twice that.
        return scaledDp(metrics, 98, 2.0f);
    }

    /**
     * Bundle key for the BPM points.
     */
    public static final String BUNDLE_KEY_BPM_POINTS = "BUNDLE_KEY_BPM_POINTS";

    /**
     * Bundle key for the favorite points.
     */
    public static final String BUNDLE_KEY_FAVORITE_POINTS = "BUNDLE_KEY_FAVORITE_POINTS";
    /**
     * These keys must match between toBundle and restoreState.
     */
    public static final String BUNDLE_KEY_PLAYLIST_POINTS = "BUNDLE_KEY_PLAYLIST_POINTS";
}
