package com.renvetro.btsport.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/**
 * Measures running time with elapsedRealtime and reports it to a single listener every 500 ms from
 * its own handler thread. The reported value is lastTick - startTime + accumulated.
 */
public class StopWatch {

    ///////////////////////////////////////////////////////////////////////////
    // Private data members
    ///////////////////////////////////////////////////////////////////////////

    private TickListener listener;
    private long startTime;
    private long lastTick;
    private long accumulated;
    private boolean wasRunning;
    private boolean running;
    private Handler handler;
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-posting only while wasRunning holds is what lets removeCallbacks in updateRunning
            // end the tick loop.
            if (wasRunning) {
                // Notify the listeners:
                //
                setLastTick(SystemClock.elapsedRealtime());
                notifyListener();

                // Post this again:
                //
                handler.postDelayed(tickRunnable, 500L);
            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////////

    private synchronized void setLastTick(long tick) {
        lastTick = tick;
    }

    // Set up the handler (and the tick runnable) to run in a separate thread
    //

    private void initHandler() {
        HandlerThread handlerThread = new HandlerThread("TimerCounter.HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        startTime = SystemClock.elapsedRealtime();
        setLastTick(startTime);
    }

    // Update the running status and make sure the tickRunnable is scheduled to run/canceled:
    private void updateRunning() {
        boolean nowRunning = running;
        // Acts only on a change of state, so repeated start() calls do not post a second tick
        // loop.
        if (nowRunning != wasRunning) {
            if (nowRunning) {
                setLastTick(SystemClock.elapsedRealtime());
                notifyListener();
                handler.postDelayed(tickRunnable, 500L);
            } else {
                handler.removeCallbacks(tickRunnable);
            }
            wasRunning = nowRunning;
        }
    }

    private void notifyListener() {
        TickListener current = listener;
        if (current != null) {
            current.onTick(this, lastTick - startTime + accumulated);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    public StopWatch()
    {
        // Set up the handler and thread used for getting ticks:
        //
        initHandler();
    }

    // Start the stopwatch
    //
    public void start() {
        running = true;
        // Runs before updateRunning, so the listener first receives a tick that adds no new time
        // on top of accumulated.
        setStartTime(SystemClock.elapsedRealtime());
        updateRunning();
    }

    // Adjust the stopwatch measured time 
    //
    public void setStartTime(long elapsedRealtimeIn)
    {
        startTime = elapsedRealtimeIn;
        setLastTick(SystemClock.elapsedRealtime());
        notifyListener();
    }

    // Set or replace the tick listener (NULL to remove it);
    //
    public void setListener(TickListener listenerIn) {
        listener = listenerIn;
    }

    // Clear the accumulated time count
    //
    public synchronized void resetAccumulated() {
        accumulated = 0;
    }

    // Stop the stopwatch:

    public void stop() {
        running = false;
        // Adds the span from start up to the last tick, not up to the moment of stopping.
        accumulated += (lastTick - startTime);
        updateRunning();
    }

    // Stop the ticks for good and end the handler thread
    //
    public void release() {
        handler.getLooper().quit();
    }

    public interface TickListener {
        void onTick(StopWatch timer, long msAccumulated);
    }

}
