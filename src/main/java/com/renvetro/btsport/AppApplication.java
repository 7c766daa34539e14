/*
 * Application subclass that, when the process starts, loads settings, writes out any path left
 * under the preference key BPM_PATH as a timestamped crash-log text file on external storage, then
 * starts and binds MainService. It is its own ServiceConnection, so the binder callbacks store the
 * service in a static field that getService hands to other code. saveBpmPath and clearBpmPath set
 * and remove that preference. A value still present at the next launch is written out by
 * reportCrashLog.
 */
package com.renvetro.btsport;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import com.renvetro.btsport.model.AppSettings;
import com.renvetro.btsport.service.MainService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class AppApplication extends Application implements ServiceConnection {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; shared by every caller of
     * getService.
     */
    private static MainService mainService;

    // Crash logging is only enabled for debug and staging build types.
    private static final boolean loggingEnabled = "release".equals("debug") || "release".equals("staging");

    @Override
    public void onCreate() {
        super.onCreate();

        AppSettings.loadSettings(this);

        reportCrashLog();

        MainService.start(this);
        MainService.bind(this, this);

    }

    /**
     * Returns null until onServiceConnected has run and again after onServiceDisconnected, so
     * callers must check for null.
     */
    public static MainService getService() {
        return mainService;
    }

    /**
     * Reads the path stored under BPM_PATH and removes the key at once, so a value is reported
     * only once. It then writes the path to a new CrashLog_<millis>.txt file in a folder on
     * external storage. An IOException is only printed.
     */
    private void reportCrashLog() {
        if (!loggingEnabled) {
            return;
        }

        String crashBpmPath = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("BPM_PATH", null);
        // The key is removed before the file write, so a failed write still drops the value
        // instead of retrying at the next launch.
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().remove("BPM_PATH").commit();
        if (crashBpmPath != null) {
            try {
                File folder = Environment.getExternalStorageDirectory();
                File file = null;
                File logPath = new File(folder, "JVC_Crash_Log");
                logPath.mkdir();
                // The clock reading makes each log name distinct: a reading of 123456 ms gives
                // CrashLog_123456.txt.
                file = new File(logPath, "CrashLog_" + System.currentTimeMillis() + ".txt");
                PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                writer.print(crashBpmPath);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * commit writes synchronously, so the path is on disk before any later crash; unless
     * clearBpmPath runs afterwards, the next onCreate reports it.
     */
    public void saveBpmPath(String path) {
        if (!loggingEnabled) {
            return;
        }

        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putString("BPM_PATH", path).commit();
    }

    /**
     * The path argument is not used; the key is removed whatever value it holds.
     */
    public void clearBpmPath(String path) {
        if (!loggingEnabled) {
            return;
        }

        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().remove("BPM_PATH").commit();
    }

    // ===========================================================
    // ServiceConnection Methods
    // ===========================================================
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mainService = ((MainService.LocalBinder) service).getService();

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mainService = null;

    }

}
