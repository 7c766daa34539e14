package com.renvetro.btsport.model.manager;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * ベースとなるManagerのクラス
 */
public abstract class BaseManager {
	/** The app's own signature permission (see the manifest) that its receivers require below API 33. */
	public static final String RECEIVER_PERMISSION = "com.renvetro.audio.jram.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
	/** コンテキスト */
	public Context context;
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public BaseManager(Context context) {
		this.context = context;
		// start() runs before the subclass constructor body, so subclass fields set in their
		// declarations or constructors are still unset inside start().
		start();
	}
	/**
	 * 開始処理
	 */
	protected abstract void start();

	/**
	 * ブロードキャスト送信
	 * @param intent インテント
	 */
	protected void sendBroadcast(Intent intent) {
		if (null != this.context){
			this.context.sendBroadcast(intent);
		}
	}
	//フォン状態取得
	protected boolean isPhoneBusy(Context context) {
		// Uses the context argument, not the field. Returns true while a call is ringing or in
		// progress.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getCallState()== TelephonyManager.CALL_STATE_OFFHOOK) return true;		
		if (tm.getCallState()== TelephonyManager.CALL_STATE_RINGING) return true;
		return false;
	}
}
