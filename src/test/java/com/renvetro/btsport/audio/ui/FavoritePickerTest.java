/*
 * Robolectric test of the favourite picker as the curve editor uses it. The test opens the plan
 * screen, hands it an ExerciseSession as the base line's Next would, and turns on adding
 * favourites. tapGraph taps the graph, which makes the plan start the picker for a result. The
 * test launches the picker with that request, acts in it, and passes the picker's result intent
 * back through receiveResult, so the plan handles it as on a real return. The w320dp qualifier
 * gives a narrow screen on which the chosen favourite's row must still fit.
 */
package com.renvetro.btsport.audio.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.activity.FavoriteSelectActivity;
import com.renvetro.btsport.activity.PlayListActivity;
import com.renvetro.btsport.fragment.run.PlaylistActionListener;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.graph.CurveEditor;
import com.renvetro.btsport.model.graph.GraphPoint;
import com.renvetro.btsport.view.graph.BpmGraphView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The favourite picker, opened from the curve editor for a new favourite point. */
@RunWith(RobolectricTestRunner.class)
public class FavoritePickerTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** Taps the curve editor's graph at the given fraction of its width; returns the picker's request. */
    private static ShadowActivity.IntentForResult tapGraph(Activity plan, float at) {
        // The graph is drawn once into an off-screen bitmap before its area is read, so the tap is
        // placed on the area as drawn. at is 0 for the left edge and 1 for the right, and the tap
        // is at the vertical centre.
        BpmGraphView graph = plan.findViewById(R.id.view_graph);
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF area = ((CurveEditor) graph.getGraphEngine()).getGraphRect(plan);
        float x = area.left + area.width() * at;
        long now = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, area.centerY(), 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, area.centerY(), 0));
        AppHost.idle(0);
        // The picker request the plan started after idling, or null if the tap started nothing.
        return shadowOf(plan).getNextStartedActivityForResult();
    }

    private static GraphPoint point(Activity picker) {
        // The result intent carries the chosen GraphPoint, serialised under RESULT_SELECT_POINT.
        // On cancel it still carries a point, whose track is null.
        return (GraphPoint) shadowOf(picker).getResultIntent().getSerializableExtra(FavoriteSelectActivity.RESULT_SELECT_POINT);
    }

    @Test
    @Config(qualifiers = "w320dp")
    public void aTrackWithBpmIsReturnedForTheCurvePointCancelReturnsNone() throws Exception {
        Activity main = Music.startWithLibrary(dir.getRoot());
        AppPreferences.setNeedTutorialFavorite(main, false); // seen before
        AppHost.click(main, R.id.button_create);
        Activity plan = AppHost.follow(main);
        // A 5.0 distance with a BPM range of 100 to 200 around a base of 150 gives the editor a
        // curve to place favourite points on.
        ExerciseSession session = new ExerciseSession();
        session.setDistance(5.0);
        session.bpmMax = 200;
        session.bpmMin = 100;
        session.bpmBase = 150;
        ((PlaylistActionListener.Callbacks) plan).onCurveEditRequested(session); // the base line's Next
        AppHost.idle(100);
        AppHost.click(plan, R.id.button_favorite);

        // A tap in the middle of the graph makes the plan request FavoriteSelectActivity.
        ShadowActivity.IntentForResult request = tapGraph(plan, 0.5f);
        Activity picker = AppHost.launch(FavoriteSelectActivity.class, request.intent);
        assertTrue(AppHost.visibleTexts(picker).contains("Select Favorite Song"));
        Music.tab(picker, 2);
        // Gamma has no analysed BPM, so tapping it leaves the picker open; alpha (150) is taken at
        // once with RESULT_OK.
        AppHost.tapRow(Music.list(picker, 2), "Gamma");
        assertFalse("a track without BPM is not taken", picker.isFinishing());
        AppHost.tapRow(Music.list(picker, 2), "alpha");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("alpha", point(picker).track.title);
        // The picker's result is delivered to the plan as the system would on return.
        shadowOf(plan).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        AppHost.idle(0);
        TextView title = plan.findViewById(R.id.layout_select_favorite_area).findViewById(R.id.textView_title);
        assertEquals("alpha", title.getText().toString());
        // The title's text area, its width less total padding, must be at least the measured width
        // of "alpha".
        assertTrue("the title has room for its text", title.getWidth() - title.getTotalPaddingLeft()
                - title.getTotalPaddingRight() >= title.getPaint().measureText("alpha"));
        int screen = plan.getWindow().getDecorView().getWidth();
        // Each of the favourite row's buttons must have a width and lie between 0 and the decor
        // view's width, in window coordinates.
        for (int id : new int[] {R.id.button_delete, R.id.button_edit, R.id.button_close}) {
            View button = plan.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(plan.getResources().getResourceEntryName(id) + " lies inside the screen", button.getWidth() > 0 && at[0] >= 0
                    && at[0] + button.getWidth() <= screen);
        }

        // A second point is requested near the left edge of the graph.
        request = tapGraph(plan, 0.1f);
        picker = AppHost.launch(FavoriteSelectActivity.class, request.intent);
        // menu_item_cancel closes the picker with RESULT_CANCELED.
        AppHost.menu(picker, R.id.menu_item_cancel);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(point(picker).track);
        shadowOf(plan).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(picker).getResultIntent());
        AppHost.idle(0);
        CurveEditor editor = (CurveEditor) ((BpmGraphView) plan.findViewById(R.id.view_graph)).getGraphEngine();
        // The point returned without a track is removed, leaving only alpha's point.
        assertEquals("the point without a track is dropped", 1, editor.getFavoritePoints().size());
        assertEquals("alpha", editor.getFavoritePoints().get(0).track.title);
    }
}
