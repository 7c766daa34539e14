/*
 * Hosts the main screen: a navigation drawer whose rows swap the run menu, music pager or settings
 * fragment into the content area. It also launches the playback and playlist activities from
 * fragment callbacks. On creation it may instead hand off to SplashActivity; otherwise it sets up
 * the drawer, registers a receiver for two data-update broadcasts and binds MainService. The media
 * manager's needsUpdate decides whether the drawer button and the settings row show an update
 * marker. That check runs when the service connects, on each broadcast and whenever the drawer
 * opens.
 */
package com.renvetro.btsport.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppApplication;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.fragment.ListenerFragment;
import com.renvetro.btsport.fragment.PagerFragment;
import com.renvetro.btsport.audio.ui.BaseMusicFragment;
import com.renvetro.btsport.audio.ui.TrackSelectionHost;
import com.renvetro.btsport.fragment.run.RunMenuFragment;
import com.renvetro.btsport.bpmanalyzer.SettingsFragment;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.manager.RunManager;
import com.renvetro.btsport.service.MainService;

import java.util.ArrayList;
import java.util.List;

public class MainActivity
        extends BaseActivity
        implements ServiceConnection, TrackSelectionHost.TrackSelectionListener, RunMenuFragment.RunMenuCallback
{
    /**
     * Registered in onCreate and released in onDestroy; null while not registered.
     */
    private DataUpdateReceiver receiver;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set in onCreate when the activity hands off to SplashActivity. onDestroy reads it to skip
     * releasing the receiver and service binding, which are never set up in that case.
     */
    private boolean redirectToSplash;

    /**
     * Maps the two DataManager broadcasts to the drawer state: a detected update shows the marker
     * and a completed update clears it. runOnUiThread keeps the view changes on the UI thread.
     */
    private class DataUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (TextUtils.equals(action, "DataManager.ACTION_DETECT_UPDATE_DATABASE"))
            {
                MainActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateDrawerState(true);
                    }
                });
            }
            else if (TextUtils.equals(action, "DataManager.ACTION_UPDATE_COMPLETE"))
            {
                MainActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateDrawerState(false);
                    }
                });
            }
        }
    }

    /**
     * Each entry ties a menu id, matched in selectMenuItem, to a title string and a drawer icon.
     */
    private enum DrawerMenuItem
    {
        MUSIC(R.id.menu_item_music, R.string.drawer_item_music, R.drawable.icon_drawer_mymusic),
        RUN(R.id.menu_item_run, R.string.drawer_item_run, R.drawable.icon_drawer_runmenu),
        SETTINGS(R.id.menu_item_settings, R.string.drawer_item_settings, R.drawable.icon_drawer_settei);

        private final int menuId;
        private final int titleResId;
        private final int iconResId;

        DrawerMenuItem(int menuId, int titleResId, int iconResId)
        {
            this.menuId = menuId;
            this.titleResId = titleResId;
            this.iconResId = iconResId;
        }
    }

    private class DrawerMenuAdapter extends BaseAdapter
    {
        private List<DrawerMenuItem> items = new ArrayList<>();

        /**
         * Rows appear in this order, which differs from the enum's declaration order; positions
         * map to items through this list only.
         */
        public DrawerMenuAdapter() {
            items.add(DrawerMenuItem.RUN);
            items.add(DrawerMenuItem.MUSIC);
            items.add(DrawerMenuItem.SETTINGS);
        }

        public DrawerMenuItem getDrawerItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getDrawerItem(position);
        }

        /**
         * Every row reports id 0; click handling goes by position instead.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
            {
                // A row view is inflated with a null parent only when no recycled view is offered.
                view = View.inflate(MainActivity.this, R.layout.view_row_drawer_menu, null);
            }

            DrawerMenuItem item = getDrawerItem(position);

            ImageView imageView = view.findViewById(R.id.imageView);
            if (imageView != null)
            {
                imageView.setImageResource(item.iconResId);
            }

            TextView textView = view.findViewById(R.id.textView_title);
            if (textView != null)
            {
                textView.setText(item.titleResId);
            }

            ImageView badge = view.findViewById(R.id.imageView_badge);
            if (badge != null)
            {
                // The badge is hidden on every row except SETTINGS. There it shows only while a
                // service exists and its media manager reports needsUpdate; before the service is
                // up it stays hidden.
                int visibility = View.INVISIBLE;
                if (item == DrawerMenuItem.SETTINGS)
                {
                    MainService service = AppApplication.getService();
                    if (service != null)
                    {
                        if (service.getMediaManager().needsUpdate())
                        {
                            visibility = View.VISIBLE;
                        }
                    }
                }

                badge.setVisibility(visibility);
            }

            return view;
        }
    }

    /**
     * needsUpdate picks the toggle icon. notifyDataSetChanged makes getView re-check the settings
     * badge.
     */
    private void updateDrawerState(boolean needsUpdate)
    {
        if (drawerToggle != null)
        {
            // Because setupDrawer disables the drawer indicator, this home-as-up icon is the
            // toolbar button, so the marked variant appears on the toolbar itself.
            int id = needsUpdate ? R.drawable.button_hamburger_batch : R.drawable.button_hamburger;
            drawerToggle.setHomeAsUpIndicator(id);
        }

        // Update drawer view
        ListView listView = findViewById(R.id.listView_navigation);
        if (listView != null)
        {
            BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setupDrawer()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(MainActivity.this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            @Override
            public void onDrawerOpened(View view)
            {
                // Refreshing the list re-runs getView, so the settings badge reflects needsUpdate
                // each time the drawer opens.
                super.onDrawerOpened(view);

                ListView listView = findViewById(R.id.listView_navigation);
                if (listView != null)
                {
                    DrawerMenuAdapter adapter = (DrawerMenuAdapter)listView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        // With the built-in indicator off, the toggle no longer opens the drawer on its own; the
        // click listener below opens and closes it by hand.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (drawerLayout.isDrawerVisible(Gravity.START)) {        // メニュが開いてたらとじる
                    drawerLayout.closeDrawer(Gravity.START);
                }
                else {                                    // メニュが閉じていたら開く
                    drawerLayout.openDrawer(Gravity.START);        // START=RTL対応
                }
            }
        });
        drawerLayout.addDrawerListener(toggle);
        // syncState aligns the indicator with whether the drawer is currently open.
        toggle.syncState();
        drawerToggle = toggle;

        ListView listView = findViewById(R.id.listView_navigation);
        if (listView != null)
        {
            final DrawerMenuAdapter adapter = new DrawerMenuAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    DrawerMenuItem item = adapter.getDrawerItem(position);
                    // A click goes from the row position to its menu id, so drawer taps and direct
                    // callers share one path through selectMenuItem.
                    selectMenuItem(item.menuId);
                }
            });
        }
    }

    /**
     * This must list the same actions that DataUpdateReceiver checks; a broadcast not listed here
     * never reaches it.
     */
    private IntentFilter createUpdateFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("DataManager.ACTION_DETECT_UPDATE_DATABASE");
        filter.addAction("DataManager.ACTION_UPDATE_COMPLETE");
        return filter;
    }

    /**
     * Called back when a track is picked in a list; opens the playback screen for it as a separate
     * activity.
     */
    @Override
    public void onTrackSelected(TrackRow item) {
        //プレイ画面へ
        Intent intent = AudioPlayActivity.createIntent(getApplicationContext(), item);
        startActivity(intent);
    }

    /**
     * Each known id replaces the content fragment without a back-stack entry, so back does not
     * step to the previous menu. An unknown id changes nothing but still closes the drawer.
     */
    public void selectMenuItem(int menuId)
    {
        ListenerFragment fragment = null;
        if (menuId == R.id.menu_item_music)
        {
            fragment = PagerFragment.newInstance();
            showFragment(R.id.layout_content, fragment);
        }
        else if (menuId == R.id.menu_item_run)
        {
            fragment = RunMenuFragment.newInstance();
            showFragment(R.id.layout_content, fragment);
        }
        else if (menuId == R.id.menu_item_settings)
        {
            fragment = SettingsFragment.newInstance();
            showFragment(R.id.layout_content, fragment);
        }

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void showHistory() {
        //ランニング経歴画面へ、RunMenuFragmentから
        startActivity(PlayListActivity.createHistoryIntent(this));
    }

    @Override
    public void showCreate() {
        //新規作成画面へ、RunMenuFragmentから
        startActivity(PlayListActivity.createIntent(this));

    }

    @Override
    public void onBackPressed()
    {
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if(drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {        // START=RTL対応
                drawerLayout.closeDrawer(Gravity.START);
                return;
            }
            // Every BaseMusicFragment, visible or not, triggers a cancel-edit broadcast before the
            // visibility check. The first visible fragment then decides: a PagerFragment goes
            // straight to BaseActivity's handling, and any other pops its child back stack if that
            // has entries. If it has none, the loop moves on to later fragments before falling
            // back.
            for (Fragment fragment: getSupportFragmentManager().getFragments()) {
                if(fragment instanceof BaseMusicFragment) {
                    sendBroadcast(new Intent(PagerFragment.ACTION_CANCEL_EDIT_MODE));
                }
                if (fragment == null || !fragment.isVisible()) {
                    continue;
                }

                //PagerFragmentは子のバックスタックを見ずにそのまま戻る
                if(fragment instanceof PagerFragment) {
                    super.onBackPressed();
                    return;
                }

                // 子Fragmentのバックスタックを一つ戻す
                FragmentManager childManager = fragment.getChildFragmentManager();
                if (childManager.getBackStackEntryCount() > 0) {
                    childManager.popBackStack();
                    return;
                }
            }
        }
        // Also reached directly when no drawer layout is found, skipping the fragment checks.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // If first boot, then redirect to SplashActivity.
        if (!AppPreferences.isNeedPermissionCheck(this))
        {
            // Without the preference set, the splash runs, unless the service is already up and
            // its media manager is updating, in which case the main screen stays.
            // SplashActivity.onAgree sets this preference to true, so after agreement the redirect
            // stops.
            redirectToSplash = true;
            MainService service = AppApplication.getService();
            if (service != null)
            {
                redirectToSplash = !service.getMediaManager().updating;
            }
        }

        if (redirectToSplash)
        {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), SplashActivity.class);
            // CLEAR_TASK with NEW_TASK removes this activity's task, so back from the splash
            // cannot return here. The finish and return skip the drawer, receiver and service
            // setup.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        setupDrawer();

        if (receiver == null) {
            receiver = new DataUpdateReceiver();
            registerReceiver(receiver, createUpdateFilter());
        }

        // On recreation the fragment manager restores the previous content fragment, so the run
        // menu is added only on a fresh start.
        if (savedInstanceState == null) {
            ListenerFragment fragment = RunMenuFragment.newInstance();
            showFragment(R.id.layout_content, fragment);
        }

        // This activity is its own ServiceConnection; onServiceConnected sets the initial drawer
        // state.
        MainService.bind(this, this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (!redirectToSplash)
        {
            MainService.unbind(this, this);
            if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Broadcast on every start; PlayListActivity sends the same intent built with true.
        Intent intent = RunManager.locationPrepareIntent(false);
        sendBroadcast(intent);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // needsUpdate is read straight from the bound service, so the marker is set even before
        // any broadcast arrives.
        MainService.LocalBinder binder = (MainService.LocalBinder)service;
        boolean needsUpdate = binder.getService().getMediaManager().needsUpdate();
        updateDrawerState(needsUpdate);
    }

    /**
     * Nothing to undo here, because the activity keeps no reference to the service.
     */
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }
}
