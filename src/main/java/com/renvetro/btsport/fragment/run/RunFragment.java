/*
 * Runs the live screen of an exercise run. It shows elapsed time, pace, distance, a BPM graph and
 * the current track, and turns taps and swipes into intents passed to broadcast(). It reads
 * RunManager and AudioPlaybackManager from MainService. A RunReceiver, registered in
 * onActivityCreated() and unregistered in onDestroy(), routes their update broadcasts to the
 * update methods. The fragment arguments hold the shared state: the graph-mode flag and the tag of
 * any error dialog on screen, so both outlive recreation. Dialog request ids 16 (end confirmation)
 * and 17 (errors) link showDialog() calls to the callbacks, and a finished or failed run leads to
 * RunResultFragment.
 */
package com.renvetro.btsport.fragment.run;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.activity.BaseActivity;
import com.renvetro.btsport.activity.BaseActivity.BackInterceptor;
import com.renvetro.btsport.activity.SplashActivity;
import com.renvetro.btsport.dialog.BaseDialogFragment;
import com.renvetro.btsport.dialog.DialogFragmentManager;
import com.renvetro.btsport.data.DistanceUnit;
import com.renvetro.btsport.data.TimeFormatter;
import com.renvetro.btsport.model.AppSettings;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.PlaybackSession;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.model.manager.AudioPlaybackManager;
import com.renvetro.btsport.model.manager.RunManager;
import com.renvetro.btsport.service.MainService;
import com.renvetro.btsport.view.graph.BpmGraphView;

import java.util.concurrent.TimeUnit;

/**
 * Implements BackInterceptor so that canGoBack() can stop back navigation and ask for confirmation
 * instead.
 */
public class RunFragment extends BaseRunFragment
        implements BackInterceptor {

    /**
     * Argument key for the tag of the error dialog on screen. showRunError() and showAudioError()
     * treat its presence as "a dialog is already up", and the request 17 callbacks remove it.
     */
    private static String displayDialogTagKey = "RunFragment.BUNDLE_KEY_DISPLAY_DIALOG_TAG";
    /**
     * Argument key for the graph-mode flag, defaulting to false. setGraphMode() writes it; the
     * menu, the graph touch listener and updateGraphVisibility() read it.
     */
    private static String modeGraphKey        = "RunFragment.BUNDLE_KEY_MODE_GRAPH";

    /**
     * Bound to the thread that creates the fragment. It only schedules resetPaceRunnable, so the
     * pressed highlight clears on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Clears the pressed look that a graph swipe puts on a pace button. It is posted 500 ms after
     * the swipe.
     */
    private Runnable resetPaceRunnable = new Runnable() {
        @Override
        public void run() {
            resetPaceButtons();
        }
    };

    /**
     * Stores the session under the key named for BaseRunFragment, and starts in time mode rather
     * than graph mode. ExerciseSession must be Serializable for putSerializable.
     */
    public static RunFragment newInstance(ExerciseSession runContents) {

        RunFragment fragment;

        fragment = new RunFragment();

        Bundle arguments;
        arguments = new Bundle();
        arguments.putSerializable("BaseRunFragment.KEY_BUNDLE_RUN_CONTENTS", runContents);
        arguments.putBoolean(modeGraphKey, false);

        fragment.setArguments(arguments);

        return fragment;

    }

    @Override
    public void onResume() {

        super.onResume();

        MainService service;
        service = getMainService();
        // Without the service there are no managers to show, so the hosting activity is closed.
        if (service == null) {
            finishActivity();
            return;
        }

        // Exceptionがあれば、ダイアログを再表示する
        RunManager manager;
        manager = service.getRunManager();
        // A stored exception means the run already failed. The error dialog is shown again after
        // returning to the screen, and the early return skips the track refresh.
        if (manager.getException() != null) {
            showError(manager.getException());
            return;
        }

        // 終了状態なら、結果画面へ推移する
        int state;
        // The returned int is compared against the same state codes that updateRunState switches
        // on; COMPLETE_CHECK leads to the result screen in both places.
        state = manager.getState();
        // A run that finished while the screen was hidden goes straight to the result screen.
        if (state == RunManager.COMPLETE_CHECK) {
            showRunResult();
            return;
        }

        // 曲情報を更新
        AudioPlaybackManager player;
        player = service.getPlayerManager();
        // The track may have changed while the screen was paused, so the title, art and progress
        // are refreshed.
        updateTrackInfo(player.getTrack());

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Unregisters the receiver registered in onActivityCreated(). Nulling it keeps a second call from
        // unregistering it again.
        if (receiver != null) {
            unregisterReceiverSafely(receiver);
        }
        receiver = null;

    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup      container,
        Bundle         savedInstanceState
    ) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_run, container, false);

    }

    @Override
    public void onCreateOptionsMenu(
        Menu         menu,
        MenuInflater inflater
    ) {

        super.onCreateOptionsMenu(menu, inflater);

        // Removes any items already in the menu, including those super may have added, so only the
        // single mode toggle below remains.
        menu.clear();

        Bundle arguments;
        arguments = getArguments();

        int id;
        int title;
        // The item always offers the other mode. With graph mode false, for example, the menu
        // shows the graph item; in graph mode it shows the time item.
        if (arguments.getBoolean(modeGraphKey, false)) {
            id    = R.id.menu_item_time;
            title = R.string.text_menu_item_time;
        } else {
            id    = R.id.menu_item_graph;
            title = R.string.text_menu_item_graph;
        }

        addMenuItem(menu, id, getString(title));
    }

    // 戻る前に終了確認ダイアログを表示する
    @Override
    public boolean canGoBack() {
        showEndConfirm();
        // Returning false blocks the back press. The run ends only through the request 16 dialog.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(
        MenuItem item
    ) {

        // Either item calls setGraphMode(), which invalidates the activity menu, so
        // onCreateOptionsMenu() runs again and shows the opposite item.
        switch (item.getItemId()) {
        case R.id.menu_item_time:
            setGraphMode(false);
            break;
        case R.id.menu_item_graph:
            setGraphMode(true);
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onShow(
        BaseDialogFragment dialogFragment
    ) {

        super.onShow(dialogFragment);

        // Request 16 is the end confirmation from showEndConfirm(); this callback sends the end
        // intent for it.
        switch (dialogFragment.getRequestId()) {
        case 16:
            broadcast(RunManager.endIntent());  // 走行終了
            break;
        }

    }

    @Override
    public void onCancel(
        BaseDialogFragment dialogFragment
    ) {

        super.onCancel(dialogFragment);

        // Request 17 is used by both error dialogs. Removing the tag lets a later error show a new
        // dialog, and then the run result is shown.
        switch (dialogFragment.getRequestId()) {
        case 17:
            getArguments().remove(displayDialogTagKey);
            showRunResult();  // エラーダイアログが閉じたので結果画面を表示
            break;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        MainService service;
        service = getMainService();
        // Same service check as in onResume(); none of the setup can run without the managers.
        if (service == null) {
            finishActivity();
            return;
        }

        RunManager manager;
        manager = service.getRunManager();

        BaseActivity base = getBaseActivity();
        // When this activity is the task root and isActive() returns false, the app is
        // restarted through SplashActivity. NEW_TASK with CLEAR_TASK makes the splash screen the
        // only activity in a fresh task. None of the setup below runs in that case.
        if (base.isTaskRoot() && !manager.isActive()) {

            Intent intent;
            intent = new Intent();
            intent.setClass(base.getApplicationContext(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(intent);

            return;  // SplashActivityから再起動

        }

        setHomeButtonEnabled(true);

        setActionBarTitleRes(R.string.actionbar_title_run);

        // Runs here because the fragment view already exists by onActivityCreated(), so
        // findViewByIdInRoot() can find the controls.
        bindListeners();

        // Skipped on both early returns above, leaving receiver null so onDestroy() has nothing to
        // unregister.
        receiver = new RunReceiver();
        registerReceiverSafely(receiver, createReceiverFilter());

        // Restores the mode saved in the arguments, which the framework keeps across recreation,
        // and applies visibility and menu for it.
        setGraphMode(getArguments().getBoolean(modeGraphKey, false));

        BpmGraphView graphView;
        graphView = (BpmGraphView) findViewByIdInRoot(R.id.view_graph);

        if (graphView != null) {

            if (manager != null) {
                // Gives the graph the run data it draws from; updateRunState() sets it again when
                // the run reaches READY.
                graphView.setGraphEngine(manager.getRunData());
            }
            // A vertical swipe over the graph stands in for the pace buttons. It only works in
            // graph mode, where the instrument area and its buttons are hidden.
            graphView.setOnTouchListener(new View.OnTouchListener() {

                private float downY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only the start Y is recorded; the swipe is judged once, on ACTION_UP.
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:

                        // グラフモードで有効
                        if (getArguments().getBoolean(modeGraphKey, false)) {

                            float deltaY;
                            // Screen Y grows downward, so a negative delta is an upward swipe. It
                            // is flipped to positive before the distance check.
                            deltaY = event.getY() - downY;

                            boolean isUp;
                            isUp = false;

                            if (deltaY < 0) {
                                isUp = true;

                                deltaY = Math.abs(deltaY);
                            }

                            // The swipe must cover more than a third of the graph height. For a
                            // 600 px graph, an upward move of 250 px counts as pace up, while 150
                            // px does nothing.
                            if (deltaY > view.getHeight() / 3f) {
                                resetPaceButtons();

                                // Drops any pending reset from an earlier swipe so it cannot clear
                                // the highlight set just below too early.
                                handler.removeCallbacks(resetPaceRunnable);

                                View button;

                                if (isUp) {
                                    button = findViewByIdInRoot(R.id.layout_pace_up);
                                    if (button != null && button.getBackground() != null) {
                                        // Shows the pressed state, then callOnClick() runs the
                                        // listener bound in bindListeners(), which broadcasts the
                                        // pace change.
                                        button.getBackground().setState(new int[]{ android.R.attr.state_pressed });
                                        button.callOnClick();
                                    }
                                } else {
                                    button = findViewByIdInRoot(R.id.layout_pace_down);
                                    if (button != null && button.getBackground() != null) {
                                        button.getBackground().setState(new int[]{ android.R.attr.state_pressed });
                                        button.callOnClick();
                                    }
                                }

                                handler.postDelayed(resetPaceRunnable, 500L);
                            }
                        }

                        break;
                    default:
                        break;
                    }

                    // Consuming every event, including ACTION_DOWN, is what keeps ACTION_UP coming
                    // to this listener.
                    return true;
                }
            });

        }

        TextView textView;

        textView = (TextView) findViewByIdInRoot(R.id.textView_instrument_distance_unit);
        if (textView != null) {
            // Unit labels follow DistanceUnit, and the pace unit is built from the same symbol
            // inside a string resource.
            textView.setText(DistanceUnit.getUnitSymbol());
        }

        textView = (TextView) findViewByIdInRoot(R.id.textView_instrument_pace_unit);
        if (textView != null) {
            textView.setText(getString(R.string.text_pace_unit,
                                    DistanceUnit.getUnitSymbol()));
        }

        // Draws the current state at once. If the run is already READY, this also broadcasts the
        // start intent through updateRunState().
        updateAll(service);

        // 未開始なら表示を初期化して準備する
        if (savedInstanceState == null && manager != null) {

            if (manager.getState() == RunManager.IDLE) {

                resetInstruments();

                // Clears the instruments, then asks the run side to prepare using the session the
                // base class holds in runContents.
                broadcast(RunManager.prepareIntent(runContents));

            }

        }

    }

    @Override
    public void onDismiss(
        BaseDialogFragment dialogFragment
    ) {

        super.onDismiss(dialogFragment);

        switch (dialogFragment.getRequestId()) {
        // Same handling as onCancel() for request 17, for a dialog closed without a cancel.
        case 17:
            getArguments().remove(displayDialogTagKey);
            showRunResult();  // エラーダイアログが閉じたので結果画面を表示
            break;
        }

    }

    /**
     * Set in onActivityCreated() and cleared in onDestroy(). It stays null if setup returned
     * early.
     */
    private RunReceiver receiver;

    // ----------------------------------------------------------------------------

    private void updateDistance(
        double distance
    ) {

        View root;
        root = findViewByIdInRoot(R.id.layout_instrument_area);

        if (root != null) {

            TextView textView;
            textView = root.findViewById(R.id.textView_instrument_distance);
            if (textView != null) {
                // Values of 1000 and above are capped at "999.9". Otherwise one decimal is shown,
                // for example 12.345 becomes "12.3", formatted in the default locale.
                textView.setText((distance >= 1000) ? "999.9" : String.format("%.1f", distance));
            }

        }

    }

    private void updatePace(
        double pace
    ) {

        View root;
        root = findViewByIdInRoot(R.id.layout_instrument_area);

        if (root != null) {

            TextView textView;
            textView = root.findViewById(R.id.textView_instrument_pace);
            if (textView != null) {

                long minutes;
                // The pace is in fractional minutes, and both parts are truncated, not rounded.
                // For example, 5.75 gives 5 minutes and (long) 45.0 = 45 seconds, shown as
                // "05:45".
                minutes = (long) pace;

                long seconds;
                seconds = (long) (60 * (pace - minutes));

                // A pace of 100 minutes or more, as a very slow or just-started run may give, is
                // shown as "--:--".
                textView.setText((minutes >= 100) ? "--:--" : String.format("%02d:%02d", minutes, seconds));

            }

        }

    }

    private void updateTime(
        long time
    ) {

        View root;
        root = findViewByIdInRoot(R.id.layout_instrument_area);

        if (root != null) {

            long hours;
            // Whole hours decide the overflow check. For example, 3,723,000 ms is 1 hour; from 100
            // hours on, all three fields show "--".
            hours = TimeUnit.MILLISECONDS.toHours(time);

            TextView textView;
            textView = root.findViewById(R.id.textView_instrument_time_hours);
            if (textView != null) {
                textView.setText((hours >= 100) ? "--" : TimeFormatter.formatHours(time));
            }

            textView = root.findViewById(R.id.textView_instrument_time_minutes);
            if (textView != null) {
                textView.setText((hours >= 100) ? "--" : TimeFormatter.formatMinutes(time));
            }

            textView = root.findViewById(R.id.textView_instrument_time_seconds);
            if (textView != null) {
                textView.setText((hours >= 100) ? "--" : TimeFormatter.formatSeconds(time));
            }

        }

    }

    private void updateInstruments(
        RunManager manager
    ) {

        // The value returned by getElapsedTime() is used as the elapsed time in milliseconds.
        updateTime(manager.getElapsedTime());

        // Pace and distance come from the manager together with the time, so one time update
        // refreshes all three.
        updatePace(manager.getPace());
        updateDistance(manager.getDistance());

    }

    private void updateProgress(
        int progress
    ) {

        ProgressBar progressBar;
        progressBar = (ProgressBar) findViewByIdInRoot(R.id.progressBar);

        if (progressBar != null) {
            // The caller passes a position in the same units as the max set from getDuration() in
            // updateTrackInfo().
            progressBar.setProgress(progress);
        }

    }

    private void updateTrackInfo(
        TrackRow track
    ) {

        View root;
        root = findViewByIdInRoot(R.id.layout_track_info);

        if (root != null) {

            ImageView imageView;
            imageView = root.findViewById(R.id.imageView);

            if (imageView != null) {
                if (track != null) {
                    // Album art is loaded by the track's albumId. Without a track, a placeholder
                    // image and the no-playlist text are shown.
                    imageView.setImageBitmap(AudioDataManager.loadAlbumArt(getContext(), track.albumId));
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_noimage));
                }
            }

            TextView textView;

            textView = root.findViewById(R.id.textView_title);
            if (textView != null) {
                textView.setText((track != null) ?
                                        track.getTitle(getContext()) :
                                            getString(R.string.text_no_playlist_data));
            }

            textView = root.findViewById(R.id.textView_title_sub);
            if (textView != null) {
                textView.setText((track != null) ?
                                    track.getArtistName(getContext()) :
                                        getString(R.string.text_no_playlist_data));
            }

        }

        ProgressBar progressBar;
        progressBar = (ProgressBar) findViewByIdInRoot(R.id.progressBar);

        if (progressBar != null) {

            if (track != null) {

                MainService service;
                service = getMainService();
                // Without the service the bar is left as it was, since there is no player to read
                // duration or position from.
                if (service == null) { return; }

                AudioPlaybackManager player;
                player = service.getPlayerManager();

                // The max is set before the position so that the position is measured against this
                // track's duration.
                progressBar.setMax(player.getDuration());
                progressBar.setProgress(player.getPosition());

            } else {
                // With no track the bar shows 0 out of 100.
                progressBar.setProgress(0);
                progressBar.setMax(100);
            }

        }

    }

    private void updateAudioState(
        AudioPlaybackManager player
    ) {

        int state;
        state = player.getState();

        // PREPARED and PLAYING refresh the track info. PLAYING shows the pause icon; PAUSED and
        // STOPPED show the play icon. Any other state changes nothing.
        switch (state) {
        case AudioPlaybackManager.STATE_PREPARED:
            updateTrackInfo(player.getTrack());
            break;
        case AudioPlaybackManager.STATE_PLAYING:
            updateTrackInfo(player.getTrack());
            {
                ImageButton pauseButton;
                pauseButton = (ImageButton) findViewByIdInRoot(R.id.button_pause);
                // Returning here is harmless, because nothing follows the switch.
                if (pauseButton == null) { return; }

                pauseButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_pause));
            }
            break;
        case AudioPlaybackManager.STATE_PAUSED:
        case AudioPlaybackManager.STATE_STOPPED:
            {
                ImageButton pauseButton;
                pauseButton = (ImageButton) findViewByIdInRoot(R.id.button_pause);
                if (pauseButton == null) { return; }

                pauseButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.button_play));
            }
            break;
        }

    }

    private void updateRunState(
        RunManager manager
    ) {

        int state;
        state = manager.getState();

        // READY attaches the run data to the graph and broadcasts the start intent. RUNNING shows
        // the swipe bar and PAUSED hides it, both refreshing the instruments. COMPLETE_CHECK opens
        // the result screen.
        switch (state) {
        case RunManager.READY:
            {
                BpmGraphView graphView;
                graphView = (BpmGraphView) findViewByIdInRoot(R.id.view_graph);

                if (graphView != null) {
                    // The run data is attached again in case it changed at prepare time. The start
                    // intent follows immediately, so reaching READY starts the run without user
                    // input.
                    graphView.setGraphEngine(manager.getRunData());
                }
            }
            broadcast(RunManager.startIntent());
            break;
        case RunManager.PAUSED:
            {
                TextView textView;
                textView = (TextView) findViewByIdInRoot(R.id.textView_swipe);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            updateInstruments(manager);
            break;
        case RunManager.COMPLETE_CHECK:
            showRunResult();
            break;
        case RunManager.RUNNING:
            {
                TextView textView;
                textView = (TextView) findViewByIdInRoot(R.id.textView_swipe);
                if (textView != null) {
                    textView.setVisibility(View.VISIBLE);
                }
            }
            updateInstruments(manager);
            break;
        }

    }

    private void updateAll(
        MainService service
    ) {

        // 状態を更新
        if (service != null) {

            AudioPlaybackManager player;
            player = service.getPlayerManager();

            RunManager manager;
            manager = service.getRunManager();

            // Run state goes first because COMPLETE_CHECK replaces this fragment with the result
            // screen.
            updateRunState(manager);
            updateInstruments(manager);

            invalidateGraph();

            updateAudioState(player);
            // The track info sets the progress bar max from the current duration before
            // updateProgress() sets the position.
            updateTrackInfo(player.getTrack());

            updateProgress(player.getPosition());

        }

    }

    private void invalidateGraph() {

        BpmGraphView graphView;
        graphView = (BpmGraphView) findViewByIdInRoot(R.id.view_graph);

        if (graphView != null) {
            graphView.invalidate();
        }

    }

    private void showError(
        Exception e
    ) {

        // No dialog is shown for a null exception or unless isResumed() and isVisible() are both true.
        if (e == null || !isResumed() || !isVisible()) { return; }

        // WrappedException is reported as an audio error; any other exception is reported as a run
        // error.
        if (e instanceof RunManager.WrappedException) {
            showAudioError();
        } else {
            showRunError();
        }

    }

    private void resetInstruments() {

        // 表示を初期化
        updateTrackInfo(null);
        // Used before preparing a new run, so no figures from an earlier run are left on screen.
        updateTime(0L);
        updatePace(0d);
        updateDistance(0d);

    }

    private void showRunError() {

        Bundle arguments;
        arguments = getArguments();

        // A stored tag means an error dialog is already up, so repeated exception broadcasts or a
        // re-entered onResume() do not stack dialogs. The tag lives in the arguments, so this holds
        // across recreation. If showDialog returns null, nothing is stored and the next error
        // tries again.
        if (arguments.containsKey(displayDialogTagKey)) { return; }

        BaseDialogFragment dialogFragment;
        dialogFragment = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);
        // Request 17 is what onCancel() and onDismiss() look for to clear the tag and move to the
        // result screen.
        dialogFragment.setRequestId(17);
        dialogFragment.setTitle(getString(R.string.text_error));
        dialogFragment.setMessage(getString(R.string.text_run_exception));
        dialogFragment.setNegativeTitle(getString(R.string.text_ok));

        String tag;
        tag = showDialog(dialogFragment);

        if (tag != null) {
            arguments.putString(displayDialogTagKey, tag);
        }

    }

    private void showAudioError() {

        Bundle arguments;
        arguments = getArguments();

        // Same duplicate guard as showRunError(); both error dialogs share one tag key, so only
        // one of them can be on screen.
        if (arguments.containsKey(displayDialogTagKey)) { return; }

        BaseDialogFragment dialogFragment;
        dialogFragment = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);
        dialogFragment.setRequestId(17);
        dialogFragment.setTitle(getString(R.string.text_error));
        dialogFragment.setMessage(getString(R.string.text_audio_exception));
        dialogFragment.setNegativeTitle(getString(R.string.text_ok));

        String tag;
        tag = showDialog(dialogFragment);

        if (tag != null) {
            arguments.putString(displayDialogTagKey, tag);
        }

    }

    private void showEndConfirm() {

        BaseDialogFragment dialogFragment;
        dialogFragment = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);
        // Request 16 links this dialog to onShow(). No tag is stored, so there is no duplicate
        // check as with the error dialogs.
        dialogFragment.setRequestId(16);
        dialogFragment.setTitle(getString(R.string.text_confirm));
        dialogFragment.setMessage(getString(R.string.text_confirm_run_end));
        dialogFragment.setPositiveTitle(getString(R.string.text_confirm_run_end_positive));
        dialogFragment.setNegativeTitle(getString(R.string.text_confirm_run_end_negative));

        showDialog(dialogFragment);

    }

    private void showRunResult() {

        MainService service;
        service = getMainService();
        if (service == null) { return; }

        RunManager manager;
        manager = service.getRunManager();
        if (manager == null) { return; }

        PlaybackSession result;
        // The result is built from the manager's current run, then the fragment in layout_content
        // is replaced by the result screen.
        result = manager.createRunResult();

        replaceFragmentSafely(
            R.id.layout_content,
            getFragmentManager(),
            RunResultFragment.newInstance(result)
        );

    }

    private void bindListeners() {

        TextView textView;
        textView = (TextView) findViewByIdInRoot(R.id.textView_swipe);

        if (textView != null) {

            final TextView barView;
            barView = textView;

            // A horizontal swipe on the bar stops the run. The bar colour gives touch feedback:
            // lime while pressed, yellow once released or cancelled.
            barView.setOnTouchListener(new View.OnTouchListener() {

                private float downX;
                private float upX;

                @Override
                public boolean onTouch(
                    View       view,
                    MotionEvent event
                ) {

                    Context context;
                    context = getContext();

                    // Touches arriving while the fragment is detached are consumed but ignored,
                    // since colours and broadcast need a context.
                    if (context == null) { return true; }
                    if (!isAdded())      { return true; }
                    if (event == null)   { return true; }

                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(ContextCompat.getColor(context, R.color.lime_700));
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundColor(ContextCompat.getColor(context, R.color.yellow_a400));
                        upX = event.getX();
                        // Either direction counts, past a quarter of the bar width. For a 400 px
                        // bar, moving 120 px stops the run and 80 px does not.
                        if (Math.abs(upX - downX) > (view.getWidth() / 4f)) {
                            broadcast(RunManager.stopIntent());
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture restores the colour without stopping the run.
                        view.setBackgroundColor(ContextCompat.getColor(context, R.color.yellow_a400));
                        break;
                    default:
                        break;
                    }

                    return true;

                }

            });

        }

        ImageButton imageButton;
        imageButton = (ImageButton) findViewByIdInRoot(R.id.button_pause);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // One intent toggles play and pause. The icon changes later, when the player
                    // broadcasts its new state to updateAudioState().
                    broadcast(RunManager.audioPlayPauseIntent());
                }

            });
        }

        imageButton = (ImageButton) findViewByIdInRoot(R.id.button_skip);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    broadcast(RunManager.audioSkipIntent());
                }

            });
        }

        Button button;

        button = (Button) findViewByIdInRoot(R.id.button_left);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The left button ends the run without the confirm dialog used for back
                    // navigation.
                    broadcast(RunManager.endIntent());  // 走行終了
                }

            });
        }

        button = (Button) findViewByIdInRoot(R.id.button_right);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    broadcast(RunManager.startIntent());  // 走行開始
                }

            });
        }

        View layout;
        layout = findViewByIdInRoot(R.id.layout_pace_up);
        if (layout != null) {
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Raises the pace by the configured BPM step; the down button sends the same
                    // step negated.
                    broadcast(RunManager.paceChangeIntent(AppSettings.getDeltaBpm()));
                }

            });
        }

        layout = findViewByIdInRoot(R.id.layout_pace_down);
        if (layout != null) {
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    broadcast(RunManager.paceChangeIntent(-AppSettings.getDeltaBpm()));
                }

            });
        }

    }

    private void setGraphMode(
        boolean graphMode
    ) {

        // The flag is written first so that updateGraphVisibility() and the menu rebuild read the
        // new mode.
        getArguments().putBoolean(modeGraphKey, graphMode);

        View view;
        view = findViewByIdInRoot(R.id.layout_instrument_area);
        if (view != null) {
            // Graph mode hides the instrument area. The graph is shown or hidden only while this
            // area exists.
            view.setVisibility(graphMode ? View.GONE : View.VISIBLE);

            updateGraphVisibility();
        }

    }

    // Shows the graph only in graph mode and rebuilds the menu so it offers the other mode.
    private void updateGraphVisibility() {

        View graphView;
        graphView = findViewByIdInRoot(R.id.view_graph);
        if (graphView != null) {
            graphView.setVisibility(getArguments().getBoolean(modeGraphKey, false) ? View.VISIBLE : View.GONE);
        }

        invalidateActivityMenu();

    }

    private void resetPaceButtons() {

        View button;
        button = findViewByIdInRoot(R.id.layout_pace_up);
        if (button != null && button.getBackground() != null) {
            // Setting the state to enabled only drops the pressed state set by the graph swipe.
            button.getBackground().setState(new int[]{ android.R.attr.state_enabled });
        }

        button = findViewByIdInRoot(R.id.layout_pace_down);
        if (button != null && button.getBackground() != null) {
            button.getBackground().setState(new int[]{ android.R.attr.state_enabled });
        }

    }

    /**
     * Each action here matches one branch in RunReceiver. A new action needs both a filter entry
     * and a branch.
     */
    private IntentFilter createReceiverFilter() {

        IntentFilter filter;
        filter = new IntentFilter();

        filter.addAction(RunManager.ACTION_UPDATE_STATE);

        filter.addAction(RunManager.ACTION_UPDATE_TOTAL_TIME);
        filter.addAction(RunManager.ACTION_UPDATE_TOTAL_DISTANCE);

        filter.addAction(RunManager.ACTION_UPDATE_GRAPH);

        filter.addAction(RunManager.ACTION_THROW_EXCEPTION);
        filter.addAction(RunManager.ACTION_PLAYBACK_FINISH);

        filter.addAction(AudioPlaybackManager.ACTION_UPDATE_STATE);

        filter.addAction(AudioPlaybackManager.ACTION_UPDATE_POSITION);

        return filter;

    }

    /**
     * An inner class, so it calls the fragment's update methods directly. It looks up the service
     * again on every broadcast.
     */
    private class RunReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
            Context context,
            Intent  intent
        ) {

            MainService service;
            service = getMainService();
            if (service == null) {
                return;
            }

            RunManager manager;
            manager = service.getRunManager();

            AudioPlaybackManager player;
            player = service.getPlayerManager();

            String action;
            action = intent.getAction();

            // TextUtils.equals() also covers a null action, which matches no branch.
            if (TextUtils.equals(action, RunManager.ACTION_UPDATE_STATE)) {

                updateRunState(manager);

            } else if (TextUtils.equals(action, RunManager.ACTION_UPDATE_TOTAL_TIME)) {

                // Refreshes time, pace and distance together; the distance action is covered by
                // this branch.
                updateInstruments(manager);

            } else if (TextUtils.equals(action, RunManager.ACTION_UPDATE_TOTAL_DISTANCE)) {

                // 距離はACTION_UPDATE_TOTAL_TIMEでまとめて更新する

            } else if (TextUtils.equals(action, RunManager.ACTION_UPDATE_GRAPH)) {

                invalidateGraph();

            } else if (TextUtils.equals(action, RunManager.ACTION_THROW_EXCEPTION)) {

                Exception e;
                // The exception is read from the manager, not from the intent, and showError()
                // ignores it unless the fragment is resumed and visible.
                e = manager.getException();

                showError(e);

            } else if (TextUtils.equals(action, RunManager.ACTION_PLAYBACK_FINISH)) {

                // Playback has ended, so the no-track text, placeholder art and an empty progress
                // bar are shown.
                updateTrackInfo(null);

            } else if (TextUtils.equals(action, AudioPlaybackManager.ACTION_UPDATE_STATE)) {

                updateAudioState(player);

            } else if (TextUtils.equals(action, AudioPlaybackManager.ACTION_UPDATE_POSITION)) {

                Bundle extras;
                extras = intent.getExtras();

                if (extras != null &&
                    extras.containsKey(AudioPlaybackManager.EXTRA_CURRENT_POSITION)) {

                    long position;
                    position = extras.getLong(AudioPlaybackManager.EXTRA_CURRENT_POSITION);

                    // ProgressBar takes an int, so the long position is narrowed. Without the
                    // extra, the bar is left unchanged.
                    updateProgress((int) position);

                }

            }

        }

    }

}
