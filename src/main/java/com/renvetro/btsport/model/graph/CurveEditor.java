/*
 * Edits a BPM curve stored as GraphPoints in bpmPoints. In favorite mode it instead edits up to
 * five favorite points, drawn as stars. In normal mode a touch grabs a curve point, or inserts one
 * between existing points if the touch lies near the curve, and a drag changes that point's bpm
 * and position. While dragging, reorderPoint removes a neighbour the point passes if that
 * neighbour has the lower index. The first and last points get index 255 and only change bpm. In
 * favorite mode, handleFavoriteTouch picks or inserts favorites, keeps them ordered by x while
 * dragging, and reports releases and the size limit through Listener. selectedPoint is shared by
 * both touch paths and by draw(); favoriteMode and favoritePoint are saved in the Bundle.
 */
package com.renvetro.btsport.model.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.data.DistanceUnit;
import com.renvetro.btsport.data.TimeFormatter;
import com.renvetro.btsport.model.ExerciseSession;

import java.util.Iterator;
import java.util.List;

public class CurveEditor extends Graph {
    /**
     * Rebuilt from the curve's path bounds on every draw.
     */
    private final Region clipRegion = new Region(); //グラフ描画領域
    private boolean favoriteMode = false;           //お気に入りモードか
    /**
     * The point held by the current gesture in either mode. It is cleared on release and by
     * clearFavoritePoint.
     */
    private GraphPoint selectedPoint;
    private Listener listener;
    /**
     * The favorite chosen by the last favorite-mode down. Unlike selectedPoint it survives
     * release, and it is written to and restored from the Bundle.
     */
    private GraphPoint favoritePoint;
    private final ExerciseSession session;

    /**
     * Removes whichever point has the smaller index and returns it. Equal indices remove nothing
     * and return null. For example, a dragged point (index 0x10) against a released one (index 0)
     * removes the released one.
     */
    private GraphPoint removeWeaker(GraphPoint p1, GraphPoint p2) {
        if (p1.index > p2.index) {
            bpmPoints.remove(p2);
            return p2;
        } else if (p1.index < p2.index) {
            bpmPoints.remove(p1);
            return p1;
        }
        return null;
    }

    /**
     * Draws a crosshair around the selected point: rings at two and three radii, with lines from
     * the view edges stopping at the outer ring. Above marginTop it draws the point's position to
     * the left of x and its bpm to the right.
     */
    private void drawPointLabels(Context context, Canvas canvas, GraphPoint point) {
        Paint paint = createBasePaint(context);
        paint.setColor(ContextCompat.getColor(context, R.color.gray_600));
        paint.setStyle(Paint.Style.STROKE);
        float radius = getCircleRadius(context);
        float x = point.getX(this);
        float y = point.getY(this);
        canvas.drawCircle(x, y, radius * 2, paint);
        canvas.drawCircle(x, y, radius * 3, paint);
        canvas.drawLine(0, y, x - 3 * radius, y, paint);
        canvas.drawLine(x + 3 * radius, y, viewWidth, y, paint);
        canvas.drawLine(x, 0, x, y - 3 * radius, paint);
        canvas.drawLine(x, y + 3 * radius, x, viewHeight, paint);

        //最寄りの値は表示
        float margin = context.getResources().getDimension(R.dimen.graph_margin_m);
        Rect rect = new Rect();

        Paint textPaint = createTextPaint(context);
        textPaint.setColor(ContextCompat.getColor(context, R.color.gray_600));
        String text;
        // position is read as a distance when the session is distance based, and otherwise as a
        // time value cast to long.
        if (session.isRunDistance()) {
            DistanceUnit unit = new DistanceUnit();
            unit.setDistance(point.position);
            text = unit.formatDistance(1, false);
        } else {
            text = TimeFormatter.formatHoursMinutes((long) point.position);
        }
        textPaint.getTextBounds(text, 0, text.length(), rect);
        float height = rect.height();
        canvas.drawText(text, x - (rect.width() + margin), marginTop - (height + margin), textPaint);
        text = Integer.toString(point.bpm);
        textPaint.getTextBounds(text, 0, text.length(), rect);
        height = rect.height();
        canvas.drawText(text, x + margin, marginTop - (height + margin), textPaint);
    }

    private void drawTimeLabel(Context context, Canvas canvas, GraphPoint point, float x, float y, Paint pointStyle) {
        Resources res = context.getResources();
        float topMargin = getMarginScale(context);
        float textOffsetY = res.getDimension(R.dimen.graph_margin_s);
        Paint textPaint = createTextPaint(context);
        textPaint.setColor(pointStyle.getColor());

        String text;
        if (session.isRunDistance()) {
            DistanceUnit unit = new DistanceUnit();
            unit.setDistance(point.position);
            text = unit.formatDistance(1, false);
        } else {
            text = TimeFormatter.formatHoursMinutes((long) point.position);
        }
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        // Centres the text on x and places it above y by the margin scale, a small margin and the
        // text height.
        canvas.drawText(text, x - rect.width() / 2.0f, y - (topMargin + textOffsetY + rect.height()), textPaint);
    }

    private void updateClipRegion(Path path) {
        RectF pathRect = new RectF();
        path.computeBounds(pathRect, true);
        clipRegion.setEmpty();
        // The bounds are padded 8 px up and down, so a flat curve, whose bounds have zero height,
        // still gives a non-empty region.
        clipRegion.set((int) pathRect.left, (int) pathRect.top - 8, (int) pathRect.right, (int) pathRect.bottom + 8);
    }

    /**
     * Finds the segment whose endpoints' positions bracket the new point's position, and accepts
     * the point if its bpm is within getHighlightRadius of the value interpolateBpm gives there.
     * For example, with an interpolated 120 and a radius of 5, bpm 115 to 125 passes. A position
     * outside every segment returns false.
     */
    private boolean isNearCurve(Context context, GraphPoint newPoint) {
        float posX = newPoint.position;
        float posY = newPoint.bpm;
        Iterator<GraphPoint> iterator = bpmPoints.iterator();
        GraphPoint startPoint;
        GraphPoint endPoint;
        //newPointがCurveのどの区間に当たるか
        while (true) {
            if (!iterator.hasNext())
                return false;
            GraphPoint current = iterator.next();
            // Index 0 is skipped because a segment needs a left neighbour. indexOf returns the
            // first equal element.
            int index = bpmPoints.indexOf(current);
            if (index == 0)
                continue;
            startPoint = bpmPoints.get(index - 1);
            endPoint = bpmPoints.get(index);
            if (startPoint.position <= posX && posX <= endPoint.position)
                break;
        }
        int fitY = interpolateBpm(posX, startPoint, endPoint);
        int radius = getHighlightRadius(context);
        return fitY - radius <= posY && posY <= fitY + radius;
    }

    private boolean handleFavoriteTouch(Context context, View view, MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        // The margin scale is used both as the hit radius and as the minimum spacing between
        // favorites.
        float radius = getMarginScale(context);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (event.getPointerCount() != 1) {
                    return true;
                }

                // Only a single-pointer down inside the graph rectangle can select or add a
                // favorite.
                RectF rectF = getGraphRect(context);
                if (!rectF.contains(x, y)) {
                    return true;
                }

                // The hit test passes the point's own y, so only the horizontal distance decides a
                // hit. insertIndex defaults to appending, and each favorite whose neighbour gap
                // contains x overwrites it, so the last matching slot wins.
                int insertIndex = favoritePoints.size();
                for (int i = 0; i < favoritePoints.size(); i++) {
                    GraphPoint point = favoritePoints.get(i);
                    if (point.isWithinRadius(context, this, x, point.getY(this), radius)) {
                        selectedPoint = point;
                        break;
                    }
                    float prevX = (i == 0) ? leftX : favoritePoints.get(i - 1).getX(this);
                    float nextX = (i == favoritePoints.size() - 1) ? this.rightX : favoritePoints.get(i + 1).getX(this);
                    if ((prevX <= x) && (x <= point.getX(this))) {
                        insertIndex = i;
                    } else
                    if ((point.getX(this) <= x) && (x <= nextX)) {
                        insertIndex = i + 1;
                    }
                }

                // With no hit and five favorites already present, the listener is told and nothing
                // is added.
                if (selectedPoint == null) {
                    if (favoritePoints.size() >= 5) {
                        if (listener != null) {
                            listener.onLimitReached();
                        }
                        return true;
                    }

                    //終点も開始点も上限下限含め絶対に外さない
                    if ((leftX <= x) && (x <= this.rightX)) {
                        // The new favorite takes the BPM at the touch height and the position at
                        // the touch x.
                        selectedPoint = new GraphPoint(xToDistance(x), yToBpm(y));
                        if (favoritePoints.isEmpty()) {
                            insertIndex = 0;
                        }
                        favoritePoints.add(insertIndex, selectedPoint);
                        view.invalidate();
                    }
                }
                // This is set even when no point was hit or created, in which case favoritePoint
                // becomes null.
                favoritePoint = selectedPoint;
                return true;
            case MotionEvent.ACTION_MOVE:
                if ((selectedPoint == null) || (MotionEventCompat.getActionIndex(event) != 0)) {
                    return true;
                }
                // If the point was removed from favoritePoints during the drag, indexOf gives -1
                // and the move is ignored.
                int index = favoritePoints.indexOf(selectedPoint);
                if (index == -1) {
                    return true;
                }
                // Clamps x between the neighbours, keeping a gap of one radius from each, or to
                // the graph edges at either end. For example, with neighbours at 100 and 200 px
                // and a radius of 10, x is limited to 110 to 190. Only position changes; bpm keeps
                // its value from creation.
                float minX = (index == 0) ? leftX : favoritePoints.get(index - 1).getX(this) + radius;
                float maxX = (index == favoritePoints.size() - 1) ? this.rightX : favoritePoints.get(index + 1).getX(this) - radius;
                if (x < minX) {
                    selectedPoint.position = xToDistance(minX);
                } else if (maxX < x) {
                    selectedPoint.position = xToDistance(maxX);
                } else if ((minX <= x) && (x <= maxX)) {
                    selectedPoint.position = xToDistance(x);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Only the release of the primary pointer ends the drag. The listener receives the
                // point before selectedPoint is cleared, while favoritePoint stays set.
                if ((MotionEventCompat.getActionIndex(event) != 0)) {
                    return true;
                }
                if (selectedPoint != null && listener != null) {
                    listener.onPointReleased(selectedPoint);
                }
                selectedPoint = null;
                break;
            default:
                return true;
        }
        view.invalidate();
        return true;
    }

    /**
     * Runs only for interior points. If the point has reached or passed a neighbour's x,
     * removeWeaker decides between them. If the neighbour was removed, the method recurses against
     * the new neighbour. If the point itself was removed, or the indices tie, it stops. A dragged
     * point (0x10) therefore removes released points (0) but is removed by an endpoint (255).
     */
    private void reorderPoint(GraphPoint keyPoint) {
        int index = bpmPoints.indexOf(keyPoint);
        if (index <= 0 || index >= bpmPoints.size() - 1) {
            return;
        }

        //端は触らんまま
        float left = keyPoint.getX(this);
        GraphPoint leftPoint = bpmPoints.get(index - 1);
        GraphPoint rightPoint = bpmPoints.get(index + 1);
        if (left <= leftPoint.getX(this)) {
            //重なるほどの距離の場合、ターゲットの優先度が低ければ後退させる.同じならどうでも良い
            GraphPoint eraseItem = removeWeaker(leftPoint, keyPoint);
            if (eraseItem == null || !eraseItem.equals(leftPoint))
                return;
        } else if (rightPoint.getX(this) <= left) {
            GraphPoint eraseItem = removeWeaker(rightPoint, keyPoint);
            if (eraseItem == null || !eraseItem.equals(rightPoint))
                return;
        } else {
            return;
        }
        reorderPoint(keyPoint);
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        super.draw(context, canvas);
        // Curve lines and circles are drawn inside the graph clip, which the later restore ends.
        clipToGraph(context, canvas, getLabelWidth(context));

        Paint linePaint = createPaint(context);
        // The dashed line marks bpmBase across the plot.
        float bpmY = bpmToY(bpmBase);
        linePaint.setColor(ContextCompat.getColor(context, R.color.blue_light_800));
        drawDashedSegments(context, canvas, leftX, bpmY, rightX, bpmY, linePaint);

        linePaint.setColor(ContextCompat.getColor(context, R.color.gray_500));
        Path path = new Path();
        Paint pointStyle = createBasePaint(context);
        applyBluePaint(context, pointStyle);

        GraphPoint selectPoint = null;
        // Segments are drawn while a Path is built for the clip bounds. The selected point is only
        // remembered here, so its crosshair can be drawn after the restore, above everything else.
        for (int i = 0; i < bpmPoints.size(); i++) {
            GraphPoint point = bpmPoints.get(i);
            float x = point.getX(this);
            float y = point.getY(this);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                GraphPoint prevPoint = bpmPoints.get(i - 1);
                canvas.drawLine(prevPoint.getX(this), prevPoint.getY(this), x, y, linePaint);
                path.lineTo(x, y);
            }
            //選択点は最後にまとめて描画
            if (selectedPoint != null && selectedPoint.equals(point)) {
                selectPoint = point;
            }
        }
        // Circles are drawn in a second pass so every point sits on top of every segment.
        for (int i = 0; i < bpmPoints.size(); i++) {
            GraphPoint point = bpmPoints.get(i);
            canvas.drawCircle(point.getX(this), point.getY(this), getCircleRadius(context), pointStyle);
        }

        //クリップ範囲をカーブに沿って設定
        updateClipRegion(path);
        canvas.restore();

        //選択中ポイントは最上部
        if (selectPoint != null)
            drawPointLabels(context, canvas, selectPoint);

        RectF rectF = getGraphRect(context);
        // In favorite mode the band above the graph rectangle is shaded.
        if (favoriteMode) {
            Paint paint = createFaintPaint(context);
            canvas.drawRect(new RectF(0.0f, 0.0f, viewWidth, rectF.top), paint);
        }

        Paint favoritePointStyle = createBasePaint(context);
        applyBlueHighlightPaint(context, favoritePointStyle);

        // Stars sit at the vertical middle of the graph rectangle. Only the favorite being dragged
        // gets a position label.
        float bottom = rectF.bottom - rectF.height() / 2.0f;
        for (GraphPoint favoritePoint : favoritePoints) {
            drawStar(context, canvas, favoritePoint.getX(this), bottom, favoritePointStyle);

            if (selectedPoint != null && selectedPoint.equals(favoritePoint)) {
                drawTimeLabel(context, canvas, favoritePoint, favoritePoint.getX(this), bottom, favoritePointStyle);
            }
        }
    }

    @Override
    public void restoreState(Bundle bundle) {
        super.restoreState(bundle);
        // Each key is checked first, so a bundle without it leaves the current value unchanged.
        if (bundle.containsKey("BUNDLE_KEY_IS_FAVORITE_MODE")) {
            favoriteMode = bundle.getBoolean("BUNDLE_KEY_IS_FAVORITE_MODE");
        }
        if (bundle.containsKey("BUNDLE_KEY_SELECT_FAVORITE_POINT")) {
            favoritePoint = (GraphPoint) bundle.getSerializable("BUNDLE_KEY_SELECT_FAVORITE_POINT");
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Switching mode in either direction clears the selection, and also removes the current
     * favorite if it has no linked track.
     */
    public void setFavoriteMode(boolean isFavoriteMode) {
        favoriteMode = isFavoriteMode;
        clearFavoritePoint();
    }

    /**
     * Matches a favorite by exact float equality of position; if several match, the last one is
     * replaced. The new point is marked favorite and takes over favoritePoint when positions
     * match. If nothing matches, nothing changes.
     */
    public void replacePoint(GraphPoint point) {
        if (point == null) {
            return;
        }

        GraphPoint targetPoint = null;
        for (GraphPoint graphPoint : favoritePoints) {
            if (graphPoint.position == point.position) {
                targetPoint = graphPoint;
            }
        }

        if (targetPoint != null) {
            point.favorite = true;
            favoritePoints.set(favoritePoints.indexOf(targetPoint), point);

            if (favoritePoint != null && favoritePoint.position == point.position) {
                favoritePoint = point;
            }
        }
    }

    @Override
    public boolean onTouchEvent(Context context, View view, MotionEvent event) {
        // Favorite mode handles the event entirely on its own path and never calls
        // super.onTouchEvent.
        if (favoriteMode) {
            return handleFavoriteTouch(context, view, event);
        }

        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        // Clamps y to the plot so yToBpm stays inside the BPM range.
        if (y < marginTop) {
            y = marginTop;
        } else if (y > baseline) {
            y = baseline;
        }
        int bpm = yToBpm(y);
        // bpmY is the touch height snapped to a whole BPM, and hit-testing uses it.
        float bpmY = bpmToY(bpm);
        int insertIndex;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // insertIndex becomes the index of the first point lying to the right of x. It
                // stays 0 when no such point is found, and the loop stops early if a point is
                // touched.
                insertIndex = 0;

                if (event.getPointerCount() != 1) {
                    break;
                }
                //クリックしたら何かしら処理
                for (GraphPoint point : bpmPoints) {
                    if (point.isTouched(context, this, x, bpmY)) {
                        selectedPoint = point;
                        break;
                    }
                    if (x < point.getX(this)) {
                        if (insertIndex == 0) {
                            insertIndex = bpmPoints.indexOf(point);
                        }
                    }
                }

                //無い場合作成
                if (selectedPoint != null) {
                    break;
                }
                // Curves are limited to ten points.
                if (bpmPoints.size() >= 10) {
                    break;
                }
                //先頭、終端は全く編集不可
                if ((insertIndex == 0) || (insertIndex == bpmPoints.size())) {
                    break;
                }

                float posX = xToDistance(x);
                GraphPoint graphPoint = new GraphPoint(posX, bpm);
                // New points are only created when the touch lies near the existing curve.
                if (!isNearCurve(context, graphPoint)) {
                    break;
                }

                // The new point is selected right away so the same gesture can drag it.
                bpmPoints.add(insertIndex, graphPoint);
                view.invalidate();
                selectedPoint = graphPoint;
                break;
            case MotionEvent.ACTION_MOVE:
                if ((selectedPoint == null) || (MotionEventCompat.getActionIndex(event) != 0)) {
                    break;
                }

                //ドラッグ動作の時に位置を変えるのでindexをその時に計算
                int index = bpmPoints.indexOf(selectedPoint);
                if (index == -1)
                    break;

                //邪魔にならぬよう更新も含めて固定
                boolean isFixIndex = (index == 0) || (index == bpmPoints.size() - 1);
                if (isFixIndex) {
                    selectedPoint.bpm = bpm;
                    //左右はひっぱらない
                } else {
                    selectedPoint.bpm = bpm;
                    selectedPoint.position = xToDistance(x);
                    // A dragged point is raised to index 0x10 so reorderPoint ranks it above
                    // released points and below the endpoints.
                    selectedPoint.index = 0x10;

                    //近傍に重なっているものがあれば重要でない方を除去
                    reorderPoint(selectedPoint);
                    //重複により削除された可能性あり
                    if (!bpmPoints.contains(selectedPoint))
                        selectedPoint = null;
                }
                view.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                //掴んだ状態を解除
                if ((MotionEventCompat.getActionIndex(event) != 0)) {
                    break;
                }
                if (selectedPoint != null) {
                    index = bpmPoints.indexOf(selectedPoint);
                    //先頭・最終もindex減らさず
                    if (!((index == 0) || (index == bpmPoints.size() - 1))) {
                        // A released interior point drops back to index 0, so a later drag of
                        // another point can remove it.
                        selectedPoint.index = 0;
                    }
                }
                selectedPoint = null;
                view.invalidate();
                break;
        }
        // Every action ends here, and super's result is returned.
        return super.onTouchEvent(context, view, event);
    }

    @Override
    public void initDimensions(Context context, Canvas canvas) {
        super.initDimensions(context, canvas);
        //endpointsは常に残すように
        if (bpmPoints.isEmpty()) {
            GraphPoint leftPoint = new GraphPoint(xToDistance(leftX), bpmBase);
            leftPoint.index = 255;
            GraphPoint rightPoint = new GraphPoint(xToDistance(rightX), bpmBase);
            rightPoint.index = 255;

            bpmPoints.add(leftPoint);
            bpmPoints.add(rightPoint);
        }
    }

    /**
     * A favorite is removed only when no track is linked to it.
     */
    public void removeUnlinkedPoint(GraphPoint point) {
        if (point.track == null) {
            removeFavoritePoint(point);
        }
    }

    @Override
    protected int getGridColor(Context context) {
        // The grid turns yellow in favorite mode or whenever any favorite exists.
        if (favoriteMode || !favoritePoints.isEmpty()) {
            return ContextCompat.getColor(context, R.color.yellow_a400);
        } else {
            return super.getGridColor(context);
        }
    }

    public CurveEditor(ExerciseSession session) {
        super(session);
        this.session = session;

        //set index
        final List<GraphPoint> bpmPoints = this.getBpmPoints();
        // Loaded curves get endpoint priority on their first and last points, the same as curves
        // seeded in initDimensions.
        if (!bpmPoints.isEmpty()) {
            bpmPoints.get(0).index = 255;
            bpmPoints.get(bpmPoints.size() - 1).index = 255;
        }
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putBoolean("BUNDLE_KEY_IS_FAVORITE_MODE", favoriteMode);
        bundle.putSerializable("BUNDLE_KEY_SELECT_FAVORITE_POINT", favoritePoint);
        return bundle;
    }

    /**
     * Matches by exact float equality of position and removes the last match. Returns whether
     * anything was removed.
     */
    public boolean removeFavoritePoint(GraphPoint point) {
        GraphPoint targetPoint = null;
        for (GraphPoint graphPoint : favoritePoints) {
            if (graphPoint.position == point.position) {
                targetPoint = graphPoint;
            }
        }

        if (targetPoint != null) {
            favoritePoints.remove(targetPoint);
            return true;
        }

        return false;
    }

    public GraphPoint getFavoritePoint() {
        return favoritePoint;
    }

    /**
     * Removes the first favorite at the same position as favoritePoint, but only if it has no
     * linked track. Both references are cleared in every case.
     */
    public void clearFavoritePoint() {
        if (favoritePoint != null) {
            GraphPoint targetPoint = null;
            for (GraphPoint graphPoint : favoritePoints) {
                if (graphPoint.position == favoritePoint.position) {
                    targetPoint = graphPoint;
                    break;
                }
            }
            if (targetPoint != null && targetPoint.track == null) {
                favoritePoints.remove(targetPoint);
            }
        }
        favoritePoint = null;
        selectedPoint = null;
    }

    public boolean isFavoriteMode() {
        return favoriteMode;
    }

    public synchronized boolean hasSelectedPoint() {
        return this.selectedPoint != null;
    }

    /**
     * onPointReleased fires when a favorite drag ends. onLimitReached fires when a new favorite is
     * refused because five exist.
     */
    public interface Listener {
        void onPointReleased(GraphPoint point);

        void onLimitReached();
    }
}
