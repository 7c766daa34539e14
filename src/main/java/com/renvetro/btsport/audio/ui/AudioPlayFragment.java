/*
 * Plays one track and lets the user measure its BPM by tapping, then save that value as the user
 * BPM or reset it. newInstance() stores the track's file path. onActivityCreated() looks the track
 * up, checks permission, service and analyzer support, registers PlaybackReceiver, binds the views
 * and, on first creation, broadcasts a prepare request. Playback is driven through broadcasts: the
 * receiver answers the prepared state by redrawing progress and requesting play, onPause()
 * requests a pause, and onDestroy() unregisters and requests a stop. A failed setup leaves track
 * null or analysisFailed set, and onResume() turns that into an error dialog whose request id 16
 * sends the user back.
 */
package com.renvetro.btsport.audio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.PermissionHelper;
import com.renvetro.btsport.fragment.ListenerFragment;
import com.renvetro.btsport.dialog.BaseDialogFragment;
import com.renvetro.btsport.dialog.DialogFragmentManager;
import com.renvetro.btsport.data.TimeFormatter;
import com.renvetro.btsport.model.BpmAnalyzer;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.model.manager.AudioPlaybackManager;
import com.renvetro.btsport.service.MainService;
import com.renvetro.btsport.view.graph.ManualBpmAnimationView;

import java.util.concurrent.TimeUnit;

public class AudioPlayFragment 
        extends ListenerFragment {
	
	/** パラメーター用key */
	protected static final String KEY_BUNDLE_TRACK_ID =
	    "AudioPlayFragment.KEY_BUNDLE_TRACK_ID";
	
	/** 再生情報取得 */
	private PlaybackReceiver playbackReceiver;
	
	/**
	 * 渡されたTrackRowより、フラグメントを作成します。
	 * @param trackRow トラック情報
	 * @return インスタンス
	 */
	public static AudioPlayFragment newInstance(TrackRow trackRow) {
		final AudioPlayFragment frag = new AudioPlayFragment();
		final Bundle args = new Bundle();
		// The key holds the track's file path, not a numeric ID. onActivityCreated() uses it to look the track up
		// again through the media manager.
		args.putString(KEY_BUNDLE_TRACK_ID, trackRow.getFilePath());
		frag.setArguments(args);
		return frag;
	}
	
	/** 解析曲 */
	private TrackRow track;
	
	/** 解析結果失敗フラグ */
	private boolean analysisFailed;
	
	/**
	 * 登録ボタン押下時に処理します
	 */
	private void saveBpm(TrackRow track, int bpm) {
		int resourceId;
		final MainService service = getMainService();
		if(service != null) {
			final AudioDataManager mediaManager = service.getMediaManager();
			// The user BPM is written to the in-memory track before it is persisted, so that
			// object keeps the new value even when updateTrack() reports a failure.
			track.setBpmUser(bpm);
			if(mediaManager.updateTrack(track)) {
				resourceId = R.string.text_register_success;
			}
			else {
				resourceId = R.string.text_register_failed;
			}
		}
		else {
			resourceId = R.string.text_register_failed;
		}
		Toast.makeText(getContext(), getString(resourceId), Toast.LENGTH_SHORT).show();
		// The screen closes whatever the outcome, so each press of the register button ends this
		// screen.
		goBack();
	}
	
	/**
	 * エラーダイアログ表示
	 */
	private void showErrorDialog() {
		// The "dialog" marker in the arguments lets the error dialog open at most once, even when
		// onResume() and the receiver both report an error. Without arguments no dialog is shown.
		final Bundle args = getArguments(); 
		if(args != null && !args.containsKey("dialog")) {
			getArguments().putString("dialog", "dialog");
			final BaseDialogFragment dialogFragment =
			    DialogFragmentManager.createFragment(BaseDialogFragment.class, this);
			// Request id 16 is what onDismiss() and onShow() match in order to leave the screen.
			dialogFragment.setRequestId(16);
			dialogFragment.setTitle(getString(R.string.text_error));
			dialogFragment.setMessage(getString(R.string.text_audio_error));
			dialogFragment.setPositiveTitle(getString(R.string.text_ok));
			showDialog(dialogFragment);
		}
	}
	
	/**
	 * 再生情報受信用のIntentFilterを作成
	 */
	private IntentFilter createPlaybackFilter() {
		final IntentFilter filter = new IntentFilter();
		// Five player actions plus the system's becoming-noisy broadcast, for example when
		// headphones are unplugged, which the receiver handles by leaving the screen.
		filter.addAction(AudioPlaybackManager.ACTION_UPDATE_STATE);
		filter.addAction(AudioPlaybackManager.ACTION_UPDATE_POSITION);
		filter.addAction(AudioPlaybackManager.ACTION_AUDIO_COMPLETE);
		filter.addAction(AudioPlaybackManager.ACTION_SEEK_COMPLETE);
		filter.addAction(AudioPlaybackManager.ACTION_AUDIO_EXCEPTION);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		return filter;
	}
	
	/** タップ時間保持 */
	private long[] tapTimestamps = new long[5];
	/** タップ回数 */
	private int tapCount = 0;
	
	private View.OnClickListener tapListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			final long tapCurrent = System.currentTimeMillis();
			
			// Until five taps are stored the window grows; after that the oldest time is shifted
			// out, so the average covers at most the last four intervals.
			if (tapCount < tapTimestamps.length) {
				tapTimestamps[tapCount++] = tapCurrent;
				if (tapCount < 2) {
					// 1回目のタップでは計算しない
					return;
				}
			}
			else {
				// 上限回数以上の場合は最も古いタップ時刻を除去して現在時刻を追加
				for (int i = 0; i < tapTimestamps.length - 1; i++) {
					tapTimestamps[i] = tapTimestamps[i + 1];
				}
				tapTimestamps[tapTimestamps.length - 1] = tapCurrent;
			}
			
			// 平均間隔 =（現在時刻 - 最も古いタップ時刻） / (タップ回数 - 1)
			// BPM = 1分（60秒） / 平均間隔（上限999）
			final long bpm = Math.min(60 * 1000L / ((tapCurrent - tapTimestamps[0]) / (tapCount - 1)), 999L);
			final TextView textViewBpmCalc = (TextView)findViewByIdInRoot(R.id.textView_bpm_calculation);
			if (textViewBpmCalc != null) {
				// Only the text changes here; the value is stored later, when the register button
				// reads this view back.
				textViewBpmCalc.setText(String.valueOf(bpm));
			}
		}
	};
	
	/**
	 * BaseDialogFragment処理
	 * エラーダイアログなら前画面に戻る
	 */
	@Override
	public void onDismiss(BaseDialogFragment baseDialogFragment) {
		super.onDismiss(baseDialogFragment);
		// Closing the error dialog leaves the screen; any other request id passes through
		// untouched.
		switch(baseDialogFragment.getRequestId()) {
			case 16 :
				goBack();
				break;
			
		}
	}
	/**
	 * BaseDialogFragment処理
	 * エラーダイアログなら前画面に戻る
	 */
	@Override
	public void onShow(BaseDialogFragment baseDialogFragment) {
		super.onShow(baseDialogFragment);
		// For request 16 the screen is left as soon as the dialog is shown, and goBack() runs
		// again when the dialog is dismissed.
		switch(baseDialogFragment.getRequestId()) {
			case 16 :
				goBack();
				break;
			
		}
	}
	
	private void rollbackBpm(TrackRow track) {
		
		int resourceId;
		final MainService service = getMainService();
		if(service != null) {
			final AudioDataManager mediaManager = service.getMediaManager();
			// resetBpmUser() clears the user value on the track before persisting; as in
			// saveBpm(), the screen closes afterwards whatever the result.
			track.resetBpmUser();
			if(mediaManager.updateTrack(track)) {
				resourceId = R.string.text_rollback_original_success;
			}
			else {
				resourceId = R.string.text_rollback_original_failed;
			}
		}
		else {
			resourceId = R.string.text_rollback_original_failed;
		}
		Toast.makeText(getContext(), getString(resourceId), Toast.LENGTH_SHORT).show();
		goBack();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		final PermissionHelper permissionUtils = PermissionHelper.getInstance();
		// The error dialog is raised here, not in onActivityCreated(). onActivityCreated() returns early without any UI for these
		// same conditions, and analysisFailed was set there.
		if (track == null || !permissionUtils.hasStoragePermissions(getContext()) || !track.fileExists() || analysisFailed) {
			showErrorDialog();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// ポーズ状態要求
		broadcast(AudioPlaybackManager.createPauseIntent());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(playbackReceiver != null) {
			unregisterReceiverSafely(playbackReceiver);
			playbackReceiver = null;
		}
		
		// 停止要求
		broadcast(AudioPlaybackManager.createStopIntent());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_audio_play, container, false);
	}
	
	/**
	 * 再生情報取得
	 */
	private class PlaybackReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Broadcasts that arrive while no service is available are dropped.
			final MainService service = getMainService();
			if(service == null) {
				return;
			}
			final AudioPlaybackManager playerManager = service.getPlayerManager();
			
			final String action = intent.getAction();
			if(AudioPlaybackManager.ACTION_UPDATE_STATE.equals(action)) {
				// Progress is redrawn from the player only on STATE_PREPARED. Position broadcasts are
				// applied only in STATE_PLAYING.
				if(playerManager.getState() == AudioPlaybackManager.STATE_PREPARED) {
					onPlaybackStateChanged(playerManager);
				}
			}
			else if(AudioPlaybackManager.ACTION_UPDATE_POSITION.equals(action)) {
				final Bundle extras = intent.getExtras();
				if(extras != null && extras.containsKey(AudioPlaybackManager.EXTRA_CURRENT_POSITION)) {
					if(playerManager.getState() == AudioPlaybackManager.STATE_PLAYING) {
						final long position = extras.getLong(AudioPlaybackManager.EXTRA_CURRENT_POSITION);
						// track is non-null here because the receiver is registered only after onActivityCreated()
						// has checked it. The long position is narrowed to int to match the seek
						// bar range.
						updateProgress(track.duration, (int)position);
					}
				}
			}
			else if(AudioPlaybackManager.ACTION_AUDIO_COMPLETE.equals(action)) {
				// Completion pins the labels and the seek bar at the full duration; for a 180000
				// ms track that shows 3:00 of 3:00.
				updateProgress(track.duration, track.duration);
			}
			else if(AudioPlaybackManager.ACTION_AUDIO_EXCEPTION.equals(action)) {
				// Playback errors use the same once-only dialog as setup failures.
				showErrorDialog();
			}
			else if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
				goBack();
			}
		}
	}
	
	/**
	 * 再生状態変更通知
	 */
	public void onPlaybackStateChanged(AudioPlaybackManager playerManager) {
		// Draws the player's own duration and position, then asks for playback to start. The
		// receiver calls this on the prepared state, so playback starts once preparation finishes.
		updateProgress(playerManager.getDuration(), playerManager.getPosition());
		broadcast(AudioPlaybackManager.createPlayIntent());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			goBack();
		}
		// Home still falls through to the superclass so that its own handling runs too.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 進捗表示
	 * @param duration 再生時間
	 * @param position 再生位置
	 */
	private void updateProgress(int duration, int position) {
		final TextView leftTextView = (TextView)findViewByIdInRoot(R.id.textView_duration_left);
		if(leftTextView != null) {
			// Both labels show "--:--" for an hour or more: 3600000 ms gives toHours 1 and the
			// placeholder, while 3599999 ms gives 0 and a minutes-seconds text.
			leftTextView.setText(
    			TimeUnit.MILLISECONDS.toHours(position) > 0?"--:--":TimeFormatter.formatMinutesSeconds(position));
		}
		
		final TextView rightTextView = (TextView)findViewByIdInRoot(R.id.textView_duration_right);
		if(rightTextView != null) {
			rightTextView.setText(
			        TimeUnit.MILLISECONDS.toHours(duration) > 0?"--:--":TimeFormatter.formatMinutesSeconds(duration));
		}
		
		final SeekBar seekBar = (SeekBar)findViewByIdInRoot(R.id.seekBar);
		if(seekBar != null) {
			// Progress is in milliseconds because onActivityCreated() sets the seek bar maximum to
			// the track duration.
			seekBar.setProgress(position);
		}
	}
	
	/**
	 * レイアウトにTrackRow情報を設定
	 * @param trackRow TrackRow情報
	 */
	private void bindTrack(TrackRow trackRow) {
		final ImageView iv = (ImageView)findViewByIdInRoot(R.id.imageView);
		final TextView tv_title = (TextView)findViewByIdInRoot(R.id.textView_title);
		final TextView tv_artist = (TextView)findViewByIdInRoot(R.id.textView_title_sub);
		final TextView tv_duration = (TextView)findViewByIdInRoot(R.id.textView_duration);
		final TextView tv_bpm = (TextView)findViewByIdInRoot(R.id.textView_bpm);
		final TextView tv_bpm_calc = (TextView)findViewByIdInRoot(R.id.textView_bpm_calculation);
		
		// 画像データ
		if(iv != null) {
			// The album art is fetched synchronously on this call rather than through a background
			// task.
			iv.setImageBitmap(AudioDataManager.loadAlbumArt(getContext(), Long.valueOf(trackRow.albumId)));
		}
		
		if(tv_title != null) {
			tv_title.setText(trackRow.getTitle(getContext()));
		}
		if(tv_artist != null) {
			final String str = TimeFormatter.joinWithSeparator(trackRow.getArtistName(getContext()), trackRow.getAlbumName(getContext()), " ");
			tv_artist.setText(str);
		}
		if(tv_duration != null) {
			tv_duration.setText(TimeUnit.MILLISECONDS.toHours(trackRow.duration) > 0?"--:--":TimeFormatter.formatMinutesSeconds(trackRow.duration));
		}
		
		// ユーザー登録BPMかどうかで文字色を変更する
		if (tv_bpm != null) {
			tv_bpm.setText(trackRow.getBpmText(getContext()));
			tv_bpm.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), trackRow.isUserCreated()?R.color.blue_light_800: R.color.gray_500));
		}
		
		if (tv_bpm_calc != null) {
			// Seeds the tap result with the current BPM, so pressing register without tapping
			// saves the value already shown.
			tv_bpm_calc.setText(Integer.toString(trackRow.getBpm()));
		}
	}
	
					
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHomeButtonEnabled(true);
		setActionBarTitleRes(R.string.actionbar_title_audio_player);
		
		// パラメーター取得
		final Bundle args = getArguments();
		TrackRow trackRow = null;
		if (args != null && args.containsKey(KEY_BUNDLE_TRACK_ID)) {
			final MainService mainService = getMainService();
			if(mainService != null) {
				if (args.containsKey(KEY_BUNDLE_TRACK_ID)) {
					final AudioDataManager mediaManager = mainService.getMediaManager();
					final String trackId = args.getString(KEY_BUNDLE_TRACK_ID);
					trackRow = mediaManager.getTrack(trackId);
				}
			}
		}
		
		track = trackRow;
		
		// サービス など生存チェック
		final MainService mainService = getMainService();
		final PermissionHelper permissionUtils = PermissionHelper.getInstance();
		// Without a track or storage permission nothing is set up, and onResume() shows the error dialog.
		// Without the service the activity is finished.
		if (track == null || !permissionUtils.hasStoragePermissions(getContext())) {
			return;
		}
		else if (mainService == null) {
			finishActivity();
			return;
		}
		
		// 対応チェック
		if (!BpmAnalyzer.canAnalyze(getContext(), track)) {
			// Stops before the receiver and listeners are set up. onResume() then shows the error dialog.
			analysisFailed = true;
			return;
		}
		
		// ピッチ設定初期化
		final AudioPlaybackManager player = mainService.getPlayerManager();
		player.setPitch(AudioPlaybackManager.DEFAULT_PITCH);
		player.setPitchControlEnabled(true);
		player.setPitch(1.0);
		
		playbackReceiver = new PlaybackReceiver();
		// The receiver is registered only after every check passes. When setup stopped early, onDestroy()
		// finds it null and skips unregistering.
		registerReceiverSafely(playbackReceiver, createPlaybackFilter());
		
		// トラック情報をもとに画面へ設定
		bindTrack(trackRow);
		
		// ビートアニメーションにタップイベントを設定
		final ManualBpmAnimationView manualBpmAnimationView = (ManualBpmAnimationView)findViewByIdInRoot(R.id.view_bpm_animation);
		if (manualBpmAnimationView != null) {
			// Each tap on the beat animation goes to tapListener, which updates the BPM
			// calculation text.
			manualBpmAnimationView.setOnClickListener(tapListener);
		}
		
		// 登録ボタン押下処理
		final Button buttonRegister = (Button)findViewByIdInRoot(R.id.button_register);
		if (buttonRegister != null) {
			buttonRegister.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final TextView textView = (TextView)findViewByIdInRoot(R.id.textView_bpm_calculation);
					if (textView != null) {
						// Reads the number back from the tap result view, so register saves
						// whatever that view shows at that moment.
						final int registBpm = Integer.valueOf(textView.getText().toString());
						saveBpm(track, registBpm);
					}
				}
			});
		}
		
		// リセットボタン押下処理
		final Button buttonReset = (Button)findViewByIdInRoot(R.id.button_reset);
		if (buttonReset != null) {
			buttonReset.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					rollbackBpm(track);
				}
			});
		}
		
		// シークバーの初期化
		final SeekBar seekBar = (SeekBar)findViewByIdInRoot(R.id.seekBar);
		if (seekBar != null) {
			seekBar.setProgress(0);
			// A maximum equal to the duration in milliseconds keeps seek bar progress in the same
			// units as the position broadcasts.
			seekBar.setMax(trackRow.duration);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Seeks to where the thumb was released; playback was paused when the drag
					// began.
					broadcast(AudioPlaybackManager.createSeekIntent(seekBar.getProgress()));
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) {
					broadcast(AudioPlaybackManager.createPauseIntent());
				}
				
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if(fromUser) {
						// Only user drags update the labels here; setProgress() calls made by
						// updateProgress() arrive with fromUser false and are ignored.
						updateProgress(track.duration, progress);
					}
				}
			});
		}
		
		// Prepare is broadcast only on first creation, not when the fragment is recreated from
		// saved state.
		if(savedInstanceState == null) {
			broadcast(AudioPlaybackManager.createPrepareIntent(trackRow));
		}
	}
	
}
