/*
 * Drives the new-plan screens end to end through AppHost: the goal dialog, the base-BPM cursor,
 * the curve editor with its points and favourite band, run setup, and finally the start of
 * RunActivity carrying an ExerciseSession. Every test starts from a first start under its own
 * temporary folder, runs analysis, then opens a new plan. Tutorials appear as overlays only the
 * first time; tapAwayOverlay runs the action, dismisses any overlay and tells whether one was
 * shown. A graph must be drawn with AppHost.draw before its engine's coordinates, such as leftX or
 * bpmToY, give real values.
 */
package com.renvetro.btsport.fragment.run;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.activity.RunActivity;
import com.renvetro.btsport.model.AppSettings;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.graph.BpmCursor;
import com.renvetro.btsport.model.graph.CurveEditor;
import com.renvetro.btsport.model.graph.GraphPoint;
import com.renvetro.btsport.model.graph.StaticPaceGraph;
import com.renvetro.btsport.view.graph.BpmGraphView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewPlanTest {
    /**
     * A fresh root for each test, so stored settings and tracks do not carry over between tests.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The plan screen is opened only after analysis has run on the first-started app.
     */
    private Activity startPlan() throws Exception {
        Activity main = RunPlans.firstStart(dir.getRoot());
        RunPlans.analyse(main);
        return RunPlans.newPlan(main);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the goal dialog of the field, turns its two wheels and answers it. */
    private static void goal(Activity plan, int field, int integral, int fractional, int answer) {
        // The dialog is looked up again for each wheel, so the helper always works on the dialog
        // that is currently shown.
        AppHost.click(plan, field);
        AppHost.turn((NumberPicker) AppHost.dialog().findViewById(R.id.numberPicker_integral), integral);
        AppHost.turn((NumberPicker) AppHost.dialog().findViewById(R.id.numberPicker_fractional), fractional);
        AppHost.press(answer);
    }

    private static boolean nextEnabled(Activity plan) {
        return plan.findViewById(R.id.button_next).isEnabled();
    }

    /** The graph of the plan's screen shown by a fragment of that type. */
    private static BpmGraphView graph(Activity plan, Class<? extends android.support.v4.app.Fragment> screen) {
        return AppHost.fragment(plan, screen).getView().findViewById(R.id.view_graph);
    }

    private static CurveEditor editor(Activity plan) {
        // On the curve-editing screen the graph's engine is a CurveEditor, which the tests use to
        // turn BPM and position into coordinates.
        return (CurveEditor) graph(plan, BpmLineModifyFragment.class).getGraphEngine();
    }

    /** Taps the favourite band of the curve editor at a share of the graph's width. */
    private static void tapBand(Activity plan, float share) {
        View graph = graph(plan, BpmLineModifyFragment.class);
        // Drawing first lays out the graph, so leftX, rightX and the band rectangle hold on-screen
        // values.
        AppHost.draw(graph);
        CurveEditor editor = editor(plan);
        RectF band = editor.getGraphRect(plan);
        // A share of 0 is the left edge of the plot and 1 is its right edge.
        float x = editor.leftX + share * (editor.rightX - editor.leftX);
        // Start and end are the same point, so the drag acts as a tap at the band's vertical
        // centre.
        AppHost.drag(graph, x, band.centerY(), x, band.centerY());
    }

    @Test
    public void planFromGoalThroughCurveAndFavouriteToRun() throws Exception {
        Activity plan = startPlan();
        // Turning the wheels 2 and 5 steps from 0.0 gives the distance goal 2.5.
        goal(plan, R.id.textView_input_distance, 2, 5, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2.5", text(plan, R.id.textView_input_distance));
        assertTrue(nextEnabled(plan));

        // The first press of next shows the base tutorial as a full-screen dialog.
        assertTrue("the base tutorial shows", AppHost.tapAwayOverlay(() -> AppHost.click(plan, R.id.button_next)));
        assertTrue("over the whole screen", (ShadowDialog.getLatestDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        BpmGraphView graph = graph(plan, BpmBaseLineFragment.class);
        AppHost.draw(graph);
        BpmCursor cursor = (BpmCursor) graph.getGraphEngine();
        // The cursor starts at a base of 100 BPM; dragging it to 130 through 115 leaves it within
        // 1 BPM of 130.
        assertEquals(100, cursor.bpmBase);
        AppHost.drag(graph, 150, cursor.bpmToY(100), 150, cursor.bpmToY(115), 150, cursor.bpmToY(130), 150, cursor.bpmToY(130));
        assertEquals(130, cursor.bpmBase, 1);

        AppHost.click(plan, R.id.button_next);
        graph = graph(plan, BpmLineModifyFragment.class);
        AppHost.draw(graph);
        CurveEditor editor = editor(plan);
        // The list is the editor's own, so later drags change it in place and the asserts see the
        // changes.
        List<GraphPoint> points = editor.getBpmPoints();
        assertEquals("the two ends", 2, points.size());
        float base = editor.bpmToY(points.get(0).bpm);
        float width = editor.rightX - editor.leftX;
        // Each tap on the line at 25%, 50% and 75% of the width adds a point: 2 ends plus 3 taps
        // gives 5.
        for (float share : new float[] { 0.25f, 0.5f, 0.75f }) {
            AppHost.drag(graph, editor.leftX + share * width, base, editor.leftX + share * width, base);
        }
        assertEquals(5, points.size());
        // Points are kept in x order, so index 3 is the 75% point, which is then dragged up to 160
        // BPM.
        float last = points.get(3).getX(editor);
        AppHost.drag(graph, last, base, last, editor.bpmToY(145), last, editor.bpmToY(160), last, editor.bpmToY(160));
        assertEquals(160, points.get(3).bpm, 1);
        float quarter = points.get(1).getX(editor);
        float mid = points.get(2).getX(editor);
        // Dragging the 25% point across to 1 pixel past the 50% point replaces that neighbour,
        // leaving 4 points with the moved one at index 1, at mid + 1.
        AppHost.drag(graph, quarter, base, (quarter + mid) / 2, base, mid + 1, base, mid + 1, base);
        assertEquals("the point dragged onto its neighbour replaced it", 4, points.size());
        assertEquals(mid + 1, points.get(1).getX(editor), 1);

        assertTrue("the favourite tutorial shows", AppHost.tapAwayOverlay(() -> AppHost.click(plan, R.id.button_favorite)));
        // A tap at 60% of the band opens the track picker, and choosing "Fast" shows the favourite
        // area with that title.
        tapBand(plan, 0.6f);
        RunPlans.pickFavourite(plan, "Fast");
        assertEquals(View.VISIBLE, plan.findViewById(R.id.layout_select_favorite_area).getVisibility());
        assertEquals("Fast", text(plan, R.id.textView_title));

        AppHost.click(plan, R.id.button_next);
        // The setup screen shows the plan as a StaticPaceGraph, with pitch control off at first.
        assertTrue(graph(plan, RunSetupFragment.class).getGraphEngine() instanceof StaticPaceGraph);
        assertEquals(plan.getString(R.string.text_pitch_control_off), text(plan, R.id.textView));
        AppHost.click(plan, R.id.layout_pitch_control_area);
        // Five steps of the pitch wheel show "0.5%", which reaches the session as a factor of 1 +
        // 0.5 / 100 = 1.005.
        AppHost.turn((NumberPicker) AppHost.dialog().findViewById(R.id.numberPicker), 5);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0.5%", text(plan, R.id.textView));
        AppHost.click(plan, R.id.switch_race_notification);
        AppHost.click(plan, R.id.button_next);

        // The last next starts RunActivity and finishes the plan screen.
        Intent run = shadowOf(plan).getNextStartedActivity();
        assertEquals(RunActivity.class.getName(), run.getComponent().getClassName());
        assertTrue(plan.isFinishing());
        ExerciseSession session = (ExerciseSession) run.getSerializableExtra("RunActivity.KEY_BUNDLE_RUN_CONTENTS");
        assertEquals(2.5, session.getDistance().getDecimal(), 1e-9);
        // The session keeps the base chosen on the cursor and the merged curve: start, moved
        // point, the 160 BPM point at index 2, and end.
        assertEquals(cursor.bpmBase, session.bpmBase);
        assertEquals(4, session.getBpmPoints().size());
        assertEquals(160, session.getBpmPoints().get(2).bpm, 1);
        assertEquals(1, session.getFavoritePoints().size());
        // The one favourite carries the picked track, whose BPM is about 150, within 3.
        assertEquals(150, session.getFavoritePoints().get(0).track.getBpm(), 3);
        assertEquals(1.005, session.pitchControl, 1e-9);
        assertTrue("race notices on", session.raceNotification);
    }

    @Test
    public void goalIsOneValueAboveZero() throws Exception {
        Activity plan = startPlan();
        AppHost.click(plan, R.id.textView_input_distance);
        // The picker opens at 0.0 with its positive button disabled, so it cannot set a zero
        // distance.
        assertFalse("0.0 km can't be set", ((android.support.v7.app.AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        AppHost.press(DialogInterface.BUTTON_NEGATIVE);

        // A zero time goal can be set and shows "00:00", but next stays disabled.
        goal(plan, R.id.textView_input_time, 0, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals("00:00", text(plan, R.id.textView_input_time));
        assertFalse("a zero goal", nextEnabled(plan));

        // Setting a distance clears the time goal, because only one goal is kept.
        goal(plan, R.id.textView_input_distance, 1, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", text(plan, R.id.textView_input_time));
        assertTrue(nextEnabled(plan));
        // Turns count from the goal already set: 1.0 turned by 1 and 3 gives 2.3, and turning by 0
        // and 0 then keeps 2.3.
        goal(plan, R.id.textView_input_distance, 1, 3, DialogInterface.BUTTON_POSITIVE);
        goal(plan, R.id.textView_input_distance, 0, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals("the picker opens at the goal set", "2.3", text(plan, R.id.textView_input_distance));

        // A time of 1 h 30 min clears the distance in turn, and a cancelled distance dialog
        // changes neither goal.
        goal(plan, R.id.textView_input_time, 1, 30, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", text(plan, R.id.textView_input_distance));
        goal(plan, R.id.textView_input_distance, 3, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", text(plan, R.id.textView_input_distance));
        assertEquals("01:30", text(plan, R.id.textView_input_time));

        assertTrue(AppHost.tapAwayOverlay(() -> AppHost.click(plan, R.id.button_next)));
        BpmBaseLineFragment baseLine = AppHost.fragment(plan, BpmBaseLineFragment.class);
        ExerciseSession session = baseLine.runContents;
        // A time goal gives a session that is not a distance run and stores 90 minutes as 5400000
        // ms.
        assertFalse(session.isRunDistance());
        assertEquals(5400000L, session.getDistance().getInteger());
        assertEquals(AppSettings.getLimitBpm(), session.bpmMax);
        assertEquals(50, session.bpmMin);
        assertEquals(100, session.bpmBase);

        // Going back and pressing next again reaches the base-line screen without the tutorial.
        plan.onBackPressed();
        AppHost.idle(0);
        assertFalse("the tutorial shows once", AppHost.tapAwayOverlay(() -> AppHost.click(plan, R.id.button_next)));
        assertNotNull(AppHost.fragment(plan, BpmBaseLineFragment.class));
    }

    @Test
    public void favouritesChangeDeleteLimitAndTheConfirmOnBack() throws Exception {
        Activity plan = startPlan();
        // The goal, the base line and the curve editor are passed straight through to reach the
        // favourites.
        goal(plan, R.id.textView_input_distance, 1, 0, DialogInterface.BUTTON_POSITIVE);
        AppHost.tapAwayOverlay(() -> AppHost.click(plan, R.id.button_next));
        AppHost.click(plan, R.id.button_next);
        assertTrue(AppHost.tapAwayOverlay(() -> AppHost.click(plan, R.id.button_favorite)));
        // The button is pressed twice more, and the favourite tutorial does not come back.
        AppHost.click(plan, R.id.button_favorite);
        assertFalse("the tutorial shows once", AppHost.tapAwayOverlay(() -> AppHost.click(plan, R.id.button_favorite)));
        List<GraphPoint> favourites = editor(plan).getFavoritePoints();

        tapBand(plan, 0.1f);
        // Closing the picker without choosing a track adds no favourite.
        RunPlans.pickFavourite(plan, null);
        assertEquals("no track picked, no favourite", 0, favourites.size());
        tapBand(plan, 0.1f);
        RunPlans.pickFavourite(plan, "Slow");
        assertEquals("Slow", text(plan, R.id.textView_title));
        // Editing swaps the track of the same favourite, so the count stays at 1.
        AppHost.click(plan, R.id.button_edit);
        RunPlans.pickFavourite(plan, "Fast");
        assertEquals("Fast", text(plan, R.id.textView_title));
        assertEquals(1, favourites.size());
        assertEquals("Fast", favourites.get(0).track.getTitle(plan));
        // Deleting removes the favourite, shows a success toast and hides the favourite area.
        AppHost.click(plan, R.id.button_delete);
        assertEquals(plan.getString(R.string.text_delete_favorite_music_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, favourites.size());
        assertEquals(View.GONE, plan.findViewById(R.id.layout_select_favorite_area).getVisibility());

        // Five favourites at 10%, 30%, 50%, 70% and 90%, alternating between "Slow" and "Fast".
        for (int i = 0; i < 5; i++) {
            tapBand(plan, 0.1f + 0.2f * i);
            RunPlans.pickFavourite(plan, i % 2 == 0 ? "Slow" : "Fast");
        }
        // A sixth tap shows the over-limit error instead of a picker, so the count stays at 5.
        tapBand(plan, 0.2f);
        assertTrue(AppHost.dialogTexts(null).contains(plan.getString(R.string.text_setting_error_favorite_over)));
        assertEquals(5, favourites.size());
        AppHost.press(DialogInterface.BUTTON_POSITIVE);

        // Back from the curve editor asks before discarding the graph: the negative answer stays
        // on the editor, the positive one returns to the base line.
        plan.onBackPressed();
        AppHost.idle(0);
        assertTrue(AppHost.dialogTexts(null).contains(plan.getString(R.string.text_setting_delete_settings_graph)));
        AppHost.press(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(AppHost.fragment(plan, BpmLineModifyFragment.class));
        plan.onBackPressed();
        AppHost.idle(0);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(AppHost.fragment(plan, BpmBaseLineFragment.class));
    }
}
