/*
 * Groups what a location source offers: settings choose a log or speed, control drives recording
 * and playback, the consumer takes real fixes to record, and SourceListener receives emitted
 * fixes. BaseLocationSource joins the first three so callers hold one type.
 */
package com.renvetro.btsport.model.location.emulation;

import android.location.Location;

import java.util.ArrayList;

/**
 * このinterfaceはロケーションソースの機能を設定するための物です
 */
public interface LocationSourceApi
{
    public static interface LocationSourceSettings {
        void setSpeed(double speedInKph);
        void setLogName(String logName);
        ArrayList<String> listLogs();
    }

    public static interface LocationSourceControl {
        void setListener(SourceListener listener);
        void start();
        void stop();
        void startPlayback();
        void release();
        boolean isActive();
    }

    public static interface SourceListener {
        void onLocation(EmulatedLocationSource source, Location location);
    }

    public static interface LocationConsumer {
        void onLocation(Location location);
    }

    public static abstract class BaseLocationSource implements
            LocationSourceSettings,
            LocationSourceControl,
            LocationConsumer
    {
    }
}
