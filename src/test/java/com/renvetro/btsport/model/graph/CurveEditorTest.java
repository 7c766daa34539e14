/*
 * Drives CurveEditor and BpmCursor through touches on a BpmGraphView laid out at 320 x 300, then
 * checks their point lists. Touch coordinates come from the engine itself (distanceToX, bpmToY,
 * getGraphRect), so the tests do not depend on the graph's margins. released and limits record the
 * editor listener's callbacks. JUnit creates a new instance for each test, so both start empty.
 */
package com.renvetro.btsport.model.graph;

import android.graphics.RectF;
import android.view.View;

import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.view.graph.BpmGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The curve editor's and the base cursor's rules, driven by touches on a laid-out graph view. */
@RunWith(RobolectricTestRunner.class)
public class CurveEditorTest {
    /**
     * Every point handed to onPointReleased, in order.
     */
    private final List<GraphPoint> released = new ArrayList<>();
    /**
     * Number of onLimitReached calls.
     */
    private int limits;

    /** A 10 km plan from 50 to 200 BPM with base 100, on a 320 x 300 graph. */
    private static BpmGraphView graph(Graph engine) {
        // Measured, laid out and drawn before any touch or any use of the engine's coordinate
        // helpers.
        BpmGraphView view = new BpmGraphView(AppHost.app(), null);
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 300);
        view.setGraphEngine(engine);
        AppHost.draw(view);
        return view;
    }

    private static ExerciseSession plan() {
        ExerciseSession session = new ExerciseSession();
        session.setDistance(10.0);
        session.bpmMin = 50;
        session.bpmMax = 200;
        session.bpmBase = 100;
        return session;
    }

    private CurveEditor editor() {
        CurveEditor editor = new CurveEditor(plan());
        editor.setListener(new CurveEditor.Listener() {
            @Override
            public void onPointReleased(GraphPoint point) {
                released.add(point);
            }

            @Override
            public void onLimitReached() {
                limits++;
            }
        });
        return editor;
    }

    private static float x(Graph graph, float km) {
        return graph.distanceToX(km);
    }

    private static void tap(View view, float x, float y) {
        // A drag that starts and ends on the same spot.
        AppHost.drag(view, x, y, x, y);
    }

    @Test
    public void curvePointsAreAddedNearTheCurveUpToTenAndADraggedPointReplacesTheOneItReaches() {
        CurveEditor editor = editor();
        BpmGraphView view = graph(editor);
        List<GraphPoint> points = editor.getBpmPoints();
        // A new plan starts with two points, at 0 and 10 km.
        assertEquals(2, points.size());
        float base = editor.bpmToY(100);

        // 180 BPM is 80 above a flat curve at 100, too far to add a point.
        tap(view, x(editor, 5), editor.bpmToY(180));
        assertEquals("far from the curve", 2, points.size());
        // Nine taps on the curve, but only 8 fit beside the 2 ends. Points 0 to 8 are at 0 to 8
        // km, so the 9 km tap is refused and index 9 stays the 10 km end.
        for (int km = 1; km <= 9; km++) {
            tap(view, x(editor, km), base);
        }
        assertEquals("at most ten points", 10, points.size());
        assertEquals(8, points.get(8).position, 0.1);

        // Drag arguments are successive x, y pairs. The end is pulled toward 9.5 km at 150 BPM,
        // but only its BPM follows.
        AppHost.drag(view, x(editor, 10), base, x(editor, 9.5f), editor.bpmToY(150), x(editor, 9.5f), editor.bpmToY(150));
        assertEquals("an end keeps its place", 10, points.get(9).position, 1e-3);
        assertEquals(150, points.get(9).bpm, 1);

        GraphPoint three = points.get(3);
        // Point 3 is at 3 km; it is dragged past the 4 km point to 4.2 km.
        AppHost.drag(view, x(editor, 3), base, x(editor, 3.5f), editor.bpmToY(120), x(editor, 4.2f), editor.bpmToY(120),
                x(editor, 4.2f), editor.bpmToY(120));
        assertEquals("the point at 4 km is gone", 9, points.size());
        assertSame(three, points.get(3));
        assertEquals(4.2, three.position, 0.1);
        assertEquals(120, three.bpm, 1);

        // The points are now at 0, 1, 2, 4.2, 5, 6, 7, 8 and 10 km, so index 7 is the 8 km point.
        // It is dragged beyond the 10 km end.
        GraphPoint eight = points.get(7);
        AppHost.drag(view, x(editor, 8), base, x(editor, 9), base, x(editor, 10.5f), base, x(editor, 10.5f), base);
        assertFalse("a point dragged onto an end goes", points.contains(eight));
        assertEquals(8, points.size());
        // The 10 km end is what remains at index 7.
        assertEquals(10, points.get(7).position, 1e-3);
    }

    @Test
    public void favouritesAreAddedUpToFiveKeptWhenLinkedAndDroppedWhenNot() {
        CurveEditor editor = editor();
        editor.setFavoriteMode(true);
        BpmGraphView view = graph(editor);
        List<GraphPoint> favourites = editor.getFavoritePoints();
        // Favourites are taken only inside this band; taps use its vertical centre.
        RectF band = editor.getGraphRect(AppHost.app());

        tap(view, x(editor, 1), editor.bpmToY(120));
        assertEquals("outside the band", 0, favourites.size());
        tap(view, x(editor, 5), band.centerY());
        assertEquals(1, favourites.size());
        GraphPoint first = released.get(0);
        // The favourite just added is also the selected one.
        assertSame(first, editor.getFavoritePoint());
        editor.removeUnlinkedPoint(first);
        assertEquals("picker cancelled", 0, favourites.size());

        tap(view, x(editor, 5), band.centerY());
        // A point with a track at the same position replaces the selected favourite, and
        // replacePoint marks it favourite.
        GraphPoint linked = new GraphPoint(released.get(1).position, 0);
        linked.track = new TrackRow();
        editor.replacePoint(linked);
        assertSame(linked, favourites.get(0));
        assertTrue(linked.favorite);
        editor.removeUnlinkedPoint(linked);
        editor.clearFavoritePoint();
        assertEquals("a linked favourite stays", 1, favourites.size());

        tap(view, x(editor, 7), band.centerY());
        tap(view, x(editor, 2), band.centerY());
        // The favourites at 2, 5 and 7 km are kept sorted by position.
        assertEquals(3, favourites.size());
        assertEquals("kept in order", 2, favourites.get(0).position, 0.1);
        // Setting favourite mode again drops the last tapped point at 2 km, which has no track,
        // and leaves 2 favourites.
        editor.setFavoriteMode(true);
        assertEquals("the unlinked selected one is dropped", 2, favourites.size());

        // The linked favourite at 5 km is dragged toward 9 km but stops before the 7 km favourite.
        AppHost.drag(view, x(editor, 5), band.centerY(), x(editor, 8), band.centerY(), x(editor, 9), band.centerY());
        assertSame(linked, released.get(released.size() - 1));
        assertTrue("not past its neighbour", linked.position < 7);
        for (float km : new float[] { 1, 3, 9 }) {
            tap(view, x(editor, km), band.centerY());
        }
        // Three more taps make five, the most allowed; the sixth, at 4 km, is refused and reported
        // once through onLimitReached.
        assertEquals(5, favourites.size());
        assertEquals(0, limits);
        tap(view, x(editor, 4), band.centerY());
        assertEquals(5, favourites.size());
        assertEquals(1, limits);
        // Returns true when the point was in the list and is removed.
        assertTrue(editor.removeFavoritePoint(linked));
        assertEquals(4, favourites.size());
    }

    @Test
    public void baseCursorMovesOnlyFromNearTheBaseWithinTheRange() {
        BpmCursor cursor = new BpmCursor(plan());
        BpmGraphView view = graph(cursor);
        // Grabbed at 130 BPM, 30 away from the base of 100, so the drag does nothing.
        AppHost.drag(view, 100, cursor.bpmToY(130), 100, cursor.bpmToY(160), 100, cursor.bpmToY(160));
        assertEquals("grabbed too far from the base", 100, cursor.bpmBase);
        // Grabbed at 110 BPM, close enough. y = -50 lies above the view and clamps to the top of
        // the range, 200. The release at y = 400, below the 300 px view, leaves it there.
        AppHost.drag(view, 100, cursor.bpmToY(110), 100, cursor.bpmToY(140), 100, -50, 100, 400);
        assertEquals("the release keeps the last place it showed", 200, cursor.bpmBase);
        // From 200 BPM down to y = 299, inside the view, the base reaches the range's lower end,
        // 50.
        AppHost.drag(view, 100, cursor.bpmToY(200), 100, 290, 100, 299);
        assertEquals(50, cursor.bpmBase);
    }
}
