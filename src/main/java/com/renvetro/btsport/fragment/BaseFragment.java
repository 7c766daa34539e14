package com.renvetro.btsport.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.renvetro.btsport.activity.BaseActivity;

/**
 * ベースフラグメント
 */
public class BaseFragment extends Fragment {

    /**
     * The item is added with an empty title and shows the given layout as its action view.
     */
    protected MenuItem addMenuItemWithActionView(Menu menu, int menuItemId, int actionLayoutId) {
        MenuItem item = addMenuItem(menu, menuItemId, "");
        MenuItemCompat.setActionView(item, actionLayoutId);
        return item;
    }

    protected MenuItem addMenuItem(Menu menu, int menuItemId, String title) {
        MenuItem item = menu.add(0, menuItemId, 0, title);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return item;
    }

    protected void replaceFragment(int id, FragmentManager manager, Fragment fragment) {
        FragmentTransaction ft = manager.beginTransaction();
        // The tag is "<host class>/<new fragment class>", for example
        // "PagerFragment/AlbumFragment". The same string goes to both transaction calls.
        String tag = getClass().getSimpleName() + "/" + fragment.getClass().getSimpleName();
        ft.replace(id, fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    /**
     * レシーバーの登録を解除
     *
     * @param receiver 登録解除したいレシーバー
     */
    protected void unregisterReceiverSafely(BroadcastReceiver receiver) {
        // When getContext() returns null, unregistering is skipped without any signal to the caller.
        Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * レシーバーの登録をセーフティ
     *
     * @param receiver 登録したいレシーバー
     * @param filter レシーバーに登録したいフィルター
     */
    protected void registerReceiverSafely(BroadcastReceiver receiver, IntentFilter filter) {
        // When getContext() returns null, the receiver is never registered, and the caller cannot tell.
        Context context = getContext();
        if (context != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * UIスレッドで処理を実行する
     * @param run 実行したい処理
     */
    protected void runOnActivityThread(Runnable run) {
        // With no activity, the runnable is dropped and never runs.
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.runOnUiThread(run);
        }
    }

    /**
     * ホームボタンの表示/非表示
     *
     * @param enabled trueの場合ホームボタンアイコンが表示される、falseの場合は非表示
     */
    protected void setHomeButtonEnabled(boolean enabled) {
        // This always passes a null home icon.
        setActionBarOptions(enabled, null);
    }

    /**
     * アクションバーオプションの設定
     *
     * @param enableHome trueの場合ホームボタンアイコンが表示される、falseの場合は非表示
     * @param homeIcon ホームアイコンのDrawable
     */
    protected void setActionBarOptions(boolean enableHome, Drawable homeIcon) {
        ActionBar actionBar = getActionBarCompat();
        if (actionBar != null) {
            setHasOptionsMenu(true);
            actionBar.setDisplayHomeAsUpEnabled(enableHome);
            actionBar.setHomeButtonEnabled(enableHome);
            actionBar.setHomeAsUpIndicator(homeIcon);
        }
    }

    /**
     * BaseActivityのインスタンスを取得して返す
     *
     * @return BaseActivityのインスタンス
     */
    protected BaseActivity getBaseActivity() {
        // The cast requires the host to be a BaseActivity. Any other host type throws
        // ClassCastException.
        return (BaseActivity) getActivity();
    }

    /**
     * メニューを更新する
     */
    protected void invalidateActivityMenu() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * 戻るボタンが押された時の処理を実行する
     */
    protected void goBack() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * 子のFragmentManagerをセーフティで取得する
     *
     * @return FragmentManagerのインスタンス
     */
    protected FragmentManager getChildManagerCompat() {
        // This returns null whenever getParentFragment() returns null.
        Fragment topFragment = getParentFragment();
        if (topFragment != null) {
            return topFragment.getChildFragmentManager();
        }
        return null;
    }

    /**
     * アクティビティーを終了する
     */
    protected void finishActivity() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * フラグメントを交換する
     *
     * @param id hostするViewのid
     * @param manager FragmentManager
     * @param fragment 交換するフラグメント
     */
    protected void replaceFragmentSafely(int id, FragmentManager manager, Fragment fragment) {
        // Unlike replaceFragment, this also calls manager.executePendingTransactions(), and it catches any exception from
        // the whole sequence. The error is only printed, so the caller gets no sign of failure.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            String tag = getClass().getSimpleName() + "/" + fragment.getClass().getSimpleName();
            ft.replace(id, fragment, tag);
            ft.addToBackStack(tag);
            ft.commit();
            manager.executePendingTransactions();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * インテントをブロードキャストする
     *
     * @param intent 送信したいインテント
     */
    protected void broadcast(Intent intent) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.sendBroadcast(intent);
        }
    }

    /**
     * アクションバーのタイトルを設定する
     *
     * @param title アクションバーにおくタイトル文字
     */
    protected void setActionBarTitle(String title) {
        ActionBar actionBar = getActionBarCompat();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * ルートView内から指定IDのViewを取得して返す
     *
     * @param viewId viewのID
     * @return idが合うView、ルートViewが無い場合はnull
     */
    protected View findViewByIdInRoot(int viewId) {
        // This is null when getView() returns null, so results need a null check.
        View root = getView();
        if (root != null) {
            return root.findViewById(viewId);
        } else {
            return null;
        }
    }

    /**
     * アクションバーのタイトルを設定する
     *
     * @param resId アクションバーの文字列のID
     */
    protected void setActionBarTitleRes(int resId) {
        ActionBar actionBar = getActionBarCompat();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * アクションバーを取得して返す
     *
     * @return アクションバー、取得できない場合はnull
     */
    protected ActionBar getActionBarCompat() {
        // Every action bar helper above becomes a no-op when this returns null.
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            return activity.getSupportActionBar();
        } else {
            return null;
        }
    }

}
