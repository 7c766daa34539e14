/*
 * Static helpers over one private SharedPreferences file that hold app state: a usage-agreement
 * revision, a device-data timestamp, and flags for BPM analysis, permission checking and two
 * tutorials. Each setter takes a fresh editor from getEditor and commits synchronously. Each
 * getter reads through getPreferences with a default. The boolean flags default to true, so on an
 * install that has never written them each step still reports as needed; the long values default
 * to 0. isUsageAgreementOutdated compares the stored revision with a revision kept in integer
 * resources.
 */
package com.renvetro.btsport;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvetro.audio.jram.R;

/**
 * 共通で使用するPreferenceクラス。
 *
 */
public class AppPreferences {

    /**
     * UsageAgreementキー
     */
    private static final String KEY_USAGE_AGREEMENT = "KEY_USAGE_AGREEMENT";

    /**
     * BpmAnalyzeキー
     */
    private static final String KEY_NEED_BPM_ANALYZE = "KEY_NEED_BPM_ANALYZE";

    /**
     * Permission Checkキー
     */
    private static final String KEY_NEED_PERMISSION_CHECK = "KEY_NEED_PERMISSION_CHECK";

    /**
     * チュートリアルキー
     */
    private static final String KEY_NEED_TUTORIAL_BPM_BASE = "KEY_NEED_TUTORIAL_BPM_BASE";
    private static final String KEY_NEED_TUTORIAL_FAVORITE = "KEY_NEED_TUTORIAL_FAVORITE";
    /**
     * Holds a caller-supplied long; reads as 0 until it is first set.
     */
    private static final String KEY_DEVICE_DATA_LAST_MODIFIED = "KEY_DEVICE_DATA_LAST_MODIFIED";

    // ===========================================================
    // Access Control Methods
    // ===========================================================

    public static SharedPreferences getPreferences(Context context) {
        // Every accessor in this class reads or writes this one file, so changing the name makes
        // existing installs see all defaults again.
        return context.getSharedPreferences("AppSharedPreferences.APPLICATION_SHARED_PREFERENCES_NAME", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new editor on each call; its changes are saved only when the caller commits or
     * applies it.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    /***
     * UsageAgreement を設定します。
     *
     * @param context  コンテキスト
     * @param revision 設定するリビジョン情報
     */
    public static void setUsageAgreement(Context context, long revision) {
        // Each setter here follows the same pattern: one key, one put, then a blocking commit, so
        // the value can be read back right after the call returns.
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(KEY_USAGE_AGREEMENT, revision);
        editor.commit();
    }

    public static void setNeedBpmAnalyze(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_NEED_BPM_ANALYZE, enabled);
        editor.commit();
    }

    /***
     * Permission Check を設定します。
     *
     * @param context コンテキスト
     * @param enabled 設定する情報
     */
    public static void setNeedPermissionCheck(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_NEED_PERMISSION_CHECK, enabled);
        editor.commit();
    }

    /***
     * チュートリアルBPMベースを設定します。
     *
     * @param context コンテキスト
     * @param enabled 設定値
     */
    public static void setNeedTutorialBpmBase(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_NEED_TUTORIAL_BPM_BASE, enabled);
        editor.commit();
    }

    /***
     * チュートリアルお気に入りを設定します。
     * @param context コンテキスト
     * @param enabled 設定値
     */
    public static void setNeedTutorialFavorite(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(KEY_NEED_TUTORIAL_FAVORITE, enabled);
        editor.commit();
    }

    /**
     * Stores the timestamp as given; this class checks neither its unit nor its range.
     */
    public static void setDeviceDataLastModified(Context context, long lastModified) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(KEY_DEVICE_DATA_LAST_MODIFIED, lastModified);
        editor.commit();
    }

    /***
     * UsageAgreement の値を取得します。
     *
     * @param context コンテキスト
     * @return リビジョン情報
     */
    public static long getUsageAgreement(Context context) {
        // Returns 0 when never set, which makes any positive resource revision count as outdated.
        return getPreferences(context).getLong(KEY_USAGE_AGREEMENT, 0);
    }

    public static long getDeviceDataLastModified(Context context) {
        return getPreferences(context).getLong(KEY_DEVICE_DATA_LAST_MODIFIED, 0);
    }

    public static boolean isUsageAgreementOutdated(Context context) {
        // Example: with the resource at 2 and 1 stored, 2 > 1 returns true; after
        // setUsageAgreement(context, 2) it returns false. A stored value above the resource also
        // returns false. The int is widened to long for the comparison.
        int revision = context.getResources().getInteger(R.integer.usage_agreement_revision);
        return revision > getUsageAgreement(context);
    }

    public static boolean isNeedBpmAnalyze(Context context) {
        // Reads true until setNeedBpmAnalyze stores false; the other flag getters below behave the
        // same way.
        return getPreferences(context).getBoolean(KEY_NEED_BPM_ANALYZE, true);
    }

    public static boolean isNeedPermissionCheck(Context context) {
        return getPreferences(context).getBoolean(KEY_NEED_PERMISSION_CHECK, true);
    }

    public static boolean isNeedTutorialBpmBase(Context context) {
        return getPreferences(context).getBoolean(KEY_NEED_TUTORIAL_BPM_BASE, true);
    }

    public static boolean isNeedTutorialFavorite(Context context) {
        return getPreferences(context).getBoolean(KEY_NEED_TUTORIAL_FAVORITE, true);
    }


    /**
     * These limits are constants, not preferences: setting a value is not possible and the context
     * is not needed.
     */
    public static int getLargeLimit() {
        return 100;
    }

    public static int getSmallLimit() {
        return 50;
    }
}
