/*
 * Runs one BPM analysis pass over the library's tracks, one background loader at a time, and shows
 * live progress with a stepping ring. onActivityCreated builds the work list and onResume starts
 * the pass. After that, analyzeFrom and onLoadFinished call each other: analyzeFrom starts a
 * loader for the next track that needs work, and onLoadFinished stores its result and moves the
 * index on. The fragment arguments carry the run state: the START key marks a run as begun or
 * ended, and the PAUSE key marks the abort prompt as open. Dialog callbacks either end the run or
 * resume it.
 */
package com.renvetro.btsport.bpmanalyzer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppApplication;
import com.renvetro.btsport.activity.BaseActivity.BackInterceptor;
import com.renvetro.btsport.fragment.ListenerFragment;
import com.renvetro.btsport.dialog.BaseDialogFragment;
import com.renvetro.btsport.dialog.DialogFragmentManager;
import com.renvetro.btsport.model.BpmAnalyzer;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.service.MainService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BpmAnalyzerFragment extends ListenerFragment
        implements LoaderManager.LoaderCallbacks<Integer>, BackInterceptor {
    /**
     * Posts ring steps. It is created in onResume and set to null in onPause, so a pending step
     * cannot repost itself while the fragment is paused.
     */
    private Handler handler;

    private LoaderManager loaderManager;

    /**
     * An empty arguments bundle is attached so getArguments() is never null, because the START and
     * PAUSE keys are stored in it.
     */
    static public BpmAnalyzerFragment newInstance() {
        BpmAnalyzerFragment f = new BpmAnalyzerFragment();
        Bundle bundle = new Bundle();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_bpm_analyzer, container, false);
    }

    /**
     * Held from onStart to onStop so the screen stays on, dimmed, while tracks are analysed.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onStart() {
        super.onStart();

        PowerManager power = (PowerManager)getActivity().getSystemService(
                Context.POWER_SERVICE);
        wakeLock = power.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK,
                "RunAndMusic:BpmAnalyzerFragment.WakeLock");
        wakeLock.acquire();
    }

    @Override
    public void onStop() {
        super.onStop();

        wakeLock.release();
    }

    /**
     * Tracks that still need analysis, in library order. It stays null when the service is missing
     * at creation.
     */
    private List<TrackRow> tracks;
    /**
     * Starts at the number of tracks already analysed or broken and grows by one per loader
     * result, so progress measures the whole library against totalCount.
     */
    private int processedCount;
    private int totalCount;
    /**
     * Index last passed to analyzeFrom; resumeAfterPause restarts from it.
     */
    private int currentIndex;

    /**
     * Once true, loader results are ignored and the error dialog is not shown again.
     */
    private boolean stopped = false;
    /**
     * Becomes true only when a dialog ends the run. Until then, back presses are turned into the
     * abort prompt.
     */
    private boolean finished = false;

    /**
     * Shows both counts capped at 99999 and a truncated percentage capped at 100. For example, 7
     * of 9 gives 7/9 = 0.777, shown as 77%, and a zero total shows 0%.
     */
    private void updateProgress() {
        int total = totalCount;
        int processed = processedCount;

        TextView view;

        view = (TextView)findViewByIdInRoot(R.id.textView_result);
        if (view != null) {
            view.setText(
                getString(R.string.text_analyze_result,
                        Math.min(processed, 99999), Math.min(total, 99999))
            );
        }

        view = (TextView)findViewByIdInRoot(R.id.textView_loading_value);
        if (view != null) {
            double percentage = 0.0d;
            if (total != 0) {
                percentage = (double)processed / (double)total;
            }
            int progress = (int)(percentage * 100);
            String text = String.format(
                "%d%%", Math.min(progress, 100));
            view.setText(text);
        }
    }

    private void showAbortConfirm() {
        // While the PAUSE key is present and false, onLoadFinished holds back any result that
        // arrives with the prompt open. A key that is already present is left unchanged, so a held
        // result is not lost when the prompt opens again.
        if (!getArguments().containsKey(BUNDLE_KEY_PAUSE)) {
            getArguments().putBoolean(BUNDLE_KEY_PAUSE, false);
        }

        BaseDialogFragment fragment
                = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);

        fragment.setTitle(getString(R.string.text_confirm));
        fragment.setMessage(getString(R.string.text_analyze_abort_confirm));
        fragment.setPositiveTitle(
                getString(R.string.text_analyze_abort_confirm_positive));
        fragment.setNegativeTitle(
                getString(R.string.text_analyze_abort_confirm_negative));
        // Request id 17 sends the cancel and dismiss of this prompt to resumeAfterPause.
        fragment.setRequestId(17);
        showDialog(fragment);
    }

    private void showErrorDialog() {
        BaseDialogFragment fragment
                = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);

        fragment.setTitle(getString(R.string.text_error));
        fragment.setMessage(getString(R.string.text_analyze_error));
        fragment.setPositiveTitle(getString(R.string.text_ok));
        // Request id 16 makes onDismiss end the screen.
        fragment.setRequestId(16);
        showDialog(fragment);
    }

    /**
     * Runs one track's analysis off the main thread and caches the result, so a restarted or
     * re-initialised loader hands the result back without running the analysis again.
     */
    private static class AnalyzeLoader extends AsyncTaskLoader<Integer> {
        private TrackRow track;
        private int trackIndex;
        private Integer result;

        public AnalyzeLoader(Context context, TrackRow track, int trackIndex) {
            super(context);

            this.track = track;
            this.trackIndex = trackIndex;
        }

        @Override
        public Integer loadInBackground() {
            Context context = getContext().getApplicationContext();
            AppApplication app = (AppApplication) context;

            // The track's path is registered with the application while it is analysed and cleared
            // afterwards, including after an IOException.
            app.saveBpmPath(track.filePath);
            int result;
            try {
                result = BpmAnalyzer.getInstance().analyzeBpm(getContext(), track);
            } catch (IOException e) {
                // Counts as a failed analysis, like analyzeBpm's own -1.
                result = -1;
            }
            app.clearBpmPath(track.filePath);

            return result;
        }

        @Override
        public void deliverResult(Integer data) {
            // A result that arrives after a reset is dropped rather than cached or delivered.
            if (isReset()) {
                return;
            }

            result = data;
            super.deliverResult(data);
        }

        @Override
        protected void onStartLoading() {
            // A cached result is handed back at once. A new load runs only when nothing is cached
            // or the content has changed.
            if (result != null) {
                deliverResult(result);
            }
            if (takeContentChanged() || result == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();

            onStopLoading();
            result = null;
        }

        public TrackRow getTrack() {
            return track;
        }

        public int getTrackIndex() {
            return trackIndex;
        }
    }

    /**
     * Uses request id 16 as well, so closing the summary ends the screen. The message includes the
     * failure count only when it is above zero.
     */
    private void showResult(int failures) {
        BaseDialogFragment fragment
                = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);
        fragment.setTitle(getString(R.string.text_confirm));
        fragment.setPositiveTitle(getString(R.string.text_ok));
        fragment.setRequestId(16);

        String text;
        if (failures > 0) {
            text = getString(R.string.text_analyze_finish_unable, failures);
        } else {
            text = getString(R.string.text_analyze_finish);
        }
        fragment.setMessage(text);
        showDialog(fragment);
    }

    /**
     * Reset to zero when a run starts. It counts null or negative results and tracks whose
     * database update failed.
     */
    private int failedCount;

    /**
     * Called on both cancel and dismiss of the abort prompt; removing the key makes the second
     * call do nothing. If a result arrived while the prompt was open (value true),
     * analyzeFrom(currentIndex) calls initLoader again with the same id, which reuses the finished
     * loader so its result reaches onLoadFinished. Otherwise the running loader delivers its
     * result normally later.
     */
    private void resumeAfterPause() {
        if (getArguments().containsKey(BUNDLE_KEY_PAUSE)) {
            boolean cont = getArguments().getBoolean(BUNDLE_KEY_PAUSE);
            getArguments().remove(BUNDLE_KEY_PAUSE);

            if (cont) {
                analyzeFrom(currentIndex);
            }
        }
    }

    /**
     * Tracks that already have an auto BPM or cannot be analysed are skipped by calling this
     * method again with the next index. For example, with tracks [A done, B pending],
     * analyzeFrom(0) moves to 1 and starts loader id 1 for B.
     */
    private void analyzeFrom(int start) {
        updateProgress();

        currentIndex = start;

        // At the end of the list, START is set to false to mark the run as ended, and the summary
        // is shown from a posted callback rather than inside the current call.
        if (tracks.size() == start) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getArguments().putBoolean(BUNDLE_KEY_START, false);

                    showResult(failedCount);
                }
            });
            return;
        }

        TrackRow track = tracks.get(start);
        if (track.hasBpmAuto() || !track.isAnalyzable()) {
            analyzeFrom(start + 1);
            return;
        }

        Bundle loaderArgs = new Bundle();
        loaderArgs.putInt("TrackIndex", start);
        // The loader id equals the track index, so each track gets its own loader.
        loaderManager.initLoader(start, loaderArgs, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = getArguments();

        // The first resume starts the run. A later resume while START is still true shows the
        // error dialog once and does not restart; this covers a run left part-way and the
        // missing-service case. With START false the run has ended, and only the ring restarts.
        if (!bundle.containsKey(BUNDLE_KEY_START)) {
            bundle.putBoolean(BUNDLE_KEY_START, true);

            failedCount = 0;
            analyzeFrom(0);
        } else if (bundle.getBoolean(BUNDLE_KEY_START)) {
            if (!stopped) {
                stopped = true;
                showErrorDialog();
            }
            return;
        }

        if (handler == null) {
            handler = new Handler();
        }
        handler.post(ringRotator);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing the pending step and clearing handler stops the ring, because RingRotator
        // checks handler before it reposts.
        if (handler != null) {
            handler.removeCallbacks(ringRotator);
        }
        handler = null;

        ImageView rotator = (ImageView)findViewByIdInRoot(R.id.imageView_loading_ring);
        if (rotator != null) {
            rotator.clearAnimation();
        }
    }

    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle args) {
        // Reads the index from the args built in analyzeFrom to pick the track.
        int trackIndex = args.getInt("TrackIndex");
        return new AnalyzeLoader(getContext(), tracks.get(trackIndex), trackIndex);
    }

    @Override
    public void onLoaderReset(Loader<Integer> loader) {
    }

    private static final String BUNDLE_KEY_PAUSE = "BpmAnalyzerFragment.BUNDLE_KEY_PAUSE";
    private static final String BUNDLE_KEY_START = "BpmAnalyzerFragment.BUNDLE_KEY_START";

    @Override
    public void onLoadFinished(final Loader<Integer> loader, final Integer data) {
        runOnActivityThread(new Runnable() {
            @Override
            public void run() {
                // Results that arrive after the run has ended are dropped.
                if (stopped) {
                    return;
                }

                // While the abort prompt is open, the result is not stored. Setting PAUSE to true
                // tells resumeAfterPause to fetch it again from the same loader.
                if (getArguments().containsKey(BUNDLE_KEY_PAUSE)) {
                    getArguments().putBoolean(BUNDLE_KEY_PAUSE, true);
                    return;
                }

                MainService service = getMainService();
                // With no service the result is dropped and the chain of loaders stops here.
                if (service == null) {
                    return;
                }

                AudioDataManager dataManager = service.getMediaManager();
                AnalyzeLoader aloader = (AnalyzeLoader)loader;
                TrackRow track = aloader.getTrack();
                {
                    // The database copy of the track is updated when one exists for the path;
                    // otherwise the loader's own copy is used.
                    TrackRow dbTrack = dataManager.getTrack(
                            track.getFilePath());
                    if (dbTrack != null) {
                        track = dbTrack;
                    }
                }

                // A non-null, non-negative value is the BPM; null or negative marks the file as
                // broken. A failed database write also counts as a failure, but the track is still
                // counted as processed.
                if (data != null && data >= 0) {
                    track.setBrokenFile(false);
                    track.setBpmAuto(data);
                    if (!dataManager.updateTrack(track)) {
                        failedCount++;
                    }
                } else {
                    track.setBrokenFile(true);
                    dataManager.updateTrack(track);

                    failedCount++;
                }

                processedCount++;

                // Moves on from the loader's own index, not from currentIndex.
                analyzeFrom(aloader.getTrackIndex() + 1);
            }
        });
    }

    @Override
    public boolean canGoBack() {
        // Back is blocked and the abort prompt is shown until a dialog has ended the run.
        if (!finished) {
            showAbortConfirm();
        }
        return finished;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCancel(BaseDialogFragment dialog) {
        super.onCancel(dialog);

        int id = dialog.getRequestId();
        if (id == 17) {
            resumeAfterPause();
        }
    }

    @Override
    public void onShow(BaseDialogFragment dialog) {
        super.onShow(dialog);

        // Marks the run as over before leaving, so loader results that are still arriving are
        // ignored and back is no longer blocked.
        stopped = true;
        finished = true;
        finishActivity();
    }

    /**
     * Turns the ring in 15-degree steps. Each run applies a zero-length rotation from angle - 15
     * to angle that stays applied, and its end schedules the next step 250 ms later while the
     * fragment is resumed. Starting at 15, the steps go 0→15, 15→30, up to 330→345; then 345 wraps
     * to 0 and the next step is -15→0. That makes 24 steps per turn, about six seconds.
     */
    private class RingRotator implements Runnable {
        float angle;

        RingRotator() {
            this.angle = 15.0f;
        }

        @Override
        public void run() {
            Animation anim = new RotateAnimation(
                angle - 15.0f, angle, 
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    angle += 15.0f;
                    if (360.0f <= angle) {
                        angle -= 360.0f;
                    }

                    if (isResumed()) {
                        if (handler != null) {
                            handler.postDelayed(ringRotator, 250);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            anim.setDuration(0);
            anim.setInterpolator(new LinearInterpolator());

            ImageView rotator = (ImageView)findViewByIdInRoot(R.id.imageView_loading_ring);
            if (rotator != null) {
                rotator.startAnimation(anim);
            }
        }
    }

    RingRotator ringRotator = new RingRotator();

    @Override
    public void onDismiss(BaseDialogFragment dialog) {
        super.onDismiss(dialog);

        int id = dialog.getRequestId();
        // Id 16 belongs to the error and summary dialogs, and closing either ends the run and the
        // screen. Id 17 belongs to the abort prompt, and closing it resumes the run if a result is
        // waiting.
        if (id == 16) {
            stopped = true;
            finished = true;
            finishActivity();
        } else if (id == 17) {
            resumeAfterPause();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setActionBarTitleRes(R.string.text_actionbar_title_bpm_analyze);
        setHomeButtonEnabled(true);

        // Loaders are kept by the activity's loader manager and keyed by track index.
        loaderManager = getActivity().getSupportLoaderManager();

        MainService service = getMainService();
        if (service == null) {
            // Without the service no track list is built, so a first start is reported by
            // onResume as the analysis error instead of analysing.
            if (!getArguments().containsKey(BUNDLE_KEY_START)) {
                getArguments().putBoolean(BUNDLE_KEY_START, true);
            }
            return;
        }
        AudioDataManager dataManager = service.getMediaManager();

        // Tracks that are already analysed or marked broken are counted as processed up front and
        // left out of the work list. totalCount covers the whole library.
        List<TrackRow> dataList = AudioDataManager.getAllTracks(getContext());
        totalCount = dataList.size();
        processedCount = 0;

        tracks = new ArrayList<>();
        for (TrackRow track : dataList) {
            if (track.hasBpmAuto() || track.isBroken()) {
                ++processedCount;
                continue;
            }

            { // データベース上の mediaId を反映する
                TrackRow dbTrack = dataManager.getTrack(
                        track.getFilePath());
                if (dbTrack != null) {
                    track.mediaId = dbTrack.mediaId;
                }
            }

            tracks.add(track);
        }

        // The abort button opens the same confirmation as the back key.
        Button abort = (Button)findViewByIdInRoot(R.id.button_abort);
        if (abort != null) {
            abort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAbortConfirm();
                }
            });
        }
    }
}
