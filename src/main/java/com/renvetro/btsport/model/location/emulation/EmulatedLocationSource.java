/*
 * Stands in for the device GPS. It records real fixes as comma-separated lines in a timestamped
 * log under external storage. Later it either replays a chosen log with its original timing or
 * simulates steady travel east along the equator. Recording runs from start through onLocation to
 * stop, while setLogName or setSpeed picks the playback mode that startPlayback runs. Playback
 * posts Handler messages that turn records into Location objects for a weakly held SourceListener,
 * and release cancels them.
 */
package com.renvetro.btsport.model.location.emulation;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.renvetro.btsport.PermissionHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 実機のGPS信号の代わりに地理位置情報を与えるためのクラス
 */
public class EmulatedLocationSource extends LocationSourceApi.BaseLocationSource {
    /**
     * The holder class is initialised, and the instance created, only when getInstance first reads
     * it.
     */
    private static final class InstanceHolder {
        private static EmulatedLocationSource instance = new EmulatedLocationSource();
    }

    public static void setDebugLevel( int debugLevel )
    {
    }

    // Deletes the recorded location logs and the log folders once they are empty.
    public static void deleteLogs(Context context) {
        try {
            PermissionHelper helper = PermissionHelper.getInstance();
            if (context != null && helper.hasStoragePermissions(context)) {
                File extStorage = Environment.getExternalStorageDirectory();
                File locLogDir = new File(extStorage, "/SN_log/location");
                if (locLogDir.exists() && locLogDir.isDirectory()) {
                    File[] files = locLogDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            String name = file.getName();
                            // Only files whose names follow the digit-and-dash pattern that start
                            // uses are deleted; other files and subfolders stay.
                            if (!file.isDirectory() && name.matches("\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}.log")) {
                                file.delete();
                            }
                        }
                    }
                    // If anything remains, both folders are kept. Otherwise the location folder is
                    // removed, and the parent folder too when it is then empty.
                    if (locLogDir.list().length != 0) {
                        return;
                    }
                    locLogDir.delete();
                    File logDir = new File(extStorage, "/SN_log");
                    File[] remaining = logDir.listFiles();
                    if (remaining != null && remaining.length == 0) {
                        logDir.delete();
                    }
                    return;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static LocationSourceApi.BaseLocationSource getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * One log line: timeOffset is the milliseconds from recording start to the write, time is the
     * fix's own epoch time, and accuracy is −1 when the fix had none.
     */
    private static class LocationRecord {
        private long timeOffset;
        private double latitude;
        private double longitude;
        private float accuracy;
        private long time;
    }

    private File logFile;
    /**
     * Held weakly, so the source does not keep its listener alive; once the listener is collected,
     * deliveries are skipped.
     */
    private WeakReference<LocationSourceApi.SourceListener> listener;
    private long recordStart;
    private SimpleDateFormat timeFormat;
    private static final String lineSeparator = System.getProperty("line.separator");

    // 0: release, 1: recording, 2: playback, 3: simulating
    private int state = 0;

    @Override
    public void setSpeed(double speedInKph) {
        // Stored in metres per second, so 36 kph becomes 10. Speed and log name exclude each
        // other: setting one clears the other.
        this.simSpeed = speedInKph / 3.6;
        pendingLogName = null;
    }

    @Override
    public void onLocation(Location location) {
        Date timeNow = new Date();

        // Fixes are written only between start and stop (state 1); playback and simulation ignore
        // them.
        if (state != 1){
            return;
        }

        double accuracy = -1.0;
        if (location.hasAccuracy()) {
            accuracy = location.getAccuracy();
        }
        // Fields are write time of day, write offset, latitude, longitude, accuracy, fix time
        // relative to recordStart, and fix epoch time. loadLog reads fields 1 to 5, so the write
        // offset sets replay timing.
        String logLine = String.format(Locale.US, "%s,%d,%.9f,%.9f,%.9f,%d,%d",
                timeFormat.format(timeNow),
                timeNow.getTime() - recordStart,
                location.getLatitude(),
                location.getLongitude(),
                accuracy,
                location.getTime() - recordStart,
                location.getTime()
        );

        FileWriter writer = null;
        try {
            // The file is opened in append mode and closed for each line, so lines written before
            // a crash stay on disk.
            writer = new FileWriter(logFile, true);
            writer.write(logLine);
            writer.write(lineSeparator);
            writer.close();
        } catch (IOException e) {
            if (writer == null) {
                return;
            }
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void setListener(LocationSourceApi.SourceListener listener) {
        if (listener == null) {
            this.listener = null;
        } else {
            this.listener = new WeakReference<LocationSourceApi.SourceListener>(listener);
        }
    }

    @Override
    public void setLogName(String logName) {
        this.pendingLogName = logName;
        simSpeed = 0.0;
    }

    @Override
    public void start() {
        recordStart = System.currentTimeMillis();
        File extStorage = android.os.Environment.getExternalStorageDirectory();
        File locLogDir = new File(extStorage, "/SN_log/location");
        locLogDir.mkdirs();

        Date timeNow = new Date();
        SimpleDateFormat logName = new SimpleDateFormat( "yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        // Named after the local start time to the second, so two starts within one second append
        // to the same file.
        String logFileName = String.format(Locale.getDefault(), "%s.log", logName.format(timeNow));
        logFile = new File(locLogDir, logFileName);
        timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

        state = 1;
    }

    @Override
    public void stop() {
        recordStart = 0;
        logFile = null;
        timeFormat = null;
        state = 0;
    }

    @Override
    public ArrayList<String> listLogs() {
        // Returns bare names usable with setLogName, or an empty list when the folder is missing
        // or cannot be listed.
        ArrayList<String> ret = new ArrayList<String>();

        File extStorage = android.os.Environment.getExternalStorageDirectory();
        File locLogDir = new File(extStorage, "/SN_log/location");

        if (!locLogDir.exists()) {
            return ret;
        }

        File[] files = locLogDir.listFiles();
        if (files == null) {
            return ret;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                continue;
            }

            String name = file.getName();
            if (name.endsWith(".log")) {
                ret.add(name);
            }
        }

        return ret;
    }

    private Handler handler;
    private static int MSG_DELIVER = 1, MSG_TICK = 2, MSG_NEXT = 3;
    /**
     * simStartTime is the wall-clock start used by simulation; baseUptime is the uptime-clock
     * start that delivery times are measured from.
     */
    private long simStartTime, baseUptime;
    private String pendingLogName;
    private double simSpeed;
    private ArrayList<LocationRecord> queue;
    /**
     * Records posted to the handler but not yet delivered; pumpQueue uses it to bound how many are
     * queued.
     */
    private int pendingCount;

    private LocationSourceApi.SourceListener getListener() {
        if (listener == null) {
            return null;
        }
        return listener.get();
    }

    /**
     * Without a listener the record is dropped and pendingCount stays unchanged.
     */
    private void deliverRecord(LocationRecord record) {
        Location loc;
        LocationSourceApi.SourceListener l;
        l = getListener();
        if (l != null){
            loc = new Location("Emulation");

            loc.setLatitude(record.latitude);
            loc.setLongitude(record.longitude);
            // A negative accuracy, as logged for fixes without one, leaves hasAccuracy false,
            // which LocationTracker rates as inaccurate.
            if (record.accuracy >= 0.0){
                loc.setAccuracy(record.accuracy);
            }
            loc.setTime(record.time);

            l.onLocation(this, loc);
            pendingCount--;
        }
    }

    public static LocationSourceApi.BaseLocationSource createNullSource() {
        return new NullLocationSource();
    }

    private static class NullLocationSource extends LocationSourceApi.BaseLocationSource {
        @Override
        public void setSpeed(double speedInKph) {

        }

        @Override
        public void onLocation(Location location) {

        }

        @Override
        public void setListener(LocationSourceApi.SourceListener listener) {

        }

        @Override
        public void setLogName(String logName) {

        }

        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }

        @Override
        public ArrayList<String> listLogs() {
            return new ArrayList<String>();
        }

        @Override
        public void startPlayback() {

        }

        @Override
        public void release() {

        }

        @Override
        public boolean isActive() {
            return false;
        }
    }

    /**
     * Reads the named log and starts playback. A missing file or a read error ends it without
     * playback, and the name is already cleared, so isActive no longer reports it.
     */
    private void loadLog() {
        File extStorage = android.os.Environment.getExternalStorageDirectory();
        File locLogDir = new File(extStorage, "/SN_log/location");
        File locLog = new File(locLogDir, pendingLogName);
        pendingLogName = null;


        if (!locLog.exists() || locLog.isDirectory()) {
            return;
        }
        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(locLog));
        } catch (FileNotFoundException e) {
            return;
        }
        ArrayList<LocationRecord> records = new ArrayList<LocationRecord>();
        while (true) {
            String line;
            try {
                line = reader.readLine();
            } catch (IOException e) {
                try {
                    reader.close();
                } catch (IOException e2) {
                }
                return;
            }
            if (line == null) {
                break;
            }
            // Each line needs at least six comma-separated fields, with fields 1 to 5 numeric; a
            // line without them, such as one cut off by an interrupted write, is skipped.
            String[] split = line.split(",");
            LocationRecord record = new LocationRecord();
            try {
                record.timeOffset = Long.parseLong(split[1]);
                record.latitude = Double.parseDouble(split[2]);
                record.longitude = Double.parseDouble(split[3]);
                record.accuracy = Float.parseFloat(split[4]);
                record.time = Long.parseLong(split[5]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                continue;
            }
            records.add(record);
        }
        try {
            reader.close();
        } catch (IOException e2) {
        }

        // The handler binds to the looper of the thread calling startPlayback, which must have
        // one, and messages run on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each delivery refills the queue, so playback continues until the records run
                // out.
                if (msg.what == MSG_DELIVER) {
                    // time to deliver
                    LocationRecord record = (LocationRecord) msg.obj;
                    deliverRecord(record);
                    pumpQueue();
                } else if (msg.what == MSG_NEXT && queue.size() > 0) {
                    LocationRecord record = queue.remove(0);
                    deliverRecord(record);
                    Message msgNext = handler.obtainMessage(MSG_NEXT);
                    handler.sendMessageDelayed(msgNext, 20);
                }
            }
        };
        queue = records;
        pendingCount = 0;
        state = 2;

        simStartTime = System.currentTimeMillis();
        // A record logged 1250 ms after recording began is delivered 1250 ms after this point, on
        // the uptime clock that Handler uses.
        baseUptime = SystemClock.uptimeMillis();

        pumpQueue();
    }

    /**
     * Every 500 ms, starting 1 ms after this call, delivers a point on the equator at the distance
     * covered since simStartTime.
     */
    private void startSimulation() {
        // local reference time
        simStartTime = System.currentTimeMillis();
        baseUptime = SystemClock.uptimeMillis();

        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MSG_TICK) {

                    long now = System.currentTimeMillis();
                    double offsetInSeconds = (double)(now - simStartTime)/1000.0;
                    // Position comes from total elapsed time rather than summed steps, so late
                    // ticks lose no distance. At 36 kph (10 m/s) after 60 s, progress is 600 m and
                    // longitude is 600 / 40075016.69 × 360 ≈ 0.00539°.
                    double progress = simSpeed * offsetInSeconds;
                    // equator circumference of the earth
                    double movement = progress/40075016.68557849*360.0;
                    // moves east along the equator

                    LocationRecord record = new LocationRecord();
                    record.latitude = 0.0;
                    record.longitude = movement;
                    // Accuracy 0 passes LocationTracker's threshold. Each tick at 10 m/s moves
                    // about 5 m, beyond the previous accuracy, so ticks are counted.
                    record.accuracy = 0.0f;
                    record.time = now;

                    deliverRecord(record);

                    Message msgNext = handler.obtainMessage(MSG_TICK);
                    handler.sendMessageDelayed(msgNext, 500);
                }
            }
        };
        state = 3;

        Message msgFirst = handler.obtainMessage(MSG_TICK);
        handler.sendMessageDelayed(msgFirst, 1);
    }

    /**
     * Posts only while at most 10 records are pending, and stops once more than 20 are. From 0
     * pending it posts 21, then nothing more until deliveries bring the count down to 10, when it
     * posts 11.
     */
    private void pumpQueue() {
        if (pendingCount > 10) {
            return;
        }
        while (queue.size() > 0) {
            LocationRecord record = queue.remove(0);
            Message msgDeliver = handler.obtainMessage(MSG_DELIVER, record);
            handler.sendMessageAtTime(msgDeliver, baseUptime + record.timeOffset);
            pendingCount++;
            if (pendingCount > 20) {
                break;
            }
        }
    }

    @Override
    public void startPlayback() {
        // A log name is chosen over a speed, though setting either clears the other; with neither
        // set, nothing starts.
        if (pendingLogName != null){
            loadLog();
        } else if (simSpeed > 0.0){
            startSimulation();
        }
    }

    @Override
    public void release() {
        // The pending log name is kept, so isActive can still be true afterwards.
        queue = null;
        simStartTime = 0;
        simSpeed = 0;
        listener = null;

        if (handler != null) {
            handler.removeMessages(MSG_DELIVER);
            handler.removeMessages(MSG_TICK);
            handler.removeMessages(MSG_NEXT);
            handler = null;
        }

        state = 0;
    }

    @Override
    public boolean isActive() {
        // True once a mode is chosen, not only while it runs, which lets LocationTracker choose
        // playback before startPlayback is called.
        return state == 2 || pendingLogName != null || state == 3 || simSpeed > 0.0;
    }
}
