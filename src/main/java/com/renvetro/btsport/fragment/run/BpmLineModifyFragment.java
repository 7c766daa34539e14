/*
 * Lets the user edit a run's BPM curve and attach favorite tracks to graph points before moving on
 * to setup. A CurveEditor built from runContents is installed in the BpmGraphView, and every later
 * method gets it back through that view rather than from a field. Releasing a point that has no
 * track, or pressing edit, opens FavoriteSelectActivity under request code 256, and
 * onActivityResult then applies or discards the chosen point. Back navigation is held by canGoBack
 * until the delete-confirm dialog with request id 0x0010 is accepted. goNext copies the edited
 * points into runContents and calls notifySetup only after the audio checks pass.
 */
package com.renvetro.btsport.fragment.run;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.activity.BaseActivity;
import com.renvetro.btsport.activity.FavoriteSelectActivity;
import com.renvetro.btsport.dialog.BaseDialogFragment;
import com.renvetro.btsport.dialog.BpmFavoriteTutorialDialogFragment;
import com.renvetro.btsport.dialog.DialogFragmentManager;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.graph.CurveEditor;
import com.renvetro.btsport.model.graph.GraphPoint;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.view.graph.BpmGraphView;

public class BpmLineModifyFragment extends BaseRunFragment implements BaseActivity.BackInterceptor {

    /**
     * Bundle key for the CurveEditor state, prefixed with the class name to keep it distinct
     * within the shared saved-state bundle.
     */
    private static final String BUNDLE_KEY_GRAPH = "BpmLineModifyFragment.BUNDLE_KEY_GRAPH";

    /**
     * Set only when the delete-confirm dialog is accepted in onShow and cleared when it is
     * cancelled; canGoBack lets back through only while it is true, so the first back press shows
     * the dialog instead.
     */
    private boolean confirmed;

    /**
     * Passes the session as a serializable argument under the base class's key string, so this
     * literal must stay in step with the key that fills runContents.
     */
    public static BpmLineModifyFragment newInstance(ExerciseSession run) {
        BpmLineModifyFragment fragment = new BpmLineModifyFragment();

        Bundle args = new Bundle();
        args.putSerializable("BaseRunFragment.KEY_BUNDLE_RUN_CONTENTS", run);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bpm_line_modify, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both launches of FavoriteSelectActivity use request code 256, so this handles results
        // from releasing an unlinked point and from the edit button alike.
        if (requestCode == 256) {
            Bundle extras = data.getExtras();
            GraphPoint targetPoint = (GraphPoint) extras.getSerializable(FavoriteSelectActivity.RESULT_SELECT_POINT);

            BpmGraphView graphView = (BpmGraphView) findViewByIdInRoot(R.id.view_graph);
            if (graphView == null) {
                return;
            }
            if (targetPoint == null) {
                // ポイント情報取得失敗(終了)
                return;
            }
            CurveEditor engine = (CurveEditor) graphView.getGraphEngine();
            if (engine == null) {
                return;
            }

            // OK swaps the returned point into the editor and cancel passes it to
            // removeUnlinkedPoint; any other result code changes nothing in the editor but the
            // favorite area is still refreshed.
            if (resultCode == Activity.RESULT_OK) {
                engine.replacePoint(targetPoint);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                engine.removeUnlinkedPoint(targetPoint);
            }
            updateFavoriteArea(targetPoint);
        }
    }

    @Override
    public boolean canGoBack() {
        if (!confirmed) {
            showDeleteConfirm();
        }
        return confirmed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button is routed to goBack instead of being handled here, and the item is still
        // passed on to the superclass.
        if (id == android.R.id.home) {
            goBack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onShow(BaseDialogFragment dialog) {
        // Request id 0x0010 is the one set in showDeleteConfirm; accepting it marks the exit
        // confirmed before retrying goBack, so canGoBack no longer blocks it.
        switch (dialog.getRequestId()) {
            case 0x0010:
                confirmed = true;
                goBack();
                break;
        }
    }

    @Override
    public void onCancel(BaseDialogFragment dialog) {
        // 0x0010 resets the gate so the next back press asks again; 0x0011 is the tutorial from
        // showFavoriteTutorial, and dismissing it turns the preference off so the favorite button
        // stops offering it.
        switch (dialog.getRequestId()) {
            case 0x0010:
                confirmed = false;
                break;

            case 0x0011:
                AppPreferences.setNeedTutorialFavorite(getContext(), false);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHomeButtonEnabled(true);
        setActionBarTitleRes(R.string.actionbar_title_modify_graph);

        BpmGraphView graphView = (BpmGraphView) findViewByIdInRoot(R.id.view_graph);

        if (graphView != null) {
            // Built from runContents, then overwritten with any state saved in onSaveInstanceState() so rotation
            // keeps unsaved edits.
            CurveEditor engine = new CurveEditor(runContents);
            if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_GRAPH)) {
                engine.restoreState(savedInstanceState.getBundle(BUNDLE_KEY_GRAPH));
            }
            // Links editor events back to the UI: going past the limit shows an error dialog, and
            // a released point either refreshes the favorite area or, when it has no track yet,
            // opens the track picker.
            engine.setListener(new CurveEditor.Listener() {
                @Override
                public void onLimitReached() {
                    // お気に入り超過（エラー表示)
                    showFavoriteOverError();
                }

                @Override
                public void onPointReleased(GraphPoint targetPoint) {
                    if (targetPoint.track != null) {
                        // お気に入り更新
                        updateFavoriteArea(targetPoint);
                    } else {
                        // ライブラリから選択
                        startActivityForResult(FavoriteSelectActivity.createIntent(getContext(), targetPoint), 256);
                    }
                }
            });
            graphView.setGraphEngine(engine);

            // Syncs the favorite area with the editor's current favorite point; updateFavoriteArea
            // hides the area when that point is null or has no track.
            updateFavoriteArea(engine.getFavoritePoint());
        }

        Button buttonFavorite = (Button) findViewByIdInRoot(R.id.button_favorite);
        if (buttonFavorite != null) {
            buttonFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between editing BPM pace and assigning favorites; the tutorial is
                    // offered only on switching into favorite mode and only while the preference
                    // still asks for it.
                    CurveEditor engine = (CurveEditor) graphView.getGraphEngine();
                    engine.setFavoriteMode(!engine.isFavoriteMode());

                    if (engine.isFavoriteMode()) {
                        // チュートリアル表示判定
                        if (AppPreferences.isNeedTutorialFavorite(getContext())) {
                            RectF graphRect = engine.getGraphRect(getContext());
                            // Passes the vertical middle of the graph area as the Y the tutorial
                            // points at, e.g. a rect from top 100 to bottom 500 gives 100 + 400 /
                            // 2 = 300.
                            showFavoriteTutorial(graphRect.top + (graphRect.height() / 2));
                        }
                    }

                    graphView.invalidate();

                    // Relabels the favorite button and the message for the mode just set.
                    updateButtons();
                }
            });
        }

        Button buttonNext = (Button) findViewByIdInRoot(R.id.button_next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goNext();
                }
            });
        }

        Button buttonDelete = (Button) findViewByIdInRoot(R.id.button_delete);
        if (buttonDelete != null) {
            buttonDelete.setOnClickListener(buttonClickListener);
        }
        Button buttonEdit = (Button) findViewByIdInRoot(R.id.button_edit);
        if (buttonEdit != null) {
            buttonEdit.setOnClickListener(buttonClickListener);
        }
        Button buttonClose = (Button) findViewByIdInRoot(R.id.button_close);
        if (buttonClose != null) {
            buttonClose.setOnClickListener(buttonClickListener);
        }

        // Sets the initial button label and message from the editor's mode, which may already be
        // restored from saved state.
        updateButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        BpmGraphView graphView = (BpmGraphView) findViewByIdInRoot(R.id.view_graph);
        if (graphView != null) {
            // Read back in onActivityCreated() under the same key.
            outState.putBundle(BUNDLE_KEY_GRAPH, ((CurveEditor) graphView.getGraphEngine()).toBundle());
        }
    }

    /**
     * ボタンが押下された
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        // Shared by delete, edit and close, and all three act on the editor's current favorite
        // point; nothing happens if the graph view or its editor is missing.
        @Override
        public void onClick(View v) {
            BpmGraphView graphView = (BpmGraphView) findViewByIdInRoot(R.id.view_graph);
            if (graphView != null && graphView.getGraphEngine() != null) {
                CurveEditor engine = (CurveEditor) graphView.getGraphEngine();
                GraphPoint targetPoint = engine.getFavoritePoint();
                switch (v.getId()) {
                    // Delete has no break: after the success or failure toast it falls through to
                    // close, so in both outcomes the selection area is hidden and the favorite
                    // point cleared.
                    case R.id.button_delete:

                        boolean deleted = false;
                        if (targetPoint != null) {
                            deleted = engine.removeFavoritePoint(targetPoint);
                        }

                        Toast.makeText(getContext(), getString(deleted ? R.string.text_delete_favorite_music_success : R.string.text_delete_favorite_music_failed), Toast.LENGTH_SHORT).show();
                        graphView.invalidate();
                    case R.id.button_close:
                        updateFavoriteArea(null);
                        // 選択エリアを非表示に
                        engine.clearFavoritePoint();
                        break;

                    case R.id.button_edit:
                        // Edit reopens the track picker for the selected point under the same
                        // request code 256, so onActivityResult applies the new choice.
                        if (targetPoint != null) {
                            startActivityForResult(FavoriteSelectActivity.createIntent(getContext(), targetPoint), 256);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Button text and message follow the editor's mode; nothing changes when the graph view or
     * editor is absent.
     */
    private void updateButtons() {
        BpmGraphView graphView = (BpmGraphView) findViewByIdInRoot(R.id.view_graph);
        if (graphView != null) {
            if (graphView.getGraphEngine() != null) {
                CurveEditor engine = (CurveEditor) graphView.getGraphEngine();

                Button buttonFavorite = (Button) findViewByIdInRoot(R.id.button_favorite);
                if (buttonFavorite != null) {
                    buttonFavorite.setText(engine.isFavoriteMode() ? R.string.text_setting_bpm_pace : R.string.text_setting_favorite_music);
                }
                TextView textViewMessage = (TextView) findViewByIdInRoot(R.id.textView_message);
                if (textViewMessage != null) {
                    textViewMessage.setText(engine.isFavoriteMode() ? R.string.text_run_bpm_favorite : R.string.text_run_bpm_modify);
                }
                graphView.invalidate();
            }
        }
    }

    /**
     * お気に入り選択エリアを更新する
     */
    private void updateFavoriteArea(GraphPoint targetPoint) {
        // The mode is read first so the area shows only when favorite mode is on and the point
        // carries a track; with no view or editor the mode counts as off and the area is hidden.
        BpmGraphView graphView = (BpmGraphView) findViewByIdInRoot(R.id.view_graph);
        boolean isFavoriteMode = false;
        if (graphView != null) {
            CurveEditor engine = (CurveEditor) graphView.getGraphEngine();
            if (engine != null) {
                isFavoriteMode = engine.isFavoriteMode();
            }
        }

        View layoutSelect = findViewByIdInRoot(R.id.layout_select_favorite_area);
        if (layoutSelect != null) {
            // お気に入り以外の状態ならお気に入り情報を非表示にする
            layoutSelect.setVisibility((targetPoint == null || targetPoint.track == null || !isFavoriteMode) ? View.GONE : View.VISIBLE);

            if (targetPoint == null || targetPoint.track == null) {
                // 曲の選択情報が無いのでここで終了
                return;
            }

            TrackRow track = targetPoint.track;

            ImageView imageView = layoutSelect.findViewById(R.id.imageView);
            if (imageView != null) {
                // Album art is looked up by the track's albumId each time the area is refreshed.
                Bitmap bmp = AudioDataManager.loadAlbumArt(getContext(), track.albumId);
                imageView.setImageBitmap(bmp);
            }
            TextView textViewTitle = layoutSelect.findViewById(R.id.textView_title);
            if (textViewTitle != null) {
                textViewTitle.setText(track.getTitle(getContext()));
            }
            TextView textViewTitleSub = layoutSelect.findViewById(R.id.textView_title_sub);
            if (textViewTitleSub != null) {
                textViewTitleSub.setText(track.getArtistName(getContext()));
            }
        }
    }

    /**
     * Edits are written into runContents first, then favorite files, analysed tracks and the audio
     * file count are checked in that order; notifySetup gets the session only when all pass, and a
     * missing main service ends the call silently after runContents was already updated.
     */
    private void goNext() {
        BpmGraphView graphView = (BpmGraphView) findViewByIdInRoot(R.id.view_graph);
        if (graphView == null) {
            return;
        }
        CurveEditor engine = (CurveEditor) graphView.getGraphEngine();
        if (engine.hasSelectedPoint()) {
            // 選択状態の場合はNEXTを無効化
            return;
        }
        runContents.setBpmPoints(engine.getBpmPoints());
        runContents.setFavoritePoints(engine.getFavoritePoints());

        boolean existsNotFiles = false;
        // Stops at the first favorite whose track is null or whose file no longer exists; one such
        // point is enough to block moving on.
        for (GraphPoint point : runContents.getFavoritePoints()) {
            if (point.track == null || !point.track.fileExists()) {
                // 無ければエラー
                existsNotFiles = true;
                break;
            }
        }
        if (existsNotFiles) {
            showAudioError();
            return;
        }

        if (getMainService() == null) {
            return;
        }
        if (!getMainService().getMediaManager().hasAnalyzedTrack(getContext())) {
            showAudioError();
            return;
        }

        if (AudioDataManager.countAudioFiles(getContext()) <= 0) {
            // 音楽が1つもなければエラー
            showAudioError();
        } else {
            notifySetup(this.runContents);
        }
    }

    private void showFavoriteOverError() {
        // A plain error dialog with only an OK button; the editor keeps the points it had.
        BaseDialogFragment fragment = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);
        fragment.setTitle(getString(R.string.text_error));
        fragment.setMessage(getString(R.string.text_setting_error_favorite_over));
        fragment.setPositiveTitle(getString(R.string.text_ok));
        showDialog(fragment);
    }

    private void showAudioError() {
        BaseDialogFragment fragment = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);
        fragment.setTitle(getString(R.string.text_error));
        fragment.setMessage(getString(R.string.text_need_audio_able_to_play));
        fragment.setPositiveTitle(getString(R.string.text_ok));
        showDialog(fragment);
    }

    private void showDeleteConfirm() {
        BaseDialogFragment fragment = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);
        fragment.setRequestId(0x0010);
        fragment.setTitle(getString(R.string.text_confirm));
        fragment.setMessage(getString(R.string.text_setting_delete_settings_graph));
        fragment.setPositiveTitle(getString(R.string.text_setting_delete_settings_graph_positive));
        fragment.setNegativeTitle(getString(R.string.text_setting_delete_settings_graph_negative));
        showDialog(fragment);
    }

    // チュートリアルポップアップの表示
    private void showFavoriteTutorial(float favoriteAreaY) {

        WindowManager wm = getBaseActivity().getWindowManager();
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        // For example, a 1920-pixel screen with a 1700-pixel fragment view gives an overlay top of
        // 220 on Lollipop and later; older versions pass the view height itself.
        int realScreenHeight = size.y;

        // Lollipop以上は画面の高さからビューの高さを引いた位置を使う
        int topOfOverlay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? realScreenHeight - getView().getHeight() : getView().getHeight();

        BpmFavoriteTutorialDialogFragment fragment = DialogFragmentManager.createFragment(BpmFavoriteTutorialDialogFragment.class, this);
        // Request id 0x0011 lets onCancel turn off the tutorial preference when this dialog is
        // dismissed.
        fragment.setRequestId(0x0011);
        fragment.setTopPoint(topOfOverlay);
        fragment.setFavoriteAreaY(favoriteAreaY);
        showDialog(fragment);
    }
}
