/*
 * Runs a workout session's state machine on its own handler thread. Requests from the UI, the
 * audio playback manager, the track search, media buttons and the OS arrive as broadcasts, and
 * ActionReceiver turns each one into a handler message whose branch calls one state-changing
 * method. startRun resets the counters, builds a pace graph from the session and picks a track for
 * the first segment. While running, stopwatch ticks and tracker distance updates write elapsed
 * time and distance under a shared lock; these values move the graph cursor, decide when the goal
 * is reached and drive checkpoint pace notices. When a track ends, the next segment is read at the
 * cursor and either played or looked up by a broadcast search. Errors stop the timer, tracker and
 * audio, drop queued messages and return to IDLE, keeping the exception for getException().
 */
package com.renvetro.btsport.model.manager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.renvetro.btsport.PermissionHelper;
import com.renvetro.btsport.data.DistanceUnit;
import com.renvetro.btsport.data.StopWatch;
import com.renvetro.btsport.model.CheckpointNotice;
import com.renvetro.btsport.model.Distance;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.PlaybackSession;
import com.renvetro.btsport.model.graph.GraphPoint;
import com.renvetro.btsport.model.graph.PlaybackPaceGraph;
import com.renvetro.btsport.model.graph.RangeEntry;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.location.LocationTracker;
import com.renvetro.btsport.model.location.emulation.EmulatedLocationSource;
import com.renvetro.btsport.service.MainService;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Drives one run through IDLE, PREPARING, READY, RUNNING and PAUSED, then COMPLETE_CEREMONY and
 * COMPLETE_CHECK. Every request arrives as a broadcast and is re-posted to handler, so state
 * changes are made one message at a time on the handler thread.
 */
@SuppressWarnings("unused")
public class RunManager extends BaseManager
        implements StopWatch.TickListener, LocationTracker.Listener {

    /**
     * Mutable and shared by every instance; when it is nonzero, startRunning passes it to the
     * emulated location source as its speed each time running starts or resumes.
     */
    public static double goalDistance = 0;

    /**
     * Sent in the EXTRA_STATE extra of ACTION_UPDATE_STATE. This class only compares state values
     * for equality, so the gap between 0 and 16 has no ordering meaning here.
     */
    public static final int IDLE = 0;

    /**
     * Set only by startRun. It moves to READY when the audio manager reports STATE_PREPARED, or to
     * IDLE through the error handlers.
     */
    public static final int PREPARING = 16;

    /**
     * A start request goes from here to RUNNING, an end request goes to COMPLETE_CEREMONY, and a
     * new prepare request is still accepted.
     */
    public static final int READY = 17;

    /**
     * The only state in which audio resume, graph updates, position updates, skips, pace changes
     * and moving to the next segment take effect.
     */
    public static final int RUNNING = 18;

    /**
     * Entered only from RUNNING through pauseRun, which keeps the distance covered so far in
     * distanceBeforeResume.
     */
    public static final int PAUSED = 19;

    /**
     * Set by completeRun; confirmComplete is the only way out, and it leads to COMPLETE_CHECK.
     */
    public static final int COMPLETE_CEREMONY = 20;

    /**
     * startRun accepts this state, so a finished run can be followed directly by a new prepare.
     */
    public static final int COMPLETE_CHECK = 21;

    /**
     * Broadcast by setState only when the value actually changes, so repeated requests for the
     * same state send nothing.
     */
    public static final String ACTION_UPDATE_STATE = "RunManager.ACTION_UPDATE_STATE";

    private static final String EXTRA_STATE = "RunManager.EXTRA_STATE";

    /**
     * Sent by updateGraph on each time or distance update while running, and by changePace after
     * the graph is shifted.
     */
    public static final String ACTION_UPDATE_GRAPH = "RunManager.ACTION_UPDATE_GRAPH";

    /**
     * Sent by finishPlayback only in PLAYBACK mode. The run state does not change, so the run
     * stays RUNNING until it is ended.
     */
    public static final String ACTION_PLAYBACK_FINISH = "RunManager.ACTION_PLAYBACK_FINISH";

    /**
     * Sent after the state has become IDLE and the exception has been stored, so a receiver can
     * read it with getException().
     */
    public static final String ACTION_THROW_EXCEPTION = "RunManager.ACTION_THROW_EXCEPTION";

    /**
     * The receiver clears every queued message before posting MSG_RESET, so stale start, stop or
     * graph work queued earlier is discarded.
     */
    private static final String ACTION_RESET = "RunManager.ACTION_RESET";

    public static Intent resetIntent() {
        Intent i = new Intent();
        i.setAction(ACTION_RESET);
        return i;
    }

    /**
     * The ExerciseSession is stored as a Serializable and read back with getSerializable in the
     * MSG_PREPARE branch.
     */
    private static final String EXTRA_PREPARE_RUN_CONTENTS = "RunManager.EXTRA_PREPARE_RUN_CONTENTS";

    private static final String ACTION_PREPARE = "RunManager.ACTION_PREPARE";

    /**
     * The receiver passes the intent's extras straight into the message Bundle. Queued messages
     * are cleared first, so updates left over from an earlier run do not reach the new one.
     */
    public static Intent prepareIntent(ExerciseSession exerciseSession) {
        Intent i = new Intent();
        i.setAction(ACTION_PREPARE);
        i.putExtra(EXTRA_PREPARE_RUN_CONTENTS, exerciseSession);
        return i;
    }

    private static final String ACTION_START = "RunManager.ACTION_START";

    /**
     * Takes effect only in READY, which starts the run, or PAUSED, which resumes it.
     */
    public static Intent startIntent() {
        Intent i = new Intent();
        i.setAction(ACTION_START);
        return i;
    }

    private static final String ACTION_STOP = "RunManager.ACTION_STOP";

    /**
     * Has an effect only while RUNNING, where it moves the run to PAUSED.
     */
    public static Intent stopIntent() {
        Intent i = new Intent();
        i.setAction(ACTION_STOP);
        return i;
    }

    private static final String ACTION_END = "RunManager.ACTION_END";

    /**
     * Accepted in READY, RUNNING or PAUSED; any other state ignores it.
     */
    public static Intent endIntent() {
        Intent i = new Intent();
        i.setAction(ACTION_END);
        return i;
    }

    /**
     * completeRun broadcasts this action and this receiver also listens for it. If the broadcast
     * reaches the receiver, it posts MSG_COMPLETE, and confirmComplete then moves
     * COMPLETE_CEREMONY to COMPLETE_CHECK.
     */
    private static final String ACTION_COMPLETE = "RunManager.ACTION_COMPLETE";

    /**
     * onTick broadcasts this action and the receiver maps it to MSG_UPDATE_GRAPH, so each
     * stopwatch tick that loops back moves the graph cursor when the run is time-based.
     */
    public static final String ACTION_UPDATE_TOTAL_TIME = "RunManager.ACTION_UPDATE_TOTAL_TIME";

    /**
     * onDistanceChanged broadcasts this action, which also becomes MSG_UPDATE_GRAPH, so
     * distance-based runs move their cursor as location updates arrive.
     */
    public static final String ACTION_UPDATE_TOTAL_DISTANCE = "RunManager.ACTION_UPDATE_TOTAL_DISTANCE";

    private static final String ACTION_AUDIO_RESUME = "RunManager.ACTION_AUDIO_RESUME";

    /**
     * Sent by the focus listener when focus returns and audio had been playing; resumeAudio acts
     * only while RUNNING.
     */
    public static Intent audioResumeIntent() {
        Intent i = new Intent();
        i.setAction(ACTION_AUDIO_RESUME);
        return i;
    }

    private static final String ACTION_AUDIO_PAUSE = "RunManager.ACTION_AUDIO_PAUSE";

    /**
     * Also sent when focus is lost. pauseAudio acts only in RUNNING or PAUSED, and the timer keeps
     * running.
     */
    public static Intent audioPauseIntent() {
        Intent i = new Intent();
        i.setAction(ACTION_AUDIO_PAUSE);
        return i;
    }

    private static final String ACTION_AUDIO_PLAY_OR_PAUSE = "RunManager.ACTION_AUDIO_PLAY_OR_PAUSE";

    /**
     * The receiver chooses pause or resume from audioPlaying at the moment the broadcast arrives,
     * so one intent serves every play, pause and toggle button.
     */
    public static Intent audioPlayPauseIntent() {
        Intent i = new Intent();
        i.setAction(ACTION_AUDIO_PLAY_OR_PAUSE);
        return i;
    }

    private static final String ACTION_AUDIO_SKIP = "RunManager.ACTION_AUDIO_SKIP";

    /**
     * The handler decides from audioPosition and midpoint whether the skipped track's segment is
     * removed before the next one is chosen.
     */
    public static Intent audioSkipIntent() {
        Intent i = new Intent();
        i.setAction(ACTION_AUDIO_SKIP);
        return i;
    }

    /**
     * Sent on any focus change other than a gain; the receiver posts its message with a 100 ms
     * delay.
     */
    private static final String ACTION_AUDIO_FOCUS_LOSS = "RunManager.ACTION_AUDIO_FOCUS_LOSS";

    /**
     * Holds an int direction that changePace passes unchanged to shiftAfterCursor.
     */
    private static final String EXTRA_CHANGE_PACE_VALUE = "RunManager.EXTRA_CHANGE_PACE_VALUE";

    private static final String ACTION_PACE_CHANGE = "RunManager.ACTION_PACE_CHANGE";

    /**
     * The value is read only when the extra is present, so the default in the handler branch is
     * not used for intents built here.
     */
    public static Intent paceChangeIntent(int pace) {
        Intent i = new Intent();
        i.setAction(ACTION_PACE_CHANGE);
        i.putExtra(EXTRA_CHANGE_PACE_VALUE, pace);
        return i;
    }

    private static final String ACTION_LOCATION_PREPARE_START = "RunManager.ACTION_LOCATION_PREPARE_START";

    private static final String ACTION_LOCATION_PREPARE_STOP = "RunManager.ACTION_LOCATION_PREPARE_STOP";

    /**
     * Start warms up the location tracker before a run, if the app has location permission; stop
     * is honoured only outside an active run.
     */
    public static Intent locationPrepareIntent(boolean prepare) {
        if (prepare) {
            return new Intent(ACTION_LOCATION_PREPARE_START);
        } else {
            return new Intent(ACTION_LOCATION_PREPARE_STOP);
        }
    }

    /**
     * Registered without a scheduler, so onReceive runs on the main thread. Apart from the
     * play-or-pause branch, which reads audioPlaying, it reads no run state and only turns each
     * action into a handler message.
     */
    public class ActionReceiver extends BroadcastReceiver {

        public ActionReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Reset and prepare are the only requests that clear the queue first, so they cancel
            // work posted earlier but not yet handled.
            if (TextUtils.equals(action, ACTION_RESET)) {
                handler.removeCallbacksAndMessages(null);
                postMessage(MSG_RESET);
            } else if (TextUtils.equals(action, ACTION_PREPARE)) {
                handler.removeCallbacksAndMessages(null);
                sendMessageWithData(MSG_PREPARE, intent.getExtras());
            } else if (TextUtils.equals(action, ACTION_START)) {
                postMessage(MSG_START);
            } else if (TextUtils.equals(action, ACTION_STOP)) {
                postMessage(MSG_STOP);
            } else if (TextUtils.equals(action, ACTION_END)) {
                postMessage(MSG_END);
            } else if (TextUtils.equals(action, ACTION_COMPLETE)) {
                postMessage(MSG_COMPLETE);
            } else if (TextUtils.equals(action, ACTION_UPDATE_TOTAL_TIME)) {
                // Total time and total distance changes lead to the same graph update; updateGraph
                // decides which value the cursor follows.
                postMessage(MSG_UPDATE_GRAPH);
            } else if (TextUtils.equals(action, ACTION_UPDATE_TOTAL_DISTANCE)) {
                postMessage(MSG_UPDATE_GRAPH);
            } else if (TextUtils.equals(action, ACTION_AUDIO_RESUME)) {
                postMessage(MSG_AUDIO_RESUME);
            } else if (TextUtils.equals(action, ACTION_AUDIO_PAUSE)) {
                postMessage(MSG_AUDIO_PAUSE);
            } else if (TextUtils.equals(action, ACTION_AUDIO_SKIP)) {
                postMessage(MSG_AUDIO_SKIP);
            } else if (TextUtils.equals(action, ACTION_PACE_CHANGE)) {
                sendMessageWithData(MSG_CHANGE_PACE, intent.getExtras());
            } else if (TextUtils.equals(action, ACTION_AUDIO_PLAY_OR_PAUSE)) {
                // The choice is made at receive time from the last value written on the handler
                // thread, not when the message is handled.
                if (audioPlaying) {
                    postMessage(MSG_AUDIO_PAUSE);
                } else {
                    postMessage(MSG_AUDIO_RESUME);
                }
            } else if (TextUtils.equals(action, ACTION_AUDIO_FOCUS_LOSS)) {
                sendDelayedMessage(MSG_AUDIO_FOCUS_LOSS, 100);
            } else if (TextUtils.equals(action, ACTION_LOCATION_PREPARE_START)) {
                postMessage(MSG_LOCATION_PREPARE_START);
            } else if (TextUtils.equals(action, ACTION_LOCATION_PREPARE_STOP)) {
                postMessage(MSG_LOCATION_PREPARE_STOP);

                // receiving intent from DataManager
            } else if (TextUtils.equals(action, "DataManager.ACTION_FIND_TRACK")) {
                sendMessageWithData(MSG_FIND_TRACK, intent.getExtras());

                // receiving intent from the audio manager
            } else if (TextUtils.equals(action, AudioPlaybackManager.ACTION_UPDATE_STATE)) {
                // The audio manager's extras are forwarded unchanged and read under
                // AudioPlaybackManager's own keys in the handler.
                sendMessageWithData(MSG_AUDIO_UPDATE_STATE, intent.getExtras());
            } else if (TextUtils.equals(action, AudioPlaybackManager.ACTION_UPDATE_POSITION)) {
                sendMessageWithData(MSG_AUDIO_UPDATE_POSITION, intent.getExtras());
            } else if (TextUtils.equals(action, AudioPlaybackManager.ACTION_AUDIO_COMPLETE)) {
                postMessage(MSG_AUDIO_COMPLETE);
            } else if (TextUtils.equals(action, AudioPlaybackManager.ACTION_AUDIO_EXCEPTION)) {
                sendMessageWithData(MSG_AUDIO_EXCEPTION, intent.getExtras());

                // receiving broadcasts from OS
            } else if (TextUtils.equals(action, LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // The handler aborts the run only if the state is READY, RUNNING or PAUSED and
                // location is turned off.
                postMessage(MSG_LOCATION_PROVIDER_CHANGED);
            } else if (TextUtils.equals(action, AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Unplugging headphones pauses only the audio; the timer and distance tracking
                // keep running.
                postMessage(MSG_AUDIO_PAUSE);
            }
        }
    }

    // RunData handler message types
    private static final int MSG_RESET = 0xFFFF;    // reset all run data

    /**
     * Codes are grouped by source: 0x10xx for this manager's own requests, 0x11xx for the track
     * search, 0x12xx for audio, 0x13xx for the OS. handleMessage dispatches on what alone, so
     * every code must be distinct.
     */
    private static final int MSG_PREPARE = 0x1000;     // prepare the next run

    private static final int MSG_START = 0x1001;     // from ready or paused state, start running

    private static final int MSG_STOP = 0x1002;        // from running state, go to paused state

    private static final int MSG_END = 0x1003;          // end the run and move to ceremony state

    private static final int MSG_COMPLETE = 0x1004;      // from ceremony state, move to check state

    private static final int MSG_UPDATE_GRAPH = 0x1005;    // total time or distance changed

    private static final int MSG_AUDIO_RESUME = 0x1006;

    private static final int MSG_AUDIO_PAUSE = 0x1007;

    private static final int MSG_AUDIO_SKIP = 0x1008;

    private static final int MSG_CHANGE_PACE = 0x1009;

    private static final int MSG_AUDIO_FOCUS_LOSS = 0x100A;  // RunHandler has no case for this message

    private static final int MSG_LOCATION_PREPARE_START = 0x1010;

    private static final int MSG_LOCATION_PREPARE_STOP = 0x1011;

    /**
     * Carries the search result; the TrackRow under the literal extra key may be null when nothing
     * matched.
     */
    private static final int MSG_FIND_TRACK = 0x1100;

    private static final int MSG_AUDIO_UPDATE_STATE = 0x1200;

    private static final int MSG_AUDIO_UPDATE_POSITION = 0x1201;

    private static final int MSG_AUDIO_COMPLETE = 0x1202;

    private static final int MSG_AUDIO_EXCEPTION = 0x1203;

    private static final int MSG_LOCATION_PROVIDER_CHANGED = 0x1300;

    /**
     * Every branch runs on the one looper of handlerThread, so state changes never interleave. The
     * lock only matters for values also written from the stopwatch and tracker callbacks.
     */
    private class RunHandler extends Handler {

        public RunHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            // --------------------------------------------------------------
            // 初期化リクエスト
            // --------------------------------------------------------------

            super.handleMessage(inputMessage);
            int what = inputMessage.what;
            if (what == MSG_RESET) {
                resetRun();
                return;

                // --------------------------------------------------------------
                // ランの準備
            } else if (what == MSG_PREPARE) {
                Bundle data = inputMessage.getData();
                // A missing session is ignored and the state stays as it was.
                ExerciseSession exerciseSession = (ExerciseSession)data.getSerializable(EXTRA_PREPARE_RUN_CONTENTS);
                if (exerciseSession != null) {
                    startRun(exerciseSession);
                }
                return;

                // --------------------------------------------------------------
                // ストップウォッチ処理
            } else if (what == MSG_START) {
                startRunning();
                return;
            } else if (what == MSG_STOP) {
                pauseRun();
                return;
            } else if (what == MSG_END) {
                completeRun();
                return;
            } else if (what == MSG_COMPLETE) {
                confirmComplete();
                return;
            } else if (what == MSG_UPDATE_GRAPH) {
                updateGraph();
                return;

                // --------------------------------------------------------------
                // 再生処理
            } else if (what == MSG_AUDIO_RESUME) {
                resumeAudio();
                return;
            } else if (what == MSG_AUDIO_PAUSE) {
                pauseAudio();
                return;
            } else if (what == MSG_AUDIO_SKIP) {
                // Example: a track of duration 240 gives a midpoint of 120. A skip at position 90
                // counts as the first half, so the skipped segment is removed from the graph; a
                // skip at 150 keeps it, with its end set at the cursor.
                boolean firstHalf = (audioPosition <= midpoint);
                skipTrack(firstHalf);
                return;
            } else if (what == MSG_CHANGE_PACE) {
                Bundle data = inputMessage.getData();
                if (data != null) {
                    if (data.containsKey(EXTRA_CHANGE_PACE_VALUE)) {
                        int dir = data.getInt(EXTRA_CHANGE_PACE_VALUE, 1);
                        changePace(dir);
                    }
                }
                return;
            } else if (what == MSG_LOCATION_PREPARE_START) {
                // Without location permission the tracker is not started and nothing is reported
                // back.
                if (PermissionHelper.getInstance().hasLocationPermissions(context)) {
                    locationTracker.start();
                }
                return;
            } else if (what == MSG_LOCATION_PREPARE_STOP) {
                // The stop request is honoured only in IDLE or the completion states, so it never
                // stops distance tracking during a run.
                if (state == IDLE || state == COMPLETE_CEREMONY || state == COMPLETE_CHECK) {
                    locationTracker.stop();
                }
                return;

            } else if (what == MSG_FIND_TRACK) {
                // Cleared whether or not a track was found, so a later sample or skip is not
                // blocked by a search that has already ended.
                waitingForTrack = false;
                Bundle data = inputMessage.getData();
                TrackRow foundTrack = (TrackRow)data.getSerializable("DataManager.EXTRA_FIND_TRACK");
                if (foundTrack != null) {
                    // The track is attached to the segment that handleGraphSample added just
                    // before it broadcast the search; if there is no segment, the result is
                    // dropped.
                    RangeEntry segment = runData.getLastSegment();
                    if (segment != null) {
                        segment.track = foundTrack;
                        onTrackFound(segment.track);
                    }
                } else {
                    // No match leads to the general error path, which acts only from PREPARING to
                    // PAUSED and ends the run in IDLE.
                    handleException(new FileNotFoundException());
                }
                return;

            } else if (what == MSG_AUDIO_UPDATE_STATE) {
                Bundle data = inputMessage.getData();
                if (data != null && data.containsKey(AudioPlaybackManager.EXTRA_STATE)
                        && data.getInt(AudioPlaybackManager.EXTRA_STATE) == AudioPlaybackManager.STATE_PREPARED) {
                    // While PREPARING, this audio state is what moves the run to READY. Otherwise
                    // it resumes only if audio was playing, and resumeAudio() acts only while RUNNING.
                    if (getState() == PREPARING) {
                        setState(READY);
                        return;
                    }
                    if (!audioPlaying) {
                        return;
                    }
                    resumeAudio();
                }
                return;

            } else if (what == MSG_AUDIO_UPDATE_POSITION) {
                Bundle data = inputMessage.getData();
                if (data != null) {
                    if (data.containsKey(AudioPlaybackManager.EXTRA_CURRENT_POSITION)) {
                        // setAudioPosition stores the value only while RUNNING.
                        long position = data.getLong(AudioPlaybackManager.EXTRA_CURRENT_POSITION);
                        setAudioPosition(position);
                    }
                }
                return;

            } else if (what == MSG_AUDIO_COMPLETE) {
                // The finished track's segment is closed at the cursor and the next one is
                // sampled, but only while RUNNING.
                playNextSegment();
                return;
            } else if (what == MSG_AUDIO_EXCEPTION) {
                Bundle data = inputMessage.getData();
                if (data != null) {
                    if (data.containsKey(AudioPlaybackManager.EXTRA_EXCEPTION)) {
                        // A message without a Serializable exception is ignored.
                        Exception e = (Exception)data.getSerializable(AudioPlaybackManager.EXTRA_EXCEPTION);
                        if (e != null) {
                            handleAudioException(e);
                            return;
                        }
                    }
                }
                return;

            } else if (what == MSG_LOCATION_PROVIDER_CHANGED) {
                // Turning location off in READY, RUNNING or PAUSED aborts the run with a plain
                // Exception through handleException.
                if ((state == READY || state == RUNNING || state == PAUSED) && !LocationTracker.isLocationEnabled(context)) {
                    handleException(new Exception());
                }
                return;
            }
        }
    }

    /**
     * Guards elapsedTime and the distance value, which the stopwatch and tracker callbacks write
     * and the public getters read.
     */
    private final Object lock = new Object();

    /**
     * The session passed to the last prepare. enterCreateState changes its mode in place, and
     * isGoalReached reads its goal.
     */
    private ExerciseSession runContents;

    /**
     * Changed only through setState, which broadcasts each change.
     */
    private int state = IDLE;

    /**
     * Built anew by each startRun from the session. It holds the segments, cursor position, cursor
     * BPM and playback indexes that the handler methods move.
     */
    private PlaybackPaceGraph runData;

    /**
     * Loaded only for race-notification sessions and marked as not yet notified at each new run.
     */
    private List<CheckpointNotice> checkpoints = new ArrayList<>();

    // playback specific variables
    private boolean playbackFinished;

    /**
     * True while a search broadcast is outstanding; handleGraphSample and skipTrack return early
     * until a result arrives.
     */
    private boolean waitingForTrack;

    /**
     * Keys and values are both track file paths: every track handed to playback and every track
     * that failed. They are passed to the search so those tracks are excluded, and are cleared at
     * each new run and at each reset.
     */
    private final HashMap<String, String> completedTrackNames = new HashMap<>();

    // start-run-specific
    private Exception exception;

    /**
     * Milliseconds from the stopwatch, written under lock in onTick.
     */
    private long elapsedTime;
    /**
     * Kilometres covered before the last pause. Example: pausing at 2.5 and then receiving 400 m
     * from the tracker gives 2.5 + 400 / 1000 = 2.9 km.
     */
    private double distanceBeforeResume;
    private DistanceUnit distance;
    private long audioPosition;
    /**
     * Null until the goal is reached. It then holds the cursor BPM at that moment, which replaces
     * each segment's BPM in later track searches.
     */
    private Integer pace;
    private boolean audioPlaying;
    /**
     * Set from audioPlaying on focus loss and cleared on regain, so only audio that was playing is
     * resumed.
     */
    private boolean resumeAfterFocusLoss;

    // half of the current track's duration; decides how a skip is handled
    private double midpoint = 0;

    // services
    private LocationTracker locationTracker;
    /**
     * Its ticks reach onTick through the listener set in start(); it is stopped and reset for each
     * new run.
     */
    private StopWatch timer;
    private HandlerThread handlerThread;
    private RunHandler handler;
    /**
     * Non-null only between acquireAudioFocus and releaseAudioFocus on Lollipop and later.
     */
    private MediaSession mediaSession;
    private ActionReceiver receiver;

    // lifecycle methods

    public RunManager(Context context) {
        super(context);
    }

    /**
     * タイマー、位置トラッカー、ハンドラスレッド、レシーバを用意する。
     */
    @Override
    protected void start() {
        // The timer and tracker are created before the handler and the receiver, and the receiver
        // is registered last, so no broadcast can be posted before handler exists.
        timer = new StopWatch();
        // The listener must be set before the timer can start, or ticks would not update
        // elapsedTime.
        timer.setListener(this);

        locationTracker = new LocationTracker(context);
        locationTracker.setListener(this);

        handlerThread = new HandlerThread("RunManager.HandlerThread");
        handlerThread.start();

        // Bound to the new thread's looper, so every message is handled off the main thread.
        handler = new RunHandler(handlerThread.getLooper());

        receiver = new ActionReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // With RECEIVER_NOT_EXPORTED other apps cannot send these actions; system broadcasts
            // such as PROVIDERS_CHANGED_ACTION still arrive. Below API 33 the app's signature
            // permission keeps other apps out in the same way.
            context.registerReceiver(receiver, createActionFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, createActionFilter(),
                    RECEIVER_PERMISSION, null);
        }
    }

    /**
     * Returns the current state.
     */
    public int getState() {
        // Read without the lock; it may lag a change the handler thread is making.
        return state;
    }

    /**
     * Called by the stopwatch for each tick with the total elapsed time.
     */
    @Override
    public void onTick(StopWatch watch, long timeInMilliSeconds) {
        synchronized (lock) {
            elapsedTime = timeInMilliSeconds;
        }

        // The elapsedTime passed here is read outside the lock; notifyCheckpoint() reads it
        // again under the lock for the current pace.
        notifyCheckpoint(context, elapsedTime, distance);

        // Goes through the receiver and returns as MSG_UPDATE_GRAPH on the handler thread.
        sendBroadcast(new Intent(ACTION_UPDATE_TOTAL_TIME));
    }

    /**
     * distance is created in startRun and resetRun, and the tracker's meters are added to the
     * kilometres kept from before the last pause.
     */
    @Override
    public void onDistanceChanged(LocationTracker locationTracker, double meters) {
        synchronized (lock) {
            // Example: 1,200 m with nothing kept from before gives 1.2 km.
            distance.setKilometers(distanceBeforeResume + meters / 1000.0);
        }
        sendBroadcast(new Intent(ACTION_UPDATE_TOTAL_DISTANCE));
    }

    /**
     * Accepted fixes need no action here; only the total distance matters.
     */
    @Override
    public void onLocationAccepted(LocationTracker locationTracker, Location previous, int acceptedCount) {

    }

    /**
     * start() で登録したレシーバを解除し、ハンドラスレッドを終了する。
     */
    public void stop() {
        // The receiver is unregistered first so no new messages are posted. handler is then
        // nulled, and later posts are dropped by sendMessageWithData().
        context.unregisterReceiver(receiver);
        // Messages already queued are dropped before the handler is released.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (handlerThread.isAlive()) {
            handlerThread.quit();
        }
        handlerThread = null;
        // With no handler left, a run or a location warm-up still going is ended here.
        locationTracker.stop();
        // Releases the stopwatch; start() must create a new one before further use.
        timer.release();
        // Also releases the media session or media button receiver, whichever this API level uses.
        releaseAudioFocus();
    }

    // process methods

    private IntentFilter createActionFilter() {
        // Every action that onReceive branches on must be added here; an action missing from the
        // filter never reaches the receiver.
        IntentFilter f = new IntentFilter();
        f.addAction(ACTION_RESET);
        f.addAction(ACTION_PREPARE);
        f.addAction(ACTION_START);
        f.addAction(ACTION_STOP);
        f.addAction(ACTION_END);
        f.addAction(ACTION_COMPLETE);
        f.addAction(ACTION_UPDATE_TOTAL_TIME);
        f.addAction(ACTION_UPDATE_TOTAL_DISTANCE);
        f.addAction(ACTION_AUDIO_RESUME);
        f.addAction(ACTION_AUDIO_PAUSE);
        f.addAction(ACTION_AUDIO_SKIP);
        f.addAction(ACTION_PACE_CHANGE);
        f.addAction(ACTION_AUDIO_PLAY_OR_PAUSE);
        f.addAction(ACTION_AUDIO_FOCUS_LOSS);
        f.addAction(ACTION_LOCATION_PREPARE_START);
        f.addAction(ACTION_LOCATION_PREPARE_STOP);

        // data
        f.addAction("DataManager.ACTION_FIND_TRACK");

        // audio
        f.addAction(AudioPlaybackManager.ACTION_UPDATE_STATE);
        f.addAction(AudioPlaybackManager.ACTION_UPDATE_POSITION);
        f.addAction(AudioPlaybackManager.ACTION_AUDIO_COMPLETE);
        f.addAction(AudioPlaybackManager.ACTION_AUDIO_EXCEPTION);

        // OS
        f.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        f.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        return f;
    }

    /**
     * Any change other than a full gain, including transient loss and ducking, is handled as a
     * loss. Both cases send broadcasts, so the work is done on the handler thread.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (resumeAfterFocusLoss) {
                    sendBroadcast(audioResumeIntent());
                }
                // Cleared after a gain, so a second gain without a loss in between does not resume
                // again.
                resumeAfterFocusLoss = false;
            } else {
                // remember whether audio was playing so it can resume on regain
                resumeAfterFocusLoss = audioPlaying;
                sendBroadcast(audioPauseIntent());
                sendBroadcast(new Intent(ACTION_AUDIO_FOCUS_LOSS));
            }
        }
    };

    /**
     * The media session or legacy media button receiver, together with the focus request, routes
     * headset and controller buttons to this manager's intents.
     */
    private void acquireAudioFocus() {
        AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The session is created once per acquire. releaseAudioFocus() releases it and sets it
            // to null, so resumeAudio() always builds a fresh one.
            if (mediaSession == null) {
                mediaSession = new MediaSession(context, "RunManager.MediaSession");
                // Play and pause both send the toggle intent, so the receiver decides the action
                // from audioPlaying rather than from the button pressed.
                mediaSession.setCallback(new MediaSession.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                        return super.onMediaButtonEvent(mediaButtonIntent);
                    }

                    @Override
                    public void onPause() {
                        super.onPause();
                        sendBroadcast(audioPlayPauseIntent());
                    }

                    @Override
                    public void onPlay() {
                        super.onPlay();
                        sendBroadcast(audioPlayPauseIntent());
                    }

                    @Override
                    public void onSkipToNext() {
                        super.onSkipToNext();
                        sendBroadcast(audioSkipIntent());
                    }
                });
                // With these flags the session receives both hardware media buttons and transport
                // controls.
                int flags = MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS;
                mediaSession.setFlags(flags);
                // Only the actions listed here are offered to controllers, so pause, play,
                // play/pause and skip-to-next are the buttons this session can receive.
                mediaSession.setPlaybackState(new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_PAUSE
                                | PlaybackState.ACTION_PLAY_PAUSE
                                | PlaybackState.ACTION_PLAY
                                | PlaybackState.ACTION_SKIP_TO_NEXT
                        ).build());
                mediaSession.setActive(true);
            }

        } else {
            // Before Lollipop, buttons arrive at MediaReceiver, which is registered by component
            // name.
            MediaReceiver.registerMediaButton(context);
        }

        // Focus is requested for the music stream as a lasting gain; changes are reported to
        // audioFocusListener.
        mgr.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void releaseAudioFocus() {
        AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaSession != null) {
                mediaSession.release();
                mediaSession = null;
            }
        } else {
            MediaReceiver.unregisterMediaButton(context);
        }

        // Stops focus callbacks to this listener after the session or receiver is released.
        mgr.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Returns minutes per distance unit, or 0 when the time is not positive, the unit is null or
     * its distance is not positive. Example: 1,800,000 ms is 30 minutes, and over a distance of 5
     * gives 6.0.
     */
    private double calculatePace(long elapsedTime, DistanceUnit distanceUnit) {
        double pace = 0;

        if (elapsedTime > 0 && distanceUnit != null && !(distanceUnit.getDistance() <= 0)) {
            // pace as minutes per unit of distance
            double elapsedMinutes = elapsedTime / 60000.0;

            try {
                double distanceInKilometres = distanceUnit.getDistance();
                pace = elapsedMinutes / distanceInKilometres;
            } catch (ArithmeticException e) {
            }
        }

        return pace;
    }

    /**
     * グラフの時間経過に伴ってBPMのカーソルが移動し、楽曲が変わるように再生する
     * @param pos グラフのX軸位置
     */
    private void handleGraphSample(float pos) {

        if (waitingForTrack) { //楽曲検索中
            return;
        }

        // get the segment at the given position
        RangeEntry entry = runData.getSegmentAt(pos);
        // With no segment left, playback mode finishes; in create mode nothing more plays and the
        // run stays in its state.
        if (entry == null) {

            // セグメントがない場合は終了する。
            if (runContents.mode == ExerciseSession.Mode.PLAYBACK) {
                finishPlayback();
            }
            waitingForTrack = false;
            return;
        }

        // touch the index (if we're using an index at all)
        if (runContents.mode == ExerciseSession.Mode.PLAYBACK) {
            // In playback mode the playback index moves on for each track; otherwise only favorite
            // segments move the static index.
            runData.advancePlaybackIndex();// 再生するたびにインデックスをインクリメントする

        } else if (entry.favorite) {
            runData.advanceStaticIndex();
        }

        // mark the segment
        if (!runData.getPlaylistPoints().isEmpty()) { //プレイリストが空っぽではないとき
            entry.valueStart = pos;
        } else {
            entry.valueStart = 0;  //なら開始位置はゼロ
        }
        // From here the new segment is the last one, which the search result and onTrackFound fill
        // in.
        runData.addSegment(entry);

        // Playback mode needs the stored track to exist and does not search for a replacement.
        if (runContents.mode == ExerciseSession.Mode.PLAYBACK && (entry.track == null || !entry.track.fileExists())) {
            handleException(new WrappedException(new FileNotFoundException()));
            waitingForTrack = false;
            return;

        } else if (entry.track != null && !TextUtils.isEmpty(entry.track.filePath)) {
            onTrackFound(entry.track);
        } else {
            waitingForTrack = true;
            // Once the goal is reached the fixed pace replaces the segment's own BPM.
            int bpm = pace != null ? pace : entry.bpm;

            //再生済みの楽曲を除外して楽曲検索を依頼する。
            sendBroadcast(AudioDataManager.createSearchTrackIntent(bpm, completedTrackNames));
        }
    }

    /**
     * Records the track as used, sets the segment and cursor BPM, and asks the audio manager to
     * prepare it. While PREPARING, the prepared state then moves the run to READY.
     */
    private void onTrackFound(TrackRow track) {
        waitingForTrack = false;  //取得成功
        // The path is stored even if the file turns out to be missing, so a retry search leaves it
        // out.
        completedTrackNames.put(track.getFilePath(), track.getFilePath());

        //楽曲のBPMをセグメントに設定
        RangeEntry entry = runData.getLastSegment();
        if (entry != null) {
            entry.bpm = track.getBpm();
        }


        runData.setCursorBpm(track.getBpm());

        // Example: a duration of 215 gives 107.5, which rounds to 108.
        midpoint = Math.round((double) track.duration / 2);
        // Takes effect only while RUNNING; during PREPARING the position keeps the zero set by
        // startRun.
        setAudioPosition(0);

        if (track.fileExists()) {
            sendBroadcast(AudioPlaybackManager.createPrepareIntent(track)); //audioマネージャーに再生を依頼する
            sendBroadcast(MainService.createUpdateIntent(track));
        } else if (runContents.mode == ExerciseSession.Mode.PLAYBACK || (entry != null && entry.favorite)) {
            handleException(new WrappedException(new FileNotFoundException()));
        } else {
            // Any other missing file drops its segment and samples again at the same cursor. The
            // path was already excluded above, so a new search will not ask for it again.
            runData.removeLastSegment();
            handleGraphSample(runData.getCursorPosition());
        }
    }

    /**
     * Stops audio and reports the end of playback without changing the state; the run is ended by
     * a separate end request.
     */
    private void finishPlayback() {
        if (runContents.mode == ExerciseSession.Mode.PLAYBACK) {
            playbackFinished = true;
            sendBroadcast(AudioPlaybackManager.createStopIntent());
            sendBroadcast(new Intent(ACTION_PLAYBACK_FINISH));


        }
    }

    /**
     * Runs on every tick. It sends the audio manager a pace ratio, or a fixed pace-up notice when
     * no distance has been covered yet.
     */
    private void notifyCheckpoint(Context context, long elapsedTime, DistanceUnit distanceUnit) {

        // Only race-notification sessions load checkpoints, so others skip the checkpoint check entirely.
        if (!runContents.raceNotification) {
            return;
        }

        //X%走行の評価
        synchronized (lock) {
            // The lock keeps distance and elapsedTime from changing while the pace ratio is
            // computed.
            CheckpointNotice notice = CheckpointNotice.findNearest(checkpoints, elapsedTime, distanceUnit);
            if (notice != null && notice.getCheckpoint() != null && distance != null) {
                // no distance yet: fixed rate; otherwise the ratio of the checkpoint pace to the current pace
                sendBroadcast(distance.getDistance() == 0
                        ? AudioPlaybackManager.createRaceNotificationIntent(AudioPlaybackManager.INCREASE_PACE)
                        : AudioPlaybackManager.createRaceNotificationIntent(
                                calculatePace(notice.getCheckpointTime(), notice.getCheckpoint())
                                        / calculatePace(this.elapsedTime, distance)));
            }
        }
    }

    /**
     * initializes all run data and requests the first track
     */
    private void startRun(ExerciseSession exerciseSession) {
        // Preparing is refused while PREPARING, RUNNING, PAUSED or COMPLETE_CEREMONY.
        switch (state) {
            case IDLE:  //待機中
            case READY:  //準備完了
            case COMPLETE_CHECK: // 完了確認
                break;
            default:
                return;
        }
        // Set before the reset, so the PREPARING broadcast goes out before any search or prepare
        // request for the first track.
        setState(PREPARING);

        // (re)initialize other data holders
        runContents = exerciseSession;

        // The stopwatch is stopped before its total is reset, so no tick from the old run carries
        // over.
        timer.stop();
        timer.resetAccumulated();  //経過時間をリセットする

        distance = new DistanceUnit();  //経過距離のリセット
        distance.setDistance(0);        //リセットした値をセットする

        elapsedTime = 0;
        distanceBeforeResume = 0;       //一時停止中の距離を初期化
        audioPosition = 0;
        audioPlaying = false;
        playbackFinished = false;
        waitingForTrack = false;
        exception = null;
        pace = null;
        // A new run may reuse tracks that were excluded during the previous run.
        completedTrackNames.clear();

        // The graph is built before the checkpoints are loaded and before the first sample, both
        // of which read it or its session.
        runData = new PlaybackPaceGraph(runContents);

        // get notices of checkpoints to post against.
        if (runContents.raceNotification) {
            //チェックポイントを取得
            checkpoints = AudioDataManager.getCheckpoints(context);
            CheckpointNotice.resetNotified(checkpoints);
        } else {
            checkpoints.clear();
        }

        // 最初のセグメントを処理する
        handleGraphSample(runData.getCursorPosition());
    }

    /**
     * A request for the current state neither changes anything nor broadcasts.
     */
    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            Intent intent = new Intent(ACTION_UPDATE_STATE);
            intent.putExtra(EXTRA_STATE, state);
            sendBroadcast(intent);
        }
    }

    /**
     * processes a start intent; starts the run if ready or resumes it if paused, does nothing otherwise
     */
    private void startRunning() {
        switch (state) {
            case READY:
                break;
            case PAUSED:
                break;
            default:
                return;
        }
        // RUNNING must be set before resumeAudio(), which does nothing in any other state; with the
        // order swapped, starting from READY or PAUSED would not start audio.
        setState(RUNNING);

        resumeAudio();

        // MainService is told to start after the state and audio request, and before the timer and
        // tracker start.
        sendBroadcast(MainService.createStartIntent());

        // start recording distance and elapsed time
        timer.start(); //タイマースタート
        // Zero means no emulated speed is set, and the source keeps its own.
        if (goalDistance != 0) {
            EmulatedLocationSource.getInstance().setSpeed(goalDistance);
        }
        // Distance recording restarts here each time, and onDistanceChanged adds its meters to
        // distanceBeforeResume.
        locationTracker.startRecording();
    }

    /**
     * pauses the audio, timer, and distance tracker
     */
    private void pauseRun() {
        // State changes first so pauseAudio, which needs RUNNING or PAUSED, still acts.
        if (state == RUNNING) {
            setState(PAUSED);
            pauseAudio();
            timer.stop();  //タイマーストップ
            locationTracker.stop();
            // Keeps the kilometres covered so far; the next startRecording counts from this value.
            distanceBeforeResume = (distance != null) ? distance.getKilometers() : distanceBeforeResume;
        }
    }

    /**
     * processes the end request; valid only while ready, running or paused
     */
    private void completeRun() {
        // Ending is refused in PREPARING, IDLE and both completion states.
        switch (state) {
            case RUNNING:
            case PAUSED:
            case READY:
                break;

            default:
                return;
        }
        setState(COMPLETE_CEREMONY);

        // stop timer, location tracking and audio
        timer.stop();
        locationTracker.stop();
        // audioPlaying is cleared directly, because pauseAudio would refuse in COMPLETE_CEREMONY.
        audioPlaying = false;
        sendBroadcast(MainService.createStopIntent());
        sendBroadcast(AudioPlaybackManager.createStopIntent());
        // Focus and the media session are released here; a later start goes through resumeAudio(),
        // which acquires them again.
        releaseAudioFocus();

        // close the last segment at the current cursor position
        float cursorPos = runData.getCursorPosition();
        // The last segment ends at the cursor, so the playlist saved by createRunResult covers the
        // whole run.
        RangeEntry entry = runData.getLastSegment();
        if (entry != null) {
            entry.valueEnd = cursorPos;
        }

        // See ACTION_COMPLETE: if this broadcast reaches the manager's own receiver, it moves the
        // run on to COMPLETE_CHECK.
        sendBroadcast(new Intent(ACTION_COMPLETE));
    }

    /**
     * 完了セレモニー状態から完了確認状態へ移る。
     */
    private void confirmComplete() {
        // Only valid from COMPLETE_CEREMONY; repeated confirmations do nothing.
        if (state == COMPLETE_CEREMONY) {
            setState(COMPLETE_CHECK);
        }
    }

    /**
     * re-acquires audio focus and starts or resumes playback while running
     */
    private void resumeAudio() {
        // Releasing before acquiring gives a new media session and a new focus request each time
        // audio resumes.
        if (state == RUNNING) {
            releaseAudioFocus();
            acquireAudioFocus();
            audioPlaying = true;
            sendBroadcast(AudioPlaybackManager.createPlayIntent()); //再生を依頼する
        }
    }

    /**
     * pause/stop
     */
    private void pauseAudio() {
        // In PAUSED this still sends pause, so a pause after the run is paused reaches the audio
        // manager.
        switch (state) {
            case RUNNING:
            case PAUSED:
                break;
            default:
                return;
        }
        audioPlaying = false;
        sendBroadcast(AudioPlaybackManager.createPauseIntent());
    }


    /**
     * stops all services, resets the run values and returns to idle.
     */
    private void resetRun() {
        // Runs in any state. runData, runContents, pace and checkpoints are left as they are; the
        // next startRun replaces them.
        locationTracker.stop();
        timer.stop();
        timer.resetAccumulated();
        distance = new DistanceUnit();
        distance.setDistance(0);
        elapsedTime = 0;
        distanceBeforeResume = 0;
        audioPosition = 0;
        audioPlaying = false;
        playbackFinished = false;
        exception = null;
        completedTrackNames.clear();
        sendBroadcast(MainService.createStopIntent());
        sendBroadcast(AudioPlaybackManager.createStopIntent());
        releaseAudioFocus();
        // IDLE is set last, so receivers of the state change see the values already reset.
        setState(IDLE);
    }

    // supporting methods

    private void postMessage(int what) {
        // Sends the message without a Bundle, using sendEmptyMessage.
        sendMessageWithData(what, null);
    }

    /**
     * The Bundle is attached as the message data, which the handler branches read with getData().
     */
    private void sendMessageWithData(int what, Bundle bundle) {
        // Messages are dropped once stop() has set handler to null.
        if (handler != null) {
            if (bundle != null) {
                Message m = new Message();
                m.setData(bundle);
                m.what = what;
                handler.sendMessage(m);
            } else {
                handler.sendEmptyMessage(what);
            }
        }
    }

    /**
     * Drops the message, as sendMessageWithData does, once stop() has cleared the handler.
     */
    private void sendDelayedMessage(int what, long delay) {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(what, delay);
        }
    }

    //グラフのカーソルを距離または経過時間に合わせて進める
    private void updateGraph() {
        // A run that is not RUNNING ignores time and distance updates, so the cursor is frozen
        // while paused.
        if (state == RUNNING) {  //起動中？
            float cursor;

            // Distance runs put the cursor at the distance so far; time runs put it at the elapsed
            // milliseconds.
            if (runContents.isRunDistance()) {
                runData.setCursorPosition((float)distance.getDistance()); //カーソル位置の移動
            } else {
                cursor = getElapsedTime();
                runData.setCursorPosition(cursor);//カーソル位置の移動
            }

            // pace is set only on the first update at or past the goal, so later BPM changes do
            // not replace it.
            if (isGoalReached()) {  //ゴール到達？
                if(pace==null) {  //ゴール到達時のBPMをその後の楽曲検索に使い続ける。
                    pace = runData.getCursorBpm();//BPMの設定
                }
            }
            sendBroadcast(new Intent(ACTION_UPDATE_GRAPH));//グラフを更新する
        }
    }

    /**
     * Closes the current segment at the cursor, then samples the segment under the cursor for the
     * next track.
     */
    private void playNextSegment() {
        if (state == RUNNING) {  //起動中？
            float cursor;


            cursor = runData.getCursorPosition();
            RangeEntry entry = runData.getLastSegment();
            if (entry != null) {
                entry.valueEnd = cursor;
            }


            handleGraphSample(cursor);//カーソル位置の次のセグメントを処理する。

        }
    }

    /**
     * records the current playback position of the song while running.
     */
    private void setAudioPosition(long position) {

        // Positions that arrive outside RUNNING are ignored.
        if (state == RUNNING) {//起動中？
            audioPosition = position;
        }
    }

    /**
     * moves on to the next song while running; finishes playback when no segments remain.
     */
    private void skipTrack(boolean skipLower) {
        // Skips are ignored while a search is outstanding, so one skip cannot stack up several
        // searches.
        if (state == RUNNING) { //起動中か？
            if (waitingForTrack) {
                return;
            }
            // In playback mode, with no segments left, a skip ends playback instead of sampling.
            if (runContents.mode == ExerciseSession.Mode.PLAYBACK && !runData.hasMorePlaybackSegments()) {
                finishPlayback();
                return;
            }
            if(skipLower){
                runData.removeLastSegment();
            }
            // Drops further skip presses already queued, so a burst of presses moves one track.
            handler.removeMessages(MSG_AUDIO_SKIP);
            playNextSegment();
        }
    }

    /**
     * Acts only from PREPARING to PAUSED. It clears the queue, goes to IDLE, stores the error and
     * stops everything.
     */
    private void handleException(Exception e) {

        switch (state) {
            case PREPARING:
            case READY:
            case RUNNING:
            case PAUSED:
                break;
            default:
                return;
        }

        // Queued ticks, skips and search results from the failed run are dropped, so none of them
        // acts after the state is IDLE.
        handler.removeCallbacksAndMessages(null);

        setState(IDLE);
        exception = e;

        timer.stop();
        locationTracker.stop();
        audioPlaying = false;
        sendBroadcast(MainService.createStopIntent());
        sendBroadcast(AudioPlaybackManager.createStopIntent());
        releaseAudioFocus();
        sendBroadcast(new Intent(ACTION_THROW_EXCEPTION));
    }

    /**
     * In create mode a failing track that is not a favorite is replaced by a new search; in every
     * other case the run ends as in handleException.
     */
    private void handleAudioException(Exception exception) {

        switch (state) {
            case PREPARING:
            case READY:
            case RUNNING:
            case PAUSED:
                break;
            default:
                return;
        }

        GraphPoint segment = runData.getLastSegment();

        if (runContents.mode == ExerciseSession.Mode.CREATE && segment != null && !segment.favorite) {
            // skip this song and try a different one (in create mode only)
            if (segment.track != null) {
                String trackName = segment.track.getFilePath();
                // Recording the failed path keeps the next search from returning the same track.
                completedTrackNames.put(trackName, trackName);
            }
            handler.removeMessages(MSG_AUDIO_SKIP);

            // The failed segment is removed so the resample at the same cursor adds a new one.
            runData.removeLastSegment();
            handleGraphSample(runData.getCursorPosition());
        } else {
            // bail and throw exception (favorite or playback)

            handler.removeCallbacksAndMessages(null);
            setState(IDLE);
            // Playback-mode errors are wrapped, so receivers can tell them apart by type.
            this.exception = runContents.mode == ExerciseSession.Mode.PLAYBACK
                    ? new WrappedException(exception) : exception;
            timer.stop();
            locationTracker.stop();
            audioPlaying = false;

            sendBroadcast(MainService.createStopIntent());
            sendBroadcast(AudioPlaybackManager.createStopIntent());
            releaseAudioFocus();
            sendBroadcast(new Intent(ACTION_THROW_EXCEPTION));
        }
    }

    /**
     * The first pace change turns a playback run into create mode. Playback segments are cleared
     * and the static index is synced so later sampling works from the graph.
     */
    private void enterCreateState() {
        // go into create mode if not already in create mode
        if (runContents.mode != ExerciseSession.Mode.CREATE) {
            runContents.mode = ExerciseSession.Mode.CREATE;
            runData.clearPlaybackSegments();
            runData.syncStaticIndex();
        }
    }

    /**
     * Refused after the goal or the end of playback, when the fixed pace or the finished playlist
     * leaves nothing to shift.
     */
    private void changePace(int dir) {
        if (state == RUNNING && !isGoalReached() && !playbackFinished) {
            enterCreateState();
            runData.shiftAfterCursor(dir);

            sendBroadcast(new Intent(ACTION_UPDATE_GRAPH));
        }
    }

    // point of access methods

    /**
     * true unless the run is idle
     */
    public boolean isActive() {
        // True in every state except IDLE, including both completion states.
        return state != IDLE;
    }

    /**
     * Decimal goals are compared with distance, others with elapsed milliseconds. Example: a
     * distance goal of 5.0 is reached at 5.0. It needs a prepared run, since it reads runContents
     * and distance.
     */
    public boolean isGoalReached() {
        boolean value;

        Distance d = runContents.getDistance();
        if (d.isDecimal()) {//距離で比較
            value = d.getFloatValue() <= distance.getDistance(); //ゴール距離に達した true
        } else {//経過時間で比較
            value = d.getFloatValue() <= getElapsedTime(); //ゴール時間に達した true
        }
        return value;
    }

    /**
     * Reads under the lock, so the value is the one the last tick wrote in full.
     */
    public long getElapsedTime() {
        synchronized (lock) {
            return elapsedTime;
        }
    }

    /**
     * Returns 0 before the first run, while distance is still null.
     */
    public double getDistance() {
        return (distance != null) ? distance.getDistance() : 0;
    }

    /**
     * Computes the pace under the lock from the current time and distance.
     */
    public double getPace() {
        synchronized (lock) {
            return calculatePace(elapsedTime, distance);
        }
    }

    public PlaybackPaceGraph getRunData() {
        return runData;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Takes a snapshot of the session, time, distance, pace and the graph's BPM and playlist
     * points; it needs a prepared run.
     */
    public synchronized PlaybackSession createRunResult() {
        PlaybackSession result = new PlaybackSession(runContents, elapsedTime, distance, getPace());
        if (runData != null) {
            result.setBpmPoints(runData.getBpmPoints());
            result.setPlaylistPoints(runData.getPlaylistPoints());
        }
        return result;
    }

    /**
     * Marks errors raised in playback mode or for a missing file; its message and cause are those
     * of the given exception.
     */
    public static class WrappedException extends Exception {
        public WrappedException(Exception e) {
            super(e.getMessage(), e.getCause());
        }
    }

    /**
     * Handles media buttons before Lollipop. It is registered by component name, so it holds no
     * reference to a manager and only sends this class's intents.
     */
    public static class MediaReceiver extends BroadcastReceiver {

        /**
         * Static, because each broadcast may reach a new receiver instance. It is non-null only
         * while a first headset press waits for a second.
         */
        private static Handler longPressHandler = null;

        /**
         * registers this receiver for MEDIA_BUTTON broadcasts (used before Lollipop)
         */
        private static void registerMediaButton(Context context) {
            // Clears any pending press state left from an earlier registration.
            longPressHandler = null;

            ComponentName componentName = new ComponentName(context.getPackageName(), MediaReceiver.class.getName());
            android.media.AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            audioManager.registerMediaButtonEventReceiver(componentName);
        }

        private static void unregisterMediaButton(Context context) {
            if (longPressHandler != null) {
                longPressHandler.removeCallbacksAndMessages(null);
            }
            longPressHandler = null;

            ComponentName componentName = new ComponentName(context.getPackageName(), MediaReceiver.class.getName());
            android.media.AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            audioManager.unregisterMediaButtonEventReceiver(componentName);
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            // only handle media button messages
            String action = intent.getAction();

            if (TextUtils.equals(action, android.content.Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-up events count, so one press sends one intent rather than two.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return;
                }
                // Play, play/pause and pause all toggle, matching the media session callbacks.
                if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode() || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode() || KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()) {
                    context.sendBroadcast(RunManager.audioPlayPauseIntent());
                } else if (KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD == event.getKeyCode() || KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()) {
                    context.sendBroadcast(RunManager.audioSkipIntent());
                } else if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()) {
                    // single press: play/pause after 500ms; second press within 500ms: skip
                    if (longPressHandler == null) {
                        // Created on the thread that delivers the broadcast and used only for the
                        // 500 ms window.
                        longPressHandler = new Handler();
                        longPressHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                context.sendBroadcast(RunManager.audioPlayPauseIntent());
                                // Clearing the field after the delayed toggle lets the next press
                                // start a new window.
                                longPressHandler.removeCallbacksAndMessages(null);
                                longPressHandler = null;
                            }
                        }, 500);
                        return;
                    }
                    // A second press inside the window cancels the pending toggle and sends a skip
                    // instead.
                    context.sendBroadcast(RunManager.audioSkipIntent());
                    longPressHandler.removeCallbacksAndMessages(null);
                    longPressHandler = null;
                }
            }
        }
    }
}
