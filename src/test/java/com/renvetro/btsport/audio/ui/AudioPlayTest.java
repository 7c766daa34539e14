/*
 * Robolectric tests that drive the player screen from start to finish. Each test first calls
 * startOnTrackTab. It starts the app on the three-track library, shows the Music screen's Track
 * tab, and registers a listener that adds every byte handed to an AudioTrack into written. open
 * then taps a title, builds the player from the intent the main screen started, and idles. The
 * tests judge playback from that byte count and the playback manager's state, and drive pause,
 * resume and teardown through the returned controller. bpmRow reads the saved BPM back from the
 * provider.
 */
package com.renvetro.btsport.audio.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.app.AlertDialog;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppApplication;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.activity.AudioPlayActivity;
import com.renvetro.btsport.model.database.AppContract;
import com.renvetro.btsport.model.manager.AudioPlaybackManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player: a track tapped in the Track tab plays, pauses with the screen, seeks, and takes a tapped BPM. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayTest {
    /**
     * Bytes the whole five-second track writes: 5 s × 22050 a second × 4 bytes = 441000, the same
     * rate and width the seek check below uses.
     */
    private static final int TRACK_BYTES = 5 * 22050 * 4;

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * A one-slot array so the audio listener lambda can add to it; the seek step resets it to 0 so
     * it counts only what follows.
     */
    private final int[] written = new int[1];

    private Activity main;

    /** The Track tab's track opened, with the player's controller to move it through its lifecycle. */
    private ActivityController<AudioPlayActivity> open(String title) {
        // This needs the Track tab (list 2) on screen, so startOnTrackTab must have run first.
        // Each call takes the main screen's next started intent, so every tap here is matched by
        // exactly one build. setup() runs create, start and resume before the controller is
        // returned.
        AppHost.tapRow(Music.list(main, 2), title);
        ActivityController<AudioPlayActivity> player = Robolectric.buildActivity(AudioPlayActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        AppHost.idle(0);
        return player;
    }

    private static AudioPlaybackManager playback() {
        return AppApplication.getService().getPlayerManager();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the pad's centre once after each given number of milliseconds. */
    private static String tap(Activity player, int... gaps) {
        ShadowChoreographer.setPaused(true); // frames wait for the clock instead of moving it
        View pad = player.findViewById(R.id.view_bpm_animation);
        // Each gap moves the shadow clock before its touch, so the pad sees exactly these
        // intervals; a gap of 0 taps at the current time. Only ACTION_DOWN is sent.
        for (int gap : gaps) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(gap));
            long now = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 2f, 0));
        }
        AppHost.idle(0);
        return text(player, R.id.textView_bpm_calculation);
    }

    private static String bpmRow(String file) {
        // Matches the track by a path ending in "/" plus the file name, and formats the first row,
        // e.g. "150 auto 120 user 150 by user". The " by user" suffix appears only when
        // is_user_create is 1.
        Cursor c = AppHost.app().getContentResolver().query(AppContract.MusicBpm.CONTENT_URI, null,
                "track_id LIKE ?", new String[] { "%/" + file }, null);
        c.moveToFirst();
        String row = c.getInt(c.getColumnIndex("bpm")) + " auto " + c.getInt(c.getColumnIndex("bpm_auto"))
                + " user " + c.getInt(c.getColumnIndex("bpm_user")) + (c.getInt(c.getColumnIndex("is_user_create")) == 1 ? " by user" : "");
        c.close();
        return row;
    }

    private void startOnTrackTab() throws Exception {
        main = Music.startWithLibrary(dir.getRoot());
        AppHost.drawer(main, R.id.menu_item_music);
        Music.tab(main, 2);
        // The count rises on every AudioTrack write, whichever track is playing, until a test
        // resets it.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written[0] += data.length);
    }

    @Test
    public void aTrackPlaysPausesWithTheScreenSeeksAndRegistersTheTappedBpm() throws Exception {
        startOnTrackTab();
        ActivityController<AudioPlayActivity> controller = open("Beta");
        Activity player = controller.get();
        assertEquals("Beta", text(player, R.id.textView_title));
        assertEquals("Ann One", text(player, R.id.textView_title_sub));
        assertEquals("00:05", text(player, R.id.textView_duration));
        assertEquals("120", text(player, R.id.textView_bpm));
        assertTrue("the placeholder art", ((BitmapDrawable) ((ImageView) player.findViewById(R.id.imageView)).getDrawable())
                .getBitmap().sameAs(((BitmapDrawable) ContextCompat.getDrawable(player, R.drawable.icon_noimage)).getBitmap()));

        // Passes only when exactly all 441000 bytes have been written, not more.
        assertTrue("the whole track goes to the AudioTrack", AppHost.waitFor(() -> written[0] == TRACK_BYTES, 10000));
        assertEquals(18, playback().getState());
        assertTrue(AppHost.waitFor(() -> text(player, R.id.textView_duration_left).equals("00:05"), 5000));
        controller.pause();
        assertTrue("a pause pauses playback", AppHost.waitFor(() -> playback().getState() == 19, 5000));
        controller.resume();
        assertFalse("and keeps the player", player.isFinishing());

        SeekBar seekBar = player.findViewById(R.id.seekBar);
        // x lies 60% along the track area inside the padding, so on the five-second track the seek
        // lands near 3000 ms; the check allows ±200 ms for where the touch rounds to.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.6f;
        long now = SystemClock.uptimeMillis();
        // Reset before the touch, so the count afterwards holds only the bytes from the new
        // position on.
        written[0] = 0;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        int seekTo = seekBar.getProgress();
        assertEquals(3000, seekTo, 200);
        // The bytes still to come after the seek. For seekTo 3000: 3000 × 22050 / 1000 = 66150 × 4
        // = 264600 skipped, leaving 441000 − 264600 = 176400. The division runs before the × 4, so
        // a progress of 3001 skips 66172 × 4 = 264688.
        int rest = TRACK_BYTES - seekTo * 22050 / 1000 * 4;
        assertTrue("playback goes on from " + seekTo + " ms", AppHost.waitFor(() -> written[0] == rest, 10000));
        assertEquals(18, playback().getState());

        // Five taps 400 ms apart give four intervals of 400 ms, and 60000 / 400 = 150.
        assertEquals("60000 / 400 ms", "150", tap(player, 0, 400, 400, 400, 400));
        // Register stores the tapped BPM as the user value and keeps the analysed 120 as auto. It
        // then shows a toast and closes the player.
        AppHost.click(player, R.id.button_register);
        assertEquals("BPM saved.", ShadowToast.getTextOfLatestToast());
        assertTrue("back to the list", player.isFinishing());
        assertEquals("150 auto 120 user 150 by user", bpmRow("Beta.wav"));

        // Finishing alone does not run the later lifecycle steps under Robolectric, so the
        // controller drives pause, stop and destroy before the final state is awaited.
        controller.pause().stop().destroy();
        assertTrue("leaving stops playback", AppHost.waitFor(() -> playback().getState() == 20, 5000));
    }

    @Test
    public void theTapBpmAveragesTheLastFiveTapsUpTo999AndResetRestoresTheAnalysedBpm() throws Exception {
        startOnTrackTab();
        ActivityController<AudioPlayActivity> controller = open("Beta");
        Activity player = controller.get();
        // A single tap has no interval yet, so the analysed 120 stays shown.
        assertEquals("a first tap only starts", "120", tap(player, 0));
        // Four taps now, three 1000 ms intervals: 60000 / 1000 = 60.
        assertEquals("60", tap(player, 1000, 1000, 1000));
        // Five taps and four 1000 ms intervals still give 60.
        assertEquals("60", tap(player, 1000));
        // The sixth tap drops the first one. The last five give 1000 + 1000 + 1000 + 200 = 3200 ms
        // over four intervals, which is 800 ms, and 60000 / 800 = 75.
        assertEquals("the first of six taps is dropped: 3200 ms / 4", "75", tap(player, 200));
        // The last five taps are 10 ms apart, and 60000 / 10 = 6000, which is shown capped at 999.
        assertEquals("999", tap(player, 10, 10, 10, 10));
        AppHost.click(player, R.id.button_register);
        assertEquals("999 auto 120 user 999 by user", bpmRow("Beta.wav"));
        controller.pause().stop().destroy();

        // Reopening shows the stored user BPM, drawn in blue_light_800.
        controller = open("Beta");
        player = controller.get();
        assertEquals("999", text(player, R.id.textView_bpm));
        assertEquals(ContextCompat.getColor(player, R.color.blue_light_800),
                ((TextView) player.findViewById(R.id.textView_bpm)).getCurrentTextColor());
        // Reset sets the user value back to 0 and the BPM back to the analysed one, then closes
        // the player.
        AppHost.click(player, R.id.button_reset);
        assertEquals("Original BPM restored.", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
        assertEquals("120 auto 120 user 0", bpmRow("Beta.wav"));
        controller.pause().stop().destroy();

        // alpha is registered without any tap, so the analysed 150 shown is stored as the user
        // value too.
        controller = open("alpha");
        AppHost.click(controller.get(), R.id.button_register);
        assertEquals("Register without a tap keeps the BPM shown", "150 auto 150 user 150 by user", bpmRow("alpha.wav"));
        controller.pause().stop().destroy();
    }

    @Test
    public void aMissingFileShowsTheAudioErrorAndUnpluggedHeadphonesStopPlayback() throws Exception {
        startOnTrackTab();
        // The file is removed after the library was loaded, so the Track tab still lists Gamma but
        // its audio is gone.
        assertTrue(new File(dir.getRoot(), "Gamma.wav").delete());
        ActivityController<AudioPlayActivity> controller = open("Gamma");
        // The error dialog is the latest one shown while open idled.
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("This track cannot be played.", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertTrue("OK leaves the player", controller.get().isFinishing());
        controller.pause().stop().destroy();

        controller = open("Beta");
        // written has not been reset since startOnTrackTab, so this exact count holds only if the
        // failed open of Gamma wrote nothing to an AudioTrack.
        assertTrue(AppHost.waitFor(() -> written[0] == TRACK_BYTES && playback().getState() == 18, 10000));
        // ACTION_AUDIO_BECOMING_NOISY is the system broadcast sent when audio is about to leave
        // headphones; the player finishes on it, and teardown then ends playback.
        AppHost.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.idle(0);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertTrue(AppHost.waitFor(() -> playback().getState() == 20, 5000));
    }
}
