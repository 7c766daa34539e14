package com.renvetro.btsport.fragment;

import android.os.Bundle;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppApplication;
import com.renvetro.btsport.activity.BaseActivity;
import com.renvetro.btsport.dialog.BaseDialogFragment;
import com.renvetro.btsport.dialog.DialogFragmentManager;
import com.renvetro.btsport.dialog.ProgressDialog;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.service.MainService;

/**
 * リスナーのインターフェースを実装するフラグメント
 */
public class ListenerFragment extends BaseFragment implements
    DialogFragmentManager.DialogListener {
    /**
     * 初期化後に発行されるリスナーID
     */
    private String listenerId;

    /**
     * Runs the superclass step first, then unregisters this listener from DialogFragmentManager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogFragmentManager.getInstance().unregisterListener(this);
    }

    /**
     * ダイアログを表示する
     *
     * @param dialog 表示するダイアログ
     * @return 表示したフラグメントのタグ文字列を返す.
     */
    public String showDialog(BaseDialogFragment dialog) {
        if (dialog != null) {
            // The tag joins the two simple class names. For example, PagerFragment showing a
            // ProgressDialog gives "PagerFragment@ProgressDialog", so two dialogs of one class
            // from one fragment class share a tag.
            String tag = getClass().getSimpleName() + "@" + dialog.getClass().getSimpleName();
            dialog.show(getFragmentManager(), tag);
            return tag;
        } else {
            // A null dialog shows nothing and returns null. showProgress relies on that null to
            // skip storing a tag and broadcasting.
            return null;
        }
    }
    @Override
    public String getListenerId(DialogFragmentManager manager) {
        // Holds the id set in onCreate(...). It is null before that runs.
        return listenerId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On restore, this reuses the id written by onSaveInstanceState(...) under the same key and re-registers
        // this instance with it. Otherwise it asks the manager for a new id.
        if (savedInstanceState != null) {
            listenerId = savedInstanceState.getString("BaseFragment.BUNDLE_KEY_LISTENER_ID");
            DialogFragmentManager.getInstance().registerListener(this, listenerId);
        } else {
            listenerId = DialogFragmentManager.getInstance().generateId(this);
        }
    }

    @Override
    public void onCancel(BaseDialogFragment fragment) {}

    @Override
    public void onDismiss(BaseDialogFragment fragment) {}

    /**
     * エラーダイアログを生成します.
     */
    protected BaseDialogFragment createAlertDialog() {
        BaseDialogFragment dialog =
                DialogFragmentManager.createFragment(BaseDialogFragment.class, this);
        dialog.setTitle(getString(R.string.text_error));
        dialog.setMessage(getString(R.string.text_permission_denied));
        dialog.setPositiveTitle(getString(R.string.text_ok));
        return dialog;
    }

    @Override
    public void onShow(BaseDialogFragment fragment) {}

    /**
     * メインサービスを取得します.
     */
    public MainService getMainService() {
        return AppApplication.getService();
    }

    /**
     * データベースの更新のプログレスダイアログの表示
     */
    protected void showProgress() {
        Bundle bundle = getArguments();
        String tag = null;
        // A stored progress tag means a progress dialog was already shown, so its tag is reused
        // instead of creating a second dialog.
        if (!bundle.containsKey("AppFragment.BUNDLE_KEY_PROGRESS_TAG")) {
            ProgressDialog dialog =
                    DialogFragmentManager.createFragment(ProgressDialog.class, this);
            dialog.setMessage(getString(R.string.text_updating_database));
            tag = showDialog(dialog);
        } else {
            tag = bundle.getString("AppFragment.BUNDLE_KEY_PROGRESS_TAG");
        }
        // The update broadcast is sent on both paths whenever a tag exists, including the reuse
        // path.
        if (tag != null) {
            bundle.putString("AppFragment.BUNDLE_KEY_PROGRESS_TAG", tag);
            broadcast(AudioDataManager.createUpdateAudioDataIntent(true));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // With no arguments or no stored tag, no progress was shown and there is nothing to
        // reconcile.
        if (bundle == null || !bundle.containsKey("AppFragment.BUNDLE_KEY_PROGRESS_TAG")) {
            return;
        }
        // 状態が0の場合はプログレスを閉じ、それ以外は表示する
        if (getMainService().getMediaManager().getState() != AudioDataManager.STATE_NORMAL) {
            showProgress();
        } else {
            dismissProgress();
        }
    }


    /**
     * データベースの更新のプログレスダイアログの非表示
     */
    protected void dismissProgress() {
        // The tag is read before posting. The key is removed only inside the runnable, after the
        // dismiss attempt. With no activity, nothing runs and the key stays, so onActivityCreated(...) will try
        // again.
        final String tag = getArguments().getString("AppFragment.BUNDLE_KEY_PROGRESS_TAG");
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            runOnActivityThread(new Runnable() {
                public void run() {
                    ProgressDialog dialog = (ProgressDialog) getFragmentManager().findFragmentByTag(tag);
                    if (dialog != null) {
                        dialog.onDismiss(dialog.getDialog());
                    }
                    getArguments().remove("AppFragment.BUNDLE_KEY_PROGRESS_TAG");
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate(...).
        outState.putString("BaseFragment.BUNDLE_KEY_LISTENER_ID", listenerId);
    }
}
