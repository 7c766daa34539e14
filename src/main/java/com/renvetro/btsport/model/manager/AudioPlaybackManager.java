/*
 * Runs the app's audio playback as an engine driven by commands. Other components send broadcast
 * intents, ActionReceiver turns each one into a Message, and CommandHandler's background thread
 * runs the private play, pause, stop, prepare, seek, pitch and pace-cue methods.
 * pitchControlEnabled picks one of two engines: a PitchControlPlayer whose listener callbacks
 * drive state and position, or a plain MediaPlayer whose position is polled every 100 ms. State
 * changes, positions, completions, seeks and errors go back out as broadcasts. start() must run
 * before any command is sent, and release() tears down the receiver, both players and the thread.
 */
package com.renvetro.btsport.model.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.renvetro.btsport.PermissionHelper;
import com.renvetro.btsport.model.PitchControlPlayer;
import com.renvetro.btsport.model.library.TrackRow;

import java.io.FileNotFoundException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Implements PitchControlPlayer.Listener so that player's callbacks (state, progress, seek
 * completion, errors) update the same state field that the command methods check before acting.
 */
public class AudioPlaybackManager extends BaseManager implements PitchControlPlayer.Listener {
    public static double DEFAULT_PITCH = 1.0;
    /**
     * The play, pause, stop, seek, prepare and pitch actions, plus ACTION_RACE_NOTIFICATION, are
     * inbound commands registered in createActionFilter.
     */
    public final static String ACTION_PLAY = "AudioManager.ACTION_PLAY";
    public final static String ACTION_PAUSE = "AudioManager.ACTION_PAUSE";
    public final static String ACTION_STOP = "AudioManager.ACTION_STOP";
    public final static String ACTION_SEEK = "AudioManager.ACTION_SEEK";
    public final static String ACTION_PREPARE = "AudioManager.ACTION_PREPARE";
    public final static String ACTION_PITCH_CONTROL = "AudioManager.ACTION_PITCH_CONTROL";
    /**
     * This and the actions down to ACTION_SEEK_COMPLETE are only sent outward by this class and
     * are never received by it.
     */
    public final static String ACTION_UPDATE_STATE = "AudioManager.ACTION_UPDATE_STATE";
    public final static String ACTION_UPDATE_POSITION = "AudioManager.ACTION_UPDATE_POSITION";
    public final static String ACTION_AUDIO_COMPLETE = "AudioManage.ACTION_AUDIO_COMPLETE";
    public final static String ACTION_AUDIO_EXCEPTION = "AudioManage.ACTION_AUDIO_EXCEPTION";
    public final static String ACTION_SEEK_COMPLETE = "AudioManage.ACTION_SEEK_COMPLETE";
    public final static String EXTRA_EXCEPTION = "AudioManager.EXTRA_EXCEPTION";
    public final static String EXTRA_STATE = "AudioManager.EXTRA_STATE";
    public final static String EXTRA_SEEK_TO_POSITION = "AudioManager.EXTRA_SEEK_TO_POSITION";
    public final static String EXTRA_PREPARE_TRACK = "AudioManager.EXTRA_PREPARE_TRACK";
    public final static String EXTRA_PITCH_CONTROL = "AudioManager.EXTRA_PITCH_CONTROL";
    public final static String EXTRA_CURRENT_POSITION = "AudioManager.EXTRA_CURRENT_POSITION";
    public final static String ACTION_RACE_NOTIFICATION = "AudioManager.ACTION_RACE_NOTIFICATION";
    public final static String EXTRA_RACE_NOTIFICATION = "AudioManager.EXTRA_RACE_NOTIFICATION";
    /**
     * playPaceCue compares the gap against these thresholds from highest to lowest, and the five
     * ranges it builds leave no real value uncovered.
     */
    public static final double FAST_PACE = 1.09;
    public static final double GOOD_PACE = 1.03;
    public static final double TARGET_PACE = 0.970873786407767;
    public static final double INCREASE_PACE = 0.9174311926605505;
    // handler message codes
    private static final int MSG_PLAY = 4096;
    private static final int MSG_PAUSE = 4097;
    private static final int MSG_STOP = 4098;
    private static final int MSG_POSITION = 4099;
    private static final int MSG_PREPARE = 4100;
    private static final int MSG_SEEK = 4101;
    private static final int MSG_PITCH_CONTROL = 4102;
    private static final int MSG_RACE = 4103;
    // playback states
    public static final int STATE_NONE = 0;
    /**
     * These values travel as the int EXTRA_STATE in ACTION_UPDATE_STATE broadcasts, so receivers
     * compare against these constants.
     */
    public static final int STATE_PREPARING = 16;
    public static final int STATE_PREPARED = 17;
    public static final int STATE_PLAYING = 18;
    public static final int STATE_PAUSED = 19;
    public static final int STATE_STOPPED = 20;
    private PitchControlPlayer pitchControlPlayer;
    private MediaPlayer mediaPlayer;
    private CommandHandler handler;
    private HandlerThread handlerThread;
    private ActionReceiver actionReceiver;
    // States
    private int state = STATE_NONE;
    /**
     * Holds a copy of the track being prepared or played; onStateChanged loads it later, and stop
     * or a failed prepare sets it to null.
     */
    private TrackRow currentTrack;
    // Buffer Position
    private long streamPosition;
    // Pitch Control
    private boolean pitchControlEnabled = true;
    /**
     * Stored by setPitch but only handed to the player as tempo when a track reaches its prepared
     * state, so a change reaches the next prepared track.
     */
    private double pitch = DEFAULT_PITCH;
    /**
     * Set when the pitch-control player finishes while playback is paused or stopped, so the next
     * resume reports completion instead of restarting audio.
     */
    private boolean completionPending;
    private MediaPlayer paceMediaPlayer;
    /**
     * Lets playPaceCue block the command thread until the cue ends or two seconds pass, whichever
     * comes first.
     */
    private CountDownLatch paceLatch;

    public AudioPlaybackManager(Context context) {
        super(context);
    }

    /**
     * The double is read back as the gap in the MSG_RACE branch and chooses which pace cue plays.
     */
    public static Intent createRaceNotificationIntent(double raceNotification) {
        Intent intent = new Intent(ACTION_RACE_NOTIFICATION);
        intent.putExtra(EXTRA_RACE_NOTIFICATION, raceNotification);
        return intent;
    }

    /**
     * The position is read back with getInt under the same key, and a missing extra reads as 0.
     */
    public static Intent createSeekIntent(int positionMs) {
        Intent intent = new Intent(ACTION_SEEK);
        intent.putExtra(EXTRA_SEEK_TO_POSITION, positionMs);
        return intent;
    }

    /**
     * CommandHandler reads the track back with getSerializable and ignores the message when the
     * result is null.
     */
    public static Intent createPrepareIntent(TrackRow track) {
        Intent intent = new Intent(ACTION_PREPARE);
        intent.putExtra(EXTRA_PREPARE_TRACK, track);
        return intent;
    }

    public static Intent createPlayIntent() {
        return new Intent(ACTION_PLAY);
    }

    public static Intent createPauseIntent() {
        return new Intent(ACTION_PAUSE);
    }

    public static Intent createStopIntent() {
        return new Intent(ACTION_STOP);
    }

    /**
     * Prepare a new track
     */
    private void prepareTrack(TrackRow track) {
        // Stays null unless the MediaPlayer path fails, and a non-null value afterwards chooses
        // the error branch over the prepared one.
        Intent replyIntent = null;
        String filePath = track.filePath;
        // Ignore while the pitch control player is already preparing
        if (state == STATE_PREPARING && pitchControlEnabled) {
            return;
        }
        // Missing permission and a missing file both lead to the same FileNotFoundException
        // broadcast in the else branch.
        boolean granted = PermissionHelper.getInstance().hasStoragePermissions(context);
        boolean fileExists = track.fileExists();

        if (fileExists && granted) {
            currentTrack = track.copy();
            // The state before PREPARING is kept because it decides below whether the player must
            // first be shut down.
            int oldState = state;
            // let's start preparing a new track
            setState(STATE_PREPARING);
            // Stops the 100 ms position loop of the MediaPlayer path so no stale positions are
            // reported for the old track.
            handler.removeMessages(MSG_POSITION);
            completionPending = false;
            if (pitchControlEnabled) {
                streamPosition = 0;
                // A player holding a track is stopped and closed instead of loaded; once it
                // reports STATE_INIT, onStateChanged loads currentTrack because state is still
                // PREPARING.
                if (oldState == STATE_PLAYING || oldState == STATE_PAUSED || oldState == STATE_PREPARED) {
                    pitchControlPlayer.stop();
                    pitchControlPlayer.close();
                } else {
                    pitchControlPlayer.load(context, track);
                }
            } else {
                try {
                    // The old player is stopped, reset and released, and a new instance is built,
                    // so listeners and data source always belong to the current track.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            sendBroadcast(new Intent(ACTION_AUDIO_COMPLETE));
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return false;
                        }
                    });
                    mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            sendBroadcast(new Intent(ACTION_SEEK_COMPLETE));
                        }
                    });
                    // prepare() blocks until the file is ready, so unlike the pitch-control path
                    // this branch reaches PREPARED or NONE before the method returns.
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    replyIntent = new Intent(ACTION_AUDIO_EXCEPTION);
                    replyIntent.putExtra(EXTRA_EXCEPTION, e);
                }
                // On failure the exception is broadcast and state drops to NONE; on success
                // playback is set back to the start and PREPARED is announced.
                if (replyIntent != null) {
                    sendBroadcast(replyIntent);
                    setState(STATE_NONE);
                } else {
                    mediaPlayer.seekTo(0);
                    setState(STATE_PREPARED);
                }
            }
        } else {
            // File doesn't exist or we don't have storage permission
            if (state == STATE_PLAYING || state == STATE_PAUSED || state == STATE_STOPPED) {
                currentTrack = null;
                if (pitchControlEnabled) {
                    streamPosition = 0;
                    pitchControlPlayer.stop();
                    pitchControlPlayer.close();
                } else {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    handler.removeMessages(MSG_POSITION);
                }
            }
            replyIntent = new Intent(ACTION_AUDIO_EXCEPTION);
            replyIntent.putExtra(EXTRA_EXCEPTION, new FileNotFoundException());
            sendBroadcast(replyIntent);
            setState(STATE_NONE);
        }
    }

    /**
     * Only PLAYING can be paused, so repeated pause commands are ignored. The pitch-control path
     * keeps no polling loop, so only the MediaPlayer path removes MSG_POSITION.
     */
    private void pausePlayback() {
        if (state == STATE_PLAYING) {
            setState(STATE_PAUSED);
            if (pitchControlEnabled) {
                pitchControlPlayer.pause();
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                handler.removeMessages(MSG_POSITION);
            }
        }
    }

    /**
     * Skipped during an off-hook call. Example: gap 1.05 fails the 1.09 test but meets 1.03,
     * giving good_pace; a gap of 1.0 lies between TARGET_PACE and 1.03, giving taget_pace.
     */
    private void playPaceCue(double gap) {
        if (isPhoneBusy(context)) {
            return;
        }
        String paceRawName = null;
        // The missing-extra default of 0.0 is at or below INCREASE_PACE and plays slow_pace; NaN
        // fails every comparison, leaves the name null, and nothing plays.
        if (gap >= FAST_PACE) {
            paceRawName = "fast_pace";
        } else if (FAST_PACE > gap && gap >= GOOD_PACE) {
            paceRawName = "good_pace";
        } else if (GOOD_PACE > gap && gap > TARGET_PACE) {
            paceRawName = "taget_pace";
        } else if (TARGET_PACE >= gap && gap > INCREASE_PACE) {
            paceRawName = "increase_pace";
        } else if (INCREASE_PACE >= gap) {
            paceRawName = "slow_pace";
        }
        if (paceRawName != null) {
            // pause the audio
            if (state == STATE_PLAYING) {
                if (pitchControlEnabled) {
                    pitchControlPlayer.pause();
                } else {
                    mediaPlayer.pause();
                }
            }
            // load race notification sounds
            if (paceMediaPlayer != null) {
                paceMediaPlayer.release();
                paceMediaPlayer = null;
            }
            paceLatch = new CountDownLatch(1);
            // The cue is looked up by name in the package's raw resources.
            int resourceId = context.getResources().getIdentifier(paceRawName, "raw", context.getPackageName());
            paceMediaPlayer = MediaPlayer.create(context, resourceId);
            paceMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Playback resumes only if nothing moved the state away from PLAYING while the
                    // cue was sounding.
                    if (state == STATE_PLAYING) {
                        if (pitchControlEnabled) {
                            pitchControlPlayer.play();
                        } else {
                            mediaPlayer.start();
                        }
                    }
                    paceMediaPlayer.release();
                    paceMediaPlayer = null;
                    paceLatch.countDown();
                    paceLatch = null;
                }
            });
            paceMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    paceMediaPlayer.release();
                    paceMediaPlayer = null;
                    paceLatch.countDown();
                    paceLatch = null;
                    return false;
                }
            });
            paceMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            paceMediaPlayer.start();
            try {
                // wait up to two seconds for the race notification sound to finish
                paceLatch.await(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignored outside PREPARED, PLAYING and PAUSED. Under pitch control a target at or past the
     * end is dropped; with a 200000 ms duration, seeking to 200000 does nothing.
     */
    private void seekToPosition(int posMs) {
        if (state == STATE_PREPARED || state == STATE_PLAYING || state == STATE_PAUSED) {
            if (pitchControlEnabled) {
                if (posMs >= getDuration()) {
                    return;
                }
                pitchControlPlayer.seek(posMs);
            } else {
                mediaPlayer.seekTo(posMs);
            }
        }
    }

    /**
     * A broadcast goes out only when the value actually changes, so repeated calls with the same
     * state stay silent.
     */
    private void setState(int newStatus) {
        if (state != newStatus) {
            state = newStatus;
            Intent intent = new Intent(ACTION_UPDATE_STATE);
            intent.putExtra(EXTRA_STATE, state);
            sendBroadcast(intent);
        }
    }

    /**
     * Acts only from PREPARED or PAUSED. With completionPending set, the state becomes PLAYING and
     * ACTION_AUDIO_COMPLETE is sent, but no audio starts.
     */
    private void resumePlayback() {
        if (state == STATE_PREPARED || state == STATE_PAUSED) {
            setState(STATE_PLAYING);
            if (completionPending) {
                sendBroadcast(new Intent(ACTION_AUDIO_COMPLETE));
            } else {
                if (pitchControlEnabled) {
                    pitchControlPlayer.play();
                } else {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                    // send first position update event
                    handler.sendEmptyMessage(MSG_POSITION);
                }
            }
        }
    }

    /**
     * Re-posts itself every 100 ms in every state and broadcasts only while PLAYING or PAUSED, so
     * the loop runs until MSG_POSITION is removed.
     */
    private void reportPosition() {
        if (state == STATE_PLAYING || state == STATE_PAUSED) {
            // report the current position to UI
            long currentPos = getPosition();
            Intent intent = new Intent(ACTION_UPDATE_POSITION);
            intent.putExtra(EXTRA_CURRENT_POSITION, currentPos);
            sendBroadcast(intent);
        }
        // send another position in 100ms, unless release() has dropped the handler meanwhile
        CommandHandler commandHandler = handler;
        if (commandHandler != null) {
            commandHandler.sendEmptyMessageDelayed(MSG_POSITION, 100);
        }
    }

    /**
     * Stop is ignored in NONE, PREPARING and STOPPED, so it cannot cancel a pitch-control load
     * that is still preparing.
     */
    private void stopPlayback() {
        if (state != STATE_NONE && state != STATE_PREPARING && state != STATE_STOPPED) {
            setState(STATE_STOPPED);
            currentTrack = null;
            if (pitchControlEnabled) {
                streamPosition = 0;
                pitchControlPlayer.stop();
                pitchControlPlayer.close();
            } else {
                mediaPlayer.stop();
                mediaPlayer.reset();
                handler.removeMessages(MSG_POSITION);
            }
        }
    }

    private IntentFilter createActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PLAY);
        filter.addAction(ACTION_PAUSE);
        filter.addAction(ACTION_STOP);
        filter.addAction(ACTION_PREPARE);
        filter.addAction(ACTION_SEEK);
        filter.addAction(ACTION_PITCH_CONTROL);
        filter.addAction(ACTION_RACE_NOTIFICATION);
        return filter;
    }

    @Override
    protected void start() {
        // Both engines are created up front, so switching with setPitchControlEnabled never has to
        // create a player.
        pitchControlPlayer = new PitchControlPlayer(this, new Handler());
        mediaPlayer = new MediaPlayer();
        handlerThread = new HandlerThread("AudioManager.HandlerThread");
        handlerThread.start();
        handler = new CommandHandler(handlerThread.getLooper());
        actionReceiver = new ActionReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Passing the handler makes onReceive run on the command thread. From API 33 the
            // receiver is registered as not exported; below that, only senders holding the app's
            // own signature permission reach it.
            context.registerReceiver(actionReceiver, createActionFilter(), null, handler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(actionReceiver, createActionFilter(), RECEIVER_PERMISSION, handler);
        }
    }

    @Override
    public void onSeekComplete(PitchControlPlayer p) {
        sendBroadcast(new Intent(ACTION_SEEK_COMPLETE));
        resumePlayback();
    }

    @Override
    public void onStateChanged(PitchControlPlayer p, int state) {
        // The parameter state hides the field, so the manager's own state is read as this.state.
        if (state == PitchControlPlayer.STATE_INIT) {
            // player is idle: load the pending track
            if (this.state == STATE_PREPARING) {
                p.load(context, currentTrack);
            }
        } else if (state == PitchControlPlayer.STATE_PREPARED) {
            // track is loaded
            p.setTempo(pitch);
            // PREPARED is announced 100 ms after the player reports it, once setTempo has been
            // called.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setState(STATE_PREPARED);
                }
            }, 100);
        } else if (state == PitchControlPlayer.STATE_STOPPED) {
            // track finished
            if (this.state == STATE_PLAYING) {
                sendBroadcast(new Intent(ACTION_AUDIO_COMPLETE));
            } else if (this.state == STATE_PAUSED || this.state == STATE_STOPPED) {
                completionPending = true;
            }
        }
    }

    @Override
    public void onProgress(PitchControlPlayer p, long position, long producePosition, long consumePosition, long producedSize) {
        streamPosition = position;
        Intent intent = new Intent(ACTION_UPDATE_POSITION);
        intent.putExtra(EXTRA_CURRENT_POSITION, streamPosition);
        sendBroadcast(intent);
    }

    /**
     * Switching engines tears down whichever one was active in PLAYING or PAUSED and always drops
     * to NONE, so a new prepare is needed before playback.
     */
    public void setPitchControlEnabled(boolean pitchControlEnabled) {
        if (this.pitchControlEnabled != pitchControlEnabled) {
            this.pitchControlEnabled = pitchControlEnabled;
            if (state == STATE_PLAYING || state == STATE_PAUSED) {
                if (this.pitchControlEnabled) {
                    mediaPlayer.reset();
                } else {
                    pitchControlPlayer.stop();
                    pitchControlPlayer.close();
                }
            }
            setState(STATE_NONE);
        }
    }

    @Override
    protected boolean isPhoneBusy(Context context) {
        TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Off-hook means a call is active or being dialed, and only then are pace cues held back.
        return phoneManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    public void setPitch(double pitch) {
        // Only positive values are kept; zero, negative values and NaN leave the previous pitch in
        // place.
        if (pitch != 0 && pitch > 0) {
            this.pitch = pitch;
        }
    }

    @Override
    public void onError(PitchControlPlayer p, int errorCode) {
        // Runs only when state is not NONE. The state is set to NONE before the player is shut
        // down, so further errors from the same failure are not broadcast again.
        if (state != STATE_NONE) {
            Intent intent = new Intent(ACTION_AUDIO_EXCEPTION);
            intent.putExtra(EXTRA_EXCEPTION, new Exception("PitchControlPlayer Exception"));
            sendBroadcast(intent);
            setState(STATE_NONE);
            p.stop();
            p.close();
        }
    }

    public void release() {
        // The receiver is unregistered first so no new commands arrive; the receiver and
        // reportPosition also check handler for null once it is cleared.
        context.unregisterReceiver(actionReceiver);
        pitchControlPlayer.quit();
        mediaPlayer.release();
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (handlerThread.isAlive()) {
            handlerThread.quit();
        }
        handlerThread = null;
    }

    public int getPosition() {
        if (pitchControlEnabled) {
            return (int) streamPosition;
        } else {
            // Scales the player's progress ratio to currentTrack.duration: 30000 of 60000 ms with
            // a track duration of 180000 gives 90000.
            return (int) (((double) mediaPlayer.getCurrentPosition() / (double) mediaPlayer.getDuration()) * currentTrack.duration);
        }
    }

    public int getDuration() {
        // Reports the duration of whichever engine is selected; under pitch control the player's
        // long value is cast to int.
        return pitchControlEnabled ? (int) pitchControlPlayer.getDuration() : mediaPlayer.getDuration();
    }

    public int getState() {
        return state;
    }

    public TrackRow getTrack() {
        return currentTrack;
    }

    // LISTENERS
    private class CommandHandler extends Handler {
        public CommandHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_PLAY) {
                resumePlayback();
            } else if (msg.what == MSG_PAUSE) {
                pausePlayback();
            } else if (msg.what == MSG_STOP) {
                stopPlayback();
            } else if (msg.what == MSG_PREPARE) {
                TrackRow track = (TrackRow) msg.getData().getSerializable(EXTRA_PREPARE_TRACK);
                if (track != null) {
                    prepareTrack(track);
                }

            } else if (msg.what == MSG_POSITION) {
                reportPosition();
            } else if (msg.what == MSG_SEEK) {
                int posMs = msg.getData().getInt(EXTRA_SEEK_TO_POSITION);
                seekToPosition(posMs);
            } else if (msg.what == MSG_PITCH_CONTROL) {
                // A pitch message without the extra applies DEFAULT_PITCH and does not keep the
                // current value.
                double pitch = msg.getData().getDouble(EXTRA_PITCH_CONTROL, DEFAULT_PITCH);
                setPitch(pitch);
            } else if (msg.what == MSG_RACE) {
                double gap = msg.getData().getDouble(EXTRA_RACE_NOTIFICATION);
                playPaceCue(gap);
            }
        }
    }

    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After release() the handler is null and incoming broadcasts are dropped.
            if (handler == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.equals(action, ACTION_PLAY)) {
                handler.sendEmptyMessage(MSG_PLAY);
            } else if (TextUtils.equals(action, ACTION_PAUSE)) {
                handler.sendEmptyMessage(MSG_PAUSE);
            } else if (TextUtils.equals(action, ACTION_STOP)) {
                handler.sendEmptyMessage(MSG_STOP);
            } else if (TextUtils.equals(action, ACTION_PREPARE)) {
                // The intent's extras are copied whole into the Message, so handleMessage reads
                // them under the same EXTRA_ keys.
                Message msg = new Message();
                msg.what = MSG_PREPARE;
                msg.setData(intent.getExtras());
                handler.sendMessage(msg);
            } else if (TextUtils.equals(action, ACTION_SEEK)) {
                Message msg = new Message();
                msg.what = MSG_SEEK;
                msg.setData(intent.getExtras());
                handler.sendMessage(msg);
            } else if (TextUtils.equals(action, ACTION_PITCH_CONTROL)) {
                Message msg = new Message();
                msg.what = MSG_PITCH_CONTROL;
                msg.setData(intent.getExtras());
                handler.sendMessage(msg);
            } else if (TextUtils.equals(action, ACTION_RACE_NOTIFICATION)) {
                Message msg = new Message();
                msg.what = MSG_RACE;
                msg.setData(intent.getExtras());
                handler.sendMessage(msg);
            }
        }
    }
}
