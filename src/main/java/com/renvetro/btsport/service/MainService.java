/*
 * Runs the app's long-lived background service: it creates and owns the audio data, playback and
 * run managers, and hands itself to bound clients through a local binder so they can reach those
 * managers directly. A receiver registered in onCreate turns broadcasts into notification changes:
 * the start action sets foreground mode and builds the notification, the update and audio state
 * actions redraw it, and the stop action leaves foreground. showNotification builds the
 * RemoteViews and passes them to showForegroundNotification, and both do nothing unless the
 * foreground flag is set. Log cleanup runs on its own thread, and a lock-guarded pending flag
 * stops a second thread from starting while a request is outstanding. If the task is removed while
 * the service is not in foreground mode, the service unbinds the application and stops itself.
 */
package com.renvetro.btsport.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppApplication;
import com.renvetro.btsport.activity.RunActivity;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.location.emulation.EmulatedLocationSource;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.model.manager.AudioPlaybackManager;
import com.renvetro.btsport.model.manager.BaseManager;
import com.renvetro.btsport.model.manager.RunManager;

/**
 * メインサービスクラス。<br>
 */
public class MainService extends Service {
    /** 開始インテント。 */
    public static final String ACTION_NOTIFICATION_START = "MainService.ACTION_NOTIFICATION_START";
    /** 更新インテント。 */
    public static final String ACTION_NOTIFICATION_UPDATE = "MainService.ACTION_NOTIFICATION_UPDATE";
    /** 停止インテント。 */
    public static final String ACTION_NOTIFICATION_STOP = "MainService.ACTION_NOTIFICATION_STOP";
    /** プレイリスト項目の拡張設定項目名。 */
    public static final String EXTRA_TRACK_ITEM = "MainService.EXTRA_TRACK_ITEM";
    /** オーディオマネージャーの状態更新アクション。 */
    private static final String ACTION_UPDATE_STATE = "AudioManager.ACTION_UPDATE_STATE";
    /** 通知チャンネル ID。 */
    private static final String CHANNEL_ID = "com.renvetro.RunAndMusic.Channel";


    /** バインダー。 */
    private final IBinder binder = new LocalBinder();

    /** ロック。 */
    private final Object lock = new Object();
    /** キャッシュ削除の予約が行われている。 */
    private boolean cacheClearPending = false;

    /** 通知・コントロールレシーバ。 */
    private NotificationReceiver notificationReceiver;
    /** 再生データ管理。 */
    private AudioDataManager mediaManager;
    /** 再生管理。 */
    private AudioPlaybackManager playerManager;
    /** 走行データ管理。 */
    private RunManager runManager;
    /** フォアグランド状態。 */
    private boolean foreground;

    /** キャッシュ削除処理。 */
    private Runnable cacheClearTask = new Runnable() {
        // Runs on the worker thread started by scheduleCacheClear, never on the main thread.
        @Override
        public void run() {
            try {
                // The lock guards only the pending flag, so scheduleCacheClear never waits for the
                // cleanup and keeps seeing the flag until old logs are removed. A request made
                // during cleanup is dropped, not queued.
                EmulatedLocationSource.deleteLogs(getApplicationContext());
                synchronized (lock) {
                    cacheClearPending = false;
                }
            } catch (Exception e) {
                // The exception is printed and swallowed, so the worker thread ends without
                // crashing the process.
                e.printStackTrace();
            }
        }
    };


    /*
     * Override
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder; clients cast it and call getService, which only
        // works when the client runs in this process.
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // レシーバ登録。
        this.notificationReceiver = new NotificationReceiver();
        // On API 33 and later the receiver is registered with the not-exported flag, so broadcasts
        // from other apps are not delivered; earlier levels require the app's signature permission,
        // which the notification's own broadcasts hold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.notificationReceiver, createActionFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.notificationReceiver, createActionFilter(),
                    BaseManager.RECEIVER_PERMISSION, null);
        }

        // マネージャー生成。
        this.mediaManager = new AudioDataManager(this);
        // The receiver is registered before the managers exist, but its broadcasts are handled on
        // the main thread after onCreate returns, so playerManager is already set when
        // showNotification reads it.
        this.playerManager = new AudioPlaybackManager(this);
        this.runManager = new RunManager(this);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the managers are torn down, so no broadcast can
        // reach showNotification while playback is being released.
        super.onDestroy();

        // レシーバ登録解除。
        this.unregisterReceiver(this.notificationReceiver);

        // 再生データ管理停止。
        this.mediaManager.stopListening();
        // メディア再生停止。
        this.playerManager.release();
        // 走行管理停止。
        this.runManager.stop();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Only a service outside foreground mode shuts down here; a foreground run keeps going
        // after the task is swiped away.
        if (!this.foreground) {
            // The application object serves as both context and ServiceConnection, so it must be
            // the same connection it used to bind; unbinding comes first because a service that is
            // still bound is not destroyed by stopService alone.
            AppApplication app = (AppApplication) getApplicationContext();

            // アンバインド。
            MainService.unbind(app, app);
            // サービス停止。
            MainService.stop(app);
        }
    }


    /*
     * Public
     */

    /**
     * 開始インテントを作成する。<br>
     *
     * @return インテント
     */
    public static Intent createStartIntent() {
        // These action-only intents are broadcasts for NotificationReceiver, not service intents;
        // start, stop and bind address the service by class instead.
        return new Intent(ACTION_NOTIFICATION_START);
    }

    /**
     * 更新インテントを作成する。<br>
     *
     * @param item プレイリスト項目
     * @return インテント
     */
    public static Intent createUpdateIntent(TrackRow item) {
        Intent intent = new Intent(ACTION_NOTIFICATION_UPDATE);
        // The receiver reads this extra back with getSerializable and casts it to TrackRow.
        intent.putExtra(EXTRA_TRACK_ITEM, item);
        return intent;
    }

    /**
     * 停止インテントを作成する。<br>
     *
     * @return インテント
     */
    public static Intent createStopIntent() {
        return new Intent(ACTION_NOTIFICATION_STOP);
    }

    /**
     * 通知チャンネルを生成する。<br>
     * 通知を出す前に呼び出す。
     *
     * @param context コンテキスト
     */
    public static void ensureChannel(Context context) {
        // showForegroundNotification calls this before every notification, so the channel exists
        // before the builder refers to CHANNEL_ID.
        ensureNotificationChannel(context, CHANNEL_ID);
    }

    /**
     * 通知チャンネルを設定する。<br>
     * 通知を出す前に呼び出す。
     *
     * @param context   コンテキスト
     * @param channelId チャンネル ID
     */
    private static void ensureNotificationChannel(Context context, String channelId) {
        // Channels only exist from API 26; below that nothing is created. Creating a channel again
        // with an existing ID is allowed, which is why this can run before every notification.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            String name = context.getString(R.string.text_name_notification_channel);

            // Low importance shows the notification without a sound.
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager
                    = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * サービスを開始する。
     *
     * @param context コンテキスト
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainService.class);
        // A started service stays alive independent of bindings until stop is called.
        context.startService(intent);
    }

    /**
     * サービスを停止する。
     *
     * @param context コンテキスト
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, MainService.class);
        context.stopService(intent);
    }

    /**
     * サービスにバインドする。<br>
     *
     * @param context    コンテキスト
     * @param connection 接続情報
     */
    public static void bind(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, MainService.class);
        // BIND_AUTO_CREATE creates the service if it is not yet running, so binding alone is
        // enough to get the managers.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * サービスのバインドを解除する。
     *
     * @param context    コンテキスト
     * @param connection 接続情報
     */
    public static void unbind(Context context, ServiceConnection connection) {
        // The connection must be the same object that was passed to bind.
        context.unbindService(connection);
    }

    /**
     * 再生データ管理を取得する。<br>
     *
     * @return 再生データ管理
     */
    public AudioDataManager getMediaManager() {
        return this.mediaManager;
    }

    /**
     * プレイヤーを取得する。<br>
     *
     * @return 再生管理
     */
    public AudioPlaybackManager getPlayerManager() {
        return this.playerManager;
    }

    /**
     * 走行マネージャーを取得する。<br>
     *
     * @return 走行マネージャー
     */
    public RunManager getRunManager() {
        return this.runManager;
    }

    /**
     * フォアグランドモードを開始する。<br>
     */
    public void startForegroundMode() {
        // The flag is set before showNotification because both notification methods return early
        // while it is false.
        this.foreground = true;

        // The notification first shows whatever track the player currently holds, or the
        // placeholder when there is none.
        showNotification(getApplicationContext(), this.playerManager.getTrack());
    }

    /**
     * フォアグランドモードを解除する。<br>
     */
    public void stopForegroundMode() {
        this.foreground = false;

        // Passing true removes the notification as the service leaves the foreground.
        stopForeground(true);
    }

    /**
     * キャッシュ削除を要求する。<br>
     * 処理タスクが実行中でない場合、別スレッドでキャッシュ削除を実行する。
     */
    public void scheduleCacheClear() {
        try {
            // Checking and setting the flag under one lock means two concurrent calls cannot both
            // start a thread.
            synchronized (this.lock) {
                // タスクが実行中。
                if (this.cacheClearPending) {
                    // A request made while one is still pending is dropped, not queued.
                    return;
                }

                this.cacheClearPending = true;

                // 処理スレッド実行。
                new Thread(this.cacheClearTask).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
     * Private
     */

    /**
     * 通知・コントロールレシーバのフィルタを生成する。<br>
     *
     * @return フィルタ
     */
    private IntentFilter createActionFilter() {
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(ACTION_NOTIFICATION_START);
        actionFilter.addAction(ACTION_NOTIFICATION_UPDATE);
        actionFilter.addAction(ACTION_NOTIFICATION_STOP);
        // The audio manager's state broadcast is handled here too, so a play or pause change
        // redraws the notification's toggle button.
        actionFilter.addAction(ACTION_UPDATE_STATE);
        return actionFilter;
    }

    /**
     * 通知を表示する必要がある場合のみ表示する。<br>
     *
     * @param context コンテキスト
     * @param item    プレイリスト項目
     */
    private void showNotification(Context context, TrackRow item) {
        // Nothing is built outside foreground mode, so update and state broadcasts are ignored
        // until the start action arrives.
        if (this.foreground) {
            RemoteViews remoteView
                    = new RemoteViews(context.getPackageName(), R.layout.view_notification);

            // スキップ設定。
            PendingIntent nextIntent = PendingIntent.getBroadcast(context, 0, RunManager.audioSkipIntent(),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Tapping the skip area sends RunManager's skip broadcast.
            remoteView.setOnClickPendingIntent(R.id.layout_skip_area, nextIntent);

            // 再生状態による表示制御。
            int state = this.playerManager.getState();

            // The icon and the broadcast are chosen together: while playing, the toggle shows
            // pause and sends pause; in any other state it shows play and sends resume.
            Intent playIntent = null;
            // 再生中はポーズボタンを表示。
            if (state == AudioPlaybackManager.STATE_PLAYING) {
                remoteView.setImageViewResource(R.id.button_play_pause_toggle, R.drawable.button_pause);
                playIntent = RunManager.audioPauseIntent();
            }
            // それ以外は再生ボタンを表示。
            else {
                remoteView.setImageViewResource(R.id.button_play_pause_toggle, R.drawable.button_play);
                playIntent = RunManager.audioResumeIntent();
            }
            // Request code 0 is shared with the skip intent; with FLAG_UPDATE_CURRENT, a matching
            // existing PendingIntent takes this intent's extras instead of being replaced.
            PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, 0, playIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.layout_play_pause_area, playPendingIntent);

            // 曲情報がある場合。
            if (item != null) {
                remoteView.setTextViewText(R.id.textView_title, item.getTitle(context));
                remoteView.setTextViewText(R.id.textView_title_sub, item.getArtistName(context));
                // Album art is loaded again on every redraw, on the thread that called
                // showNotification.
                remoteView.setImageViewBitmap(R.id.imageView, AudioDataManager.loadAlbumArt(getApplicationContext(), item.albumId));
            }
            // 曲情報がない場合。
            else {
                // Without a track, both text lines show the same placeholder and the art falls
                // back to the no-image icon.
                remoteView.setTextViewText(R.id.textView_title, getString(R.string.text_no_playlist_data));
                remoteView.setTextViewText(R.id.textView_title_sub, getString(R.string.text_no_playlist_data));
                remoteView.setImageViewResource(R.id.imageView, R.drawable.icon_noimage);
            }

            showForegroundNotification(remoteView);
        }
    }

    /**
     * フォアグランド用の通知を表示する。<br>
     *
     * @param remoteView リモートビュー
     */
    public void showForegroundNotification(RemoteViews remoteView) {
        // The flag is checked again because this method is public and can be called directly.
        if (this.foreground) {
            Context context = getApplicationContext();

            // 受け口となるチャンネルを作る。
            ensureChannel(context);

            NotificationCompat.Builder builder
                    = new NotificationCompat.Builder(context, CHANNEL_ID);

            builder.setSmallIcon(R.drawable.ae_statusbar_icon);
            builder.setContent(remoteView);

            // レイアウト設定。タップでアプリ起動用。
            Intent intent = new Intent(context, RunActivity.class);
            // A fresh action each time makes the intent differ from earlier ones, so getActivity
            // creates a new PendingIntent rather than matching the one behind an older
            // notification.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 16, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            // 公開。
            Notification notification = builder.build();
            // notify and startForeground share ID 16, so each redraw replaces the same
            // notification instead of posting another.
            NotificationManagerCompat.from(context).notify(16, notification);

            startForeground(16, notification);
        }
    }


    /*
     * Nested classes
     */

    /**
     * 独自のバインダーのインターフェースを定義する。
     */
    public class LocalBinder extends Binder {
        /**
         * このメインサービスを取得する。
         *
         * @return メインサービス
         */
        public MainService getService() {
            // Returns the enclosing service, giving the bound client direct access to its
            // managers.
            return MainService.this;
        }
    }

    /**
     * 通知・コントロールレシーバ。<br>
     */
    private class NotificationReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each broadcast that matches createActionFilter; actions
         * outside those four are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // アクションを取得。
            String action = intent.getAction();
            // フォアグランド開始。
            if (TextUtils.equals(action, ACTION_NOTIFICATION_START)) {
                startForegroundMode();
            }
            // 通知更新。
            else if (TextUtils.equals(action, ACTION_NOTIFICATION_UPDATE)) {
                Bundle extras = intent.getExtras();
                if ((extras != null) && extras.containsKey(EXTRA_TRACK_ITEM)) {
                    // The track carried by the update broadcast is shown instead of the player's
                    // current track.
                    TrackRow item = (TrackRow) extras.getSerializable(EXTRA_TRACK_ITEM);
                    showNotification(getApplicationContext(), item);
                } else {
                    // An update without a track extra shows the placeholder, even if the player
                    // holds a track.
                    showNotification(getApplicationContext(), null);
                }
            }
            // フォアグランド停止。
            else if (TextUtils.equals(action, ACTION_NOTIFICATION_STOP)) {
                stopForegroundMode();
            }
            // 現在の曲情報を通知する。
            else if (TextUtils.equals(action, ACTION_UPDATE_STATE)) {
                // The state action carries no track, so the player's current track is read
                // instead.
                showNotification(getApplicationContext(), playerManager.getTrack());
            }
        }
    }
}
