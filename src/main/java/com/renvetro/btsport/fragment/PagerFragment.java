/*
 * Shows a three-page pager of artist, album and track lists under a tab bar, and manages an edit
 * mode and a favorite-selection mode on top of it. onActivityCreated sets the title, builds the
 * pager and custom tabs, registers a receiver for ACTION_CANCEL_EDIT_MODE and warns when storage
 * permission is missing. Edit mode changes from the menu, from leaving a tab or from that
 * broadcast, and every change passes through setEditMode, which rebuilds the menu and pushes the
 * flag to the visible page. Back presses first pop the visible page's child back stack before the
 * activity handles them.
 */
package com.renvetro.btsport.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.PermissionHelper;
import com.renvetro.btsport.activity.BaseActivity;
import com.renvetro.btsport.audio.ui.AlbumFragment;
import com.renvetro.btsport.audio.ui.ArtistListFragment;
import com.renvetro.btsport.audio.ui.BaseMusicFragment;
import com.renvetro.btsport.audio.ui.TrackListFragment;
import com.renvetro.btsport.view.ScrollHoldViewPager;

/**
 * Pagerフラグメント
 */
public class PagerFragment extends ListenerFragment implements BaseActivity.BackInterceptor {
    /**
     * 編集モードを解除するアクション
     */
    public static final String ACTION_CANCEL_EDIT_MODE = "PagerFragment.ACTION_CANCEL_EDIT_MODE";

    /**
     * タブの種類の列挙型
     */
    private enum TabType {
        /**
         * Each position is both the adapter page index and the tab index; getItem,
         * getTitleForPosition and setupViewPager all compare against these values.
         */
        ARTIST(0, R.string.tab_title_artist),
        ALBUM(1, R.string.tab_title_album),
        TRACK(2, R.string.tab_title_track);

        private final int position;
        private final int titleRes;

        TabType(int position, int titleRes) {
            this.position = position;
            this.titleRes = titleRes;
        }

        /**
         * Any position other than 0, 1 or 2 falls through all three checks and yields null.
         */
        public static String getTitleForPosition(int position, Resources resources) {
            if (position == ARTIST.position) {
                return ARTIST.getTitle(resources);
            } else if (position == ALBUM.position) {
                return ALBUM.getTitle(resources);
            } else if (position == TRACK.position) {
                return TRACK.getTitle(resources);
            } else {
                return null;
            }
        }

        private String getTitle(Resources resources) {
            return resources.getString(titleRes);
        }
    }

    /**
     * タブの切り替えの インターフェース
     */
    public interface OnTabChangeListener {
        /**
         * タブが選択された時に呼び出される
         */
        void onTabSelected();

        /**
         * タブの選択が解除された時に呼び出される
         */
        void onTabUnselected();
    }

    /**
     * 編集モードのレシーバ
     */
    private class EditModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ACTION_CANCEL_EDIT_MODE)) {
                // 編集モードを解除する
                setEditMode(false);
            }
        }
    }

    /**
     * Created once in onActivityCreated and set back to null in onDestroy.
     */
    private EditModeReceiver editModeReceiver;

    private boolean editMode = false;

    /**
     * When true, the title uses the favorite string, the menu offers only Cancel (which finishes
     * the activity) and new pages get fromSelection set. Pages already created keep the value they
     * copied in getItem.
     */
    public boolean favoriteMode = false;

    private class PagerAdapter extends FragmentPagerAdapter {
        /**
         * コンテキスト
         */
        private Context context;

        private PagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Must match the three TabType positions; a larger count with no matching case would
            // make getItem return null.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            BaseMusicFragment fragment = null;
            if (position == TabType.ARTIST.position) {
                fragment = ArtistListFragment.newInstance();
            } else if (position == TabType.ALBUM.position) {
                fragment = AlbumFragment.newInstance();
            } else if (position == TabType.TRACK.position) {
                fragment = TrackListFragment.newInstance();
            }
            if (fragment != null) {
                // The flag is copied once, at creation, so later changes to favoriteMode do not
                // reach this page.
                fragment.fromSelection = favoriteMode;
            }
            return fragment;
        }

        /**
         * FragmentPagerAdapter.instantiateItem returns the fragment already attached for that
         * position when one exists, so the tab listeners and getCurrentFragment reach the live
         * page rather than a new one.
         */
        public Fragment instantiateItem(ViewPager viewPager, int position) {
            return (Fragment) instantiateItem((ViewGroup) viewPager, position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TabType.getTitleForPosition(position, context.getResources());
        }
    }

    /**
     * An empty arguments Bundle is set because ListenerFragment's progress methods call
     * getArguments() without a null check.
     */
    public static PagerFragment newInstance() {
        PagerFragment fragment = new PagerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * タブにアイコンとタイトルのビューを設定する
     *
     * @param tab 設定するタブ
     * @param tabIconResource アイコンのリソースID
     * @param tabTitleResource タイトルのリソースID
     */
    private void setupTab(TabLayout.Tab tab, int tabIconResource, int tabTitleResource) {
        // Inflated with no parent, then installed as the tab's custom view in place of the default
        // icon and text.
        View tabView = View.inflate(getContext(), R.layout.view_tab, null);
        if (tabView != null) {
            ImageView imageView = tabView.findViewById(R.id.imageView_icon);
            if (imageView != null) {
                imageView.setBackgroundResource(tabIconResource);
            }
            TextView textView = tabView.findViewById(R.id.textView_title);
            if (textView != null) {
                textView.setText(tabTitleResource);
            }
            tab.setCustomView(tabView);
        }
    }

    /**
     * アクションバーにタイトルを設定します.
     */
    private void updateActionBarTitle() {
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
        setActionBarTitle(favoriteMode ? getString(R.string.actionbar_title_music_select_favorite)
            : getString(R.string.actionbar_title_music_select));
    }

    /**
     * ViewPagerの設定します.
     */
    private void setupViewPager() {
        // Runs from onActivityCreated after onCreateView has inflated fragment_pager, so the root
        // view exists here; the cast requires the layout's viewPager to be a ScrollHoldViewPager.
        final ScrollHoldViewPager viewPager = (ScrollHoldViewPager) findViewByIdInRoot(R.id.viewPager);
        viewPager.setScrollEnable(true);
        // A limit of 2 keeps all three pages alive: from page 0, pages 1 and 2 are within two
        // steps, and from page 1 each neighbour is one step away.
        viewPager.setOffscreenPageLimit(2);
        PagerAdapter adapter = new PagerAdapter(getContext(), getChildFragmentManager());
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewByIdInRoot(R.id.layout_tab);
        // This fills the tabs from getPageTitle; setupTab below then replaces each tab's content
        // with the icon and title view.
        tabLayout.setupWithViewPager(viewPager);
        setupTab(tabLayout.getTabAt(TabType.ARTIST.position), R.drawable.tab_artist_icon,
                R.string.tab_title_artist);
        setupTab(tabLayout.getTabAt(TabType.ALBUM.position), R.drawable.tab_album_icon,
                R.string.tab_title_album);
        setupTab(tabLayout.getTabAt(TabType.TRACK.position), R.drawable.tab_track_icon,
                R.string.tab_title_track);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Fragment fr =
                        ((PagerAdapter) viewPager.getAdapter()).instantiateItem(viewPager,
                                tab.getPosition());
                if (fr != null && fr instanceof OnTabChangeListener) {
                    ((OnTabChangeListener) fr).onTabSelected();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Fragment fr =
                        ((PagerAdapter) viewPager.getAdapter()).instantiateItem(viewPager,
                                tab.getPosition());
                if (fr != null && fr instanceof OnTabChangeListener) {
                    ((OnTabChangeListener) fr).onTabUnselected();
                }

                // Leaving any tab ends edit mode; setEditMode does nothing if it was already off.
                setEditMode(false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * 現在フラグメントに通知をいたします.
     */

    private void notifyCurrentFragment() {
        Fragment fr = getCurrentFragment();
        if (fr != null) {
            FragmentManager manager = fr.getChildFragmentManager();
            // The top back-stack entry's name is used as a fragment tag. This finds the fragment
            // only when entries were added with the same string as tag and name, as
            // BaseFragment.replaceFragment does.
            if(manager.getBackStackEntryCount() > 0){
                fr = manager.findFragmentByTag(manager.getBackStackEntryAt(manager.getBackStackEntryCount()-1).getName());
            }
            // Falls back to the page itself when its child back stack is empty.
            if (fr != null && fr instanceof BaseMusicFragment) {
                ((BaseMusicFragment) fr).setExcludeMode(editMode);
            }
        }
    }

    /**
     * 現在のフラグメントを取得します.
     *
     * @return BaseMusicFragment.現在のフラグメントを返します.
     */
    private BaseMusicFragment getCurrentFragment() {
        TabLayout tabLayout = (TabLayout) findViewByIdInRoot(R.id.layout_tab);
        final ScrollHoldViewPager viewPager = (ScrollHoldViewPager) findViewByIdInRoot(R.id.viewPager);
        // Returns null before the view exists or before the adapter has been set.
        if (tabLayout != null && viewPager != null) {
            PagerAdapter adapter = (PagerAdapter) viewPager.getAdapter();
            if (adapter != null) {
                // The cast relies on getItem creating only BaseMusicFragment subclasses.
                return (BaseMusicFragment) adapter.instantiateItem(viewPager,
                        tabLayout.getSelectedTabPosition());
            }
        }
        return null;
    }

    /**
     * 編集モードフィルタを生成します.
     *
     * @return IntentFilter.編集モードフィルタを返します.
     */
    private IntentFilter createEditModeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CANCEL_EDIT_MODE);
        return filter;
    }

    /**
     * 編集モードを設定します.
     *
     * @param enabled true:編集モード.false:非編集モード
     */
    private void setEditMode(boolean enabled) {
        // Repeated calls with the same value do not rebuild the menu or re-notify the page.
        if (editMode == enabled) {
            return;
        }
        // Assigned before invalidating, because the rebuilt menu reads editMode to choose between
        // Edit and Done.
        editMode = enabled;
        invalidateActivityMenu();
        notifyCurrentFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field lets onActivityCreated(...) register a new receiver next time.
        if (editModeReceiver != null) {
            unregisterReceiverSafely(editModeReceiver);
            editModeReceiver = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves exactly one item, whatever earlier menu calls added.
        menu.clear();
        if (favoriteMode) {
            addMenuItem(menu, R.id.menu_item_cancel, getString(R.string.text_cancel));
        } else {
            if (editMode) {
                // Done reuses the cancel id, so onOptionsItemSelected handles Done and Cancel in one branch.
                addMenuItem(menu, R.id.menu_item_cancel, getString(R.string.text_done));
            } else {
                addMenuItem(menu, R.id.menu_item_edit, getString(R.string.text_edit));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_item_edit) {
            // 編集
            setEditMode(true);
        } else if (itemId == R.id.menu_item_cancel) {
            // 完了/キャンセル
            if (favoriteMode) {
                finishActivity();
            } else {
                setEditMode(false);
            }
        }
        // The superclass result is returned, so this method itself does not report the item as
        // consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean canGoBack() {
        BaseMusicFragment fragment = getCurrentFragment();
        if (fragment != null) {
            FragmentManager manager = fragment.getChildFragmentManager();
            // Back is consumed only when the current page's child manager has entries. Then popBackStack() is
            // called, edit mode is cancelled through the broadcast, and false is returned.
            // Otherwise true is returned.
            if (manager != null && manager.getBackStackEntryCount() > 0) {
                // Pops only the visible page's child stack; other pages keep theirs.
                manager.popBackStack();
                // Sent through the activity, this reaches the EditModeReceiver registered here,
                // which turns edit mode off when the broadcast is delivered.
                broadcast(new Intent(ACTION_CANCEL_EDIT_MODE));
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs first so ListenerFragment can restore or dismiss its progress dialog; with the
        // empty arguments from newInstance it returns early.
        super.onActivityCreated(savedInstanceState);

        // ActionBarのタイトル設定
        updateActionBarTitle();
        // ViewPagerの設定
        setupViewPager();

        // This guard keeps a single registration if onActivityCreated(...) runs again before onDestroy().
        if (editModeReceiver == null) {
            editModeReceiver = new EditModeReceiver();
            registerReceiverSafely(editModeReceiver, createEditModeFilter());
        }

        // Checked after the pager is built, so the pages are in place behind the error dialog from
        // createAlertDialog.
        if(!PermissionHelper.getInstance().hasStoragePermissions(getContext())){
            showDialog(createAlertDialog());
        }
    }

}
