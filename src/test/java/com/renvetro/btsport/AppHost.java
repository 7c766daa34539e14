/*
 * Drives the app under Robolectric by pairing the main looper with the app's own handler threads,
 * which run as real threads. settle drains each of them in turn, and idle moves the clock forward
 * in steps, stopping at the next task any of them has scheduled. Each user action (launch, click,
 * tapRow, menu, press, drag, fix) ends with idle(0), so its effects have run before a test reads
 * the screen through describe, visibleTexts, rows or the dialog helpers. Activities launched here
 * keep their controllers in CONTROLLERS for pauseAndResume, and waitFor/poll mix real-time sleeps
 * with clock steps for work that finishes on background threads.
 */
package com.renvetro.btsport;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Sets up, through Robolectric's own APIs, the device pieces the app runs on (media library,
 * granted permissions), and moves through the app the way a user does: launching activities,
 * following the activities they start, letting time pass, and reading what the screen shows.
 */
public final class AppHost {
    private AppHost() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The media library stand-in; audio rows go in through its insert, as a media scanner's do. */
    public static MediaStoreProvider mediaLibrary() {
        // Registers a new provider instance under the MediaStore authority, so the app's
        // MediaStore queries reach it.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    public static void grantStorageAndLocation() {
        // Grants exactly these four permissions on the shadow application.
        shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
    }

    /** The handler threads that the app's managers and stopwatches run on (the player's paces itself by the audio). */
    private static final List<String> APP_THREADS = java.util.Arrays.asList("TimerCounter.HandlerThread",
            "RunManager.HandlerThread", "AudioManager.HandlerThread");

    private static List<Looper> loopers(List<String> threadNames) {
        List<Looper> loopers = new ArrayList<>();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only live threads whose names match exactly are returned; dead threads are skipped.
            if (looper.getThread().isAlive() && threadNames.contains(looper.getThread().getName())) {
                loopers.add(looper);
            }
        }
        return loopers;
    }

    /**
     * Daemon threads, so a control task that whenFree gave up on never keeps the JVM from exiting.
     */
    private static final java.util.concurrent.ExecutorService IDLERS = java.util.concurrent.Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "AppHost idler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs a control task on an app handler thread and returns its result, or returns null as soon
     * as the thread waits on something other than its queue (a lock or latch that a test holds, a
     * sleep) at two checks in a row, which Robolectric's clock does not end.
     */
    private static <T> T whenFree(Looper looper, java.util.concurrent.Callable<T> control) {
        // The control runs on an idler thread, so this thread stays free to watch the looper's
        // thread while the control waits on it.
        java.util.concurrent.Future<T> result = IDLERS.submit(control);
        for (boolean heldBefore = false;;) {
            try {
                // Checks every 20 ms of real time; a finished control returns at once.
                return result.get(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException e) {
                boolean held = held(looper.getThread());
                // Two held checks in a row are needed, so a thread caught briefly on a lock is not
                // given up on; on null, the control stays running on its idler.
                if (held && heldBefore) {
                    return null;
                }
                heldBefore = held;
            } catch (Exception e) {
                // Failures inside the control, and interruption, surface as IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean held(Thread thread) {
        if (thread.getState() == Thread.State.RUNNABLE) {
            return false;
        }
        for (StackTraceElement frame : thread.getStackTrace()) {
            // A thread parked in nativePollOnce is waiting on its message queue, which a looper
            // control can wake; any other non-running state counts as held.
            if (frame.getMethodName().equals("nativePollOnce")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Waits until a player's thread, which decodes on and on while it plays, waits for its queue
     * or for the clock to pass the audio it wrote (see AudioDevice.paceAudioTracks); true if it
     * had to wait.
     */
    private static boolean catchUp(Thread player) {
        // Gives up after 10 s of real time and reports whether it waited at all.
        long end = System.currentTimeMillis() + 10000;
        boolean waited = false;
        while (System.currentTimeMillis() < end) {
            Long paced = AudioDevice.PACED.get(player);
            Thread.State state = player.getState();
            // With an entry in AudioDevice.PACED, the player counts as caught up once that time is
            // later than the clock; without one, once it is WAITING or TIMED_WAITING.
            if (paced != null ? paced > SystemClock.uptimeMillis()
                    : state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) {
                return waited;
            }
            // Any pass that did not return means the player was still busy, which settle counts as
            // work done in that round.
            waited = true;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return waited;
    }

    /**
     * Runs what is due on the main thread and on the app's handler threads until none of them has
     * more, and lets the players catch up with the clock.
     */
    private static void settle() {
        // The main looper runs first, so messages it posts to the app threads are seen in this
        // round.
        ShadowLooper.idleMainLooper();
        // A looper found held stays skipped for the rest of this settle, so one blocked thread
        // does not cost the 40 ms or more of checks in every round.
        List<Looper> held = new ArrayList<>();
        // At most 20 rounds, so threads that keep posting work to each other cannot loop forever;
        // a round with no work ends early.
        for (int round = 0; round < 20; round++) {
            boolean ran = false;
            for (Looper looper : loopers(APP_THREADS)) {
                if (!held.contains(looper) && !shadowOf(looper).isIdle()) {
                    if (whenFree(looper, () -> {
                        shadowOf(looper).idle();
                        return true;
                    }) == null) {
                        held.add(looper);
                    }
                    // Set whether or not the looper was held, so another round looks again at the
                    // other loopers and the main looper.
                    ran = true;
                }
            }
            for (Looper player : loopers(java.util.Collections.singletonList("PitchControlPlayer thread"))) {
                // Players are found by thread name and only waited on, never idled.
                ran |= catchUp(player.getThread());
            }
            ShadowLooper.idleMainLooper();
            if (!ran) {
                return;
            }
        }
    }

    /**
     * Runs what is due on the main thread and the app's handler threads, then lets the given time
     * pass on Robolectric's clock, running each of their tasks at its time, so the app's threads
     * keep pace with the clock however fast the machine is.
     */
    public static void idle(long millis) {
        // end is fixed on the clock before any work runs.
        long end = SystemClock.uptimeMillis() + millis;
        settle();
        // Each pass moves the clock to the earliest future task of any app thread, or to end if
        // that comes first. E.g. idle(1000) with a task due in 300 ms moves 300 ms, settles, then
        // handles the remaining 700.
        for (long now = SystemClock.uptimeMillis(); now < end; now = SystemClock.uptimeMillis()) {
            long next = end;
            for (Looper looper : loopers(APP_THREADS)) {
                java.time.Duration at = whenFree(looper, () -> shadowOf(looper).getNextScheduledTaskTime());
                // A held looper gives null, and a task already due gives a time not after now;
                // neither shortens the step.
                if (at != null && at.toMillis() > now) {
                    next = Math.min(next, at.toMillis());
                }
            }
            // Moves the clock by the step and runs the main looper's tasks that fall due within
            // it.
            ShadowLooper.idleMainLooper(next - now, java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
        }
    }

    public static <A extends Activity> A launch(Class<A> type, Intent intent) {
        // setup() takes the activity through create, start and resume, to visible.
        org.robolectric.android.controller.ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        A activity = controller.get();
        // Kept so pauseAndResume can drive this activity later; the weak map lets activities that
        // are gone be collected.
        CONTROLLERS.put(activity, controller);
        idle(0);
        return activity;
    }

    /** The activity that {@code from} started last, created and resumed, or null. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        // Activities started from the activity itself are checked first, then those started
        // through the application context.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        try {
            // The started intent must name an explicit component; launch creates it and records
            // its controller.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return launch(type, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible fragments of an activity, children first listed after their parent. */
    public static List<Fragment> visibleFragments(Activity activity) {
        List<Fragment> out = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            collect(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), out);
        }
        return out;
    }

    private static void collect(List<Fragment> fragments, List<Fragment> out) {
        for (Fragment f : fragments) {
            // An invisible fragment is dropped together with its whole child subtree.
            if (f != null && f.isVisible()) {
                out.add(f);
                collect(f.getChildFragmentManager().getFragments(), out);
            }
        }
    }

    /** The texts a user sees on the activity's window, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void texts(View view, List<String> out) {
        // A hidden view, and everything inside it, contributes no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Whitespace-only texts are skipped, and the others are trimmed.
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** One line per screen: the activity, its visible fragments and the texts on it. */
    public static String describe(Activity activity) {
        // E.g. an activity showing one fragment with texts "a" and "b" gives "Activity > Fragment:
        // [a, b]", using simple class names.
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
        for (Fragment f : visibleFragments(activity)) {
            sb.append(" > ").append(f.getClass().getSimpleName());
        }
        sb.append(": ").append(visibleTexts(activity));
        return sb.toString();
    }

    public static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment f : visibleFragments(activity)) {
            // The first match in visibleFragments order wins, so a parent comes before a child of
            // the same type.
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            // Fails the test with the resource entry name when the id is not in the activity's
            // views.
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        idle(0);
    }

    /** The manifest's launcher activity, started as the launcher starts it. */
    public static Activity launchFromLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        // The first launcher activity resolved for this package is used; when none resolves,
        // get(0) throws.
        android.content.pm.ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            return launch(type, main);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the app from the launcher on a first run, agrees to the usage agreement and returns
     * the main screen. {@code out} receives each screen's description, or is null.
     */
    public static Activity startToMain(java.io.PrintStream out) {
        Activity splash = launchFromLauncher();
        idle(1000);
        if (out != null) {
            out.println(describe(splash));
        }
        // The agreement button is tapped only after a second of clock has passed, and another
        // second passes before the next screen is followed.
        click(splash, com.renvetro.audio.jram.R.id.button_left);
        idle(1000);
        // null when the splash started nothing, and startToMain then returns that null.
        Activity main = follow(splash);
        if (out != null && main != null) {
            out.println(describe(main));
        }
        return main;
    }

    /** Taps the main drawer's row for the given menu id (R.id.menu_item_run, _music, _settings). */
    public static void drawer(Activity main, int menuId) {
        android.widget.ListView list = main.findViewById(com.renvetro.audio.jram.R.id.listView_navigation);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row view is built fresh from the adapter just to read its title.
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(com.renvetro.audio.jram.R.id.textView_title);
            // Any menu id other than music or run is matched against the settings title.
            int titleId = menuId == com.renvetro.audio.jram.R.id.menu_item_music ? com.renvetro.audio.jram.R.string.drawer_item_music
                    : menuId == com.renvetro.audio.jram.R.id.menu_item_run ? com.renvetro.audio.jram.R.string.drawer_item_run
                    : com.renvetro.audio.jram.R.string.drawer_item_settings;
            if (title.getText().toString().equals(main.getString(titleId))) {
                tapRow(list, i);
                return;
            }
        }
        throw new AssertionError("no drawer row");
    }

    /**
     * Waits, up to {@code realMillis} of real time, for work of the app's background threads:
     * runs what is due on the main thread, letting the clock move on as time passes, until
     * {@code done} holds. Returns whether it does.
     */
    public static boolean waitFor(java.util.function.BooleanSupplier done, long realMillis) {
        // Moves the clock 5 ms and sleeps 5 ms of real time per round, so background threads get
        // real time to finish.
        return poll(done, realMillis, 5, 5);
    }

    /**
     * Waits, on Robolectric's clock, for a state reached through the app's own threads: runs the
     * main looper and lets {@code stepMillis} pass per round (or leaves the main looper alone for
     * a negative step) until {@code done} holds, for at most half a minute of real time.
     */
    public static void waitFor(String what, long stepMillis, java.util.function.BooleanSupplier done) {
        // With no sleep per round, only done and the 30 s real-time limit end the loop.
        if (!poll(done, 30000, stepMillis, 0)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    private static boolean poll(java.util.function.BooleanSupplier done, long realMillis, long stepMillis, long sleepMillis) {
        long end = System.currentTimeMillis() + realMillis;
        // A negative step leaves the clock and the main looper untouched; only done and real time
        // are checked.
        if (stepMillis >= 0) {
            idle(0);
        }
        // done is checked before each wait, so a condition that already holds returns right after
        // the first idle.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (stepMillis >= 0) {
                idle(stepMillis);
            }
        }
        return true;
    }

    /** The actions of the app's broadcasts of the given actions, in arrival order, from now on. */
    public static List<String> listen(String... actions) {
        // The returned list keeps filling as matching broadcasts arrive after this call.
        final List<String> heard = java.util.Collections.synchronizedList(new ArrayList<String>());
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        app().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
        return heard;
    }

    /** Taps the row at {@code position} of a list, as a user's tap on it does. */
    public static void tapRow(android.widget.ListView list, int position) {
        // A fresh row view is built for the click, so rows that are off screen can be tapped too.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(0);
    }

    /** The dialog shown last, while it shows, or null. */
    public static android.app.Dialog dialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A latest dialog that was dismissed reads as none, even if an earlier dialog still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The message of the dialog shown last, while it shows, or null. */
    public static String dialogMessage() {
        android.app.Dialog dialog = dialog();
        // Only dialogs whose message view has the id android.R.id.message give a text.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, _NEGATIVE) of the dialog shown last. */
    public static void press(int which) {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(which).performClick();
        idle(0);
    }

    /** Recreates the activity, as a configuration change does, and returns the new instance. */
    public static Activity recreate(Activity activity) {
        final Activity[] created = new Activity[1];
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            // Records the last activity created while the callbacks are registered; it stays null
            // when recreation creates none.
            @Override public void onActivityCreated(Activity a, android.os.Bundle state) { created[0] = a; }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, android.os.Bundle state) {}
            @Override public void onActivityDestroyed(Activity a) {}
        };
        app().registerActivityLifecycleCallbacks(callbacks);
        activity.recreate();
        idle(0);
        app().unregisterActivityLifecycleCallbacks(callbacks);
        return created[0];
    }

    /** Taps the action bar's menu item with the given id, if the screen shows it. */
    public static void menu(Activity activity, int id) {
        android.support.v7.widget.Toolbar bar = toolbar(activity.getWindow().getDecorView(), id);
        if (bar == null) {
            throw new AssertionError("no menu item " + activity.getResources().getResourceEntryName(id));
        }
        // Runs the item's action directly, as a tap on it does.
        bar.getMenu().performIdentifierAction(id, 0);
        idle(0);
    }

    private static android.support.v7.widget.Toolbar toolbar(View view, int id) {
        if (view instanceof android.support.v7.widget.Toolbar) {
            android.view.MenuItem item = ((android.support.v7.widget.Toolbar) view).getMenu().findItem(id);
            // A toolbar whose item is absent or hidden is passed over, and the search goes on in
            // the remaining views.
            if (item != null && item.isVisible()) {
                return (android.support.v7.widget.Toolbar) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.support.v7.widget.Toolbar found = toolbar(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of each row a list shows, joined by " | ". */
    public static List<String> rows(android.widget.ListView list) {
        List<String> out = new ArrayList<>();
        // Only the rows the list has laid out as children, in screen order, not every adapter item
        // (see rowTexts).
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getChildAt(i), texts);
            out.add(String.join(" | ", texts));
        }
        return out;
    }

    /** Taps the first row of a list that shows the given text. */
    public static View tapRow(android.widget.ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Padding both sides with the separator matches whole texts only: "Run" does not match
            // a row "Running | 5".
            if ((" | " + rows.get(i) + " | ").contains(" | " + text + " | ")) {
                View row = list.getChildAt(i);
                // The child index is offset by the first visible position to give the adapter
                // position.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                idle(0);
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> CONTROLLERS = new java.util.WeakHashMap<>();

    /**
     * Pauses and resumes an activity started here, as a system dialog over it or a return to it
     * does, running {@code whilePaused} (or nothing) in between.
     */
    public static void pauseAndResume(Activity activity, Runnable whilePaused) {
        // The activity must come from launch, follow or launchFromLauncher, which record its
        // controller; launchInTask does not.
        CONTROLLERS.get(activity).pause();
        idle(0);
        if (whilePaused != null) {
            whilePaused.run();
        }
        CONTROLLERS.get(activity).resume();
        idle(0);
    }

    /** The texts on a dialog (the one shown last when null), empty when none shows. */
    public static List<String> dialogTexts(android.app.Dialog dialog) {
        List<String> out = new ArrayList<>();
        dialog = dialog != null ? dialog : dialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    /** A one-finger gesture on a laid-out view: down at the first point, moves through the next, up at the last. */
    public static void drag(View view, float... xy) {
        draw(view);
        long t = android.os.SystemClock.uptimeMillis();
        // Points come as x,y pairs; e.g. six floats give three events, DOWN, MOVE and UP.
        int last = xy.length / 2 - 1;
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : i == last ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            // Event times are 20 ms apart from the current clock, without moving the clock.
            android.view.MotionEvent event = android.view.MotionEvent.obtain(t, t + i * 20, action, xy[2 * i], xy[2 * i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(0);
    }

    /** Draws a laid-out view into a frame, as the screen does before a user can touch it. */
    public static void draw(View view) {
        // A zero width or height makes createBitmap throw, so the view must already be laid out.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** Turns a number picker's wheel by the given notches (negative: down), one at a time as a finger does. */
    public static void turn(android.widget.NumberPicker picker, int notches) {
        for (int i = 0; i < Math.abs(notches); i++) {
            // Each action goes through the picker's accessibility provider and scrolls it one
            // value forward or back.
            picker.getAccessibilityNodeProvider().performAction(View.NO_ID, notches > 0
                    ? android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    : android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null);
            // Eight 50 ms steps give 400 ms of clock per notch, with computeScroll after each, so
            // the scroll animation moves on with the clock.
            for (int k = 0; k < 8; k++) {
                idle(50);
                picker.computeScroll();
            }
        }
    }

    /**
     * Runs an action that may open an animated overlay (a tutorial animates until it is tapped), with
     * frames drawn only as the clock passes so idling ends, and taps the overlay away. Returns
     * whether one showed.
     */
    public static boolean tapAwayOverlay(Runnable action) {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        try {
            action.run();
            idle(100);
            android.app.Dialog overlay = dialog();
            if (overlay == null) {
                return false;
            }
            ((ViewGroup) overlay.findViewById(android.R.id.content)).getChildAt(0).performClick();
            idle(100);
            return true;
        } finally {
            // Restored in finally, so frames run again even when the action throws.
            org.robolectric.shadows.ShadowChoreographer.setPaused(false);
            idle(100);
        }
    }

    /** The activity that {@code from} started last, created and resumed inside the task (not its root). */
    public static Activity followInTask(Activity from) {
        return launchInTask(shadowOf(from).getNextStartedActivity());
    }

    /** The activity of {@code next}, created and resumed inside a task (not its root). */
    public static Activity launchInTask(Intent next) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next);
            // Marked before setup, so the activity is not the task root from onCreate on; its
            // controller is not recorded in CONTROLLERS.
            shadowOf(controller.get()).setIsTaskRoot(false);
            Activity activity = controller.setup().get();
            idle(0);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the visible view showing {@code text} (a button, a row, an action bar menu item). */
    public static void clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + describe(activity));
        }
        // Climbs to the nearest clickable ancestor, as a tap on a label reaches its row or button;
        // with none, the topmost view is clicked.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(0);
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole trimmed text must match exactly; the first match in layout order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Static, so fix times keep rising by 1000 ms per fix, across tests as well.
     */
    private static long fixTime;

    /**
     * Hands a location fix to the tracker the app's RunManager holds, as the fused provider
     * delivers one: {@code northMetres} north of a start point, with the given accuracy in metres.
     */
    public static void fix(double northMetres, float accuracy) {
        android.location.Location location = new android.location.Location("fused");
        // Converts metres north into degrees of latitude; e.g. 110.95 m gives 35.001 degrees, with
        // the longitude fixed.
        location.setLatitude(35.0 + northMetres / 110_950.0);
        location.setLongitude(139.0);
        location.setAccuracy(accuracy);
        location.setTime(fixTime += 1000);
        try {
            // Reads the private locationTracker field by reflection and calls it as a
            // LocationListener, so the service must already be bound.
            java.lang.reflect.Field tracker = com.renvetro.btsport.model.manager.RunManager.class.getDeclaredField("locationTracker");
            tracker.setAccessible(true);
            ((com.google.android.gms.location.LocationListener) tracker.get(AppApplication.getService().getRunManager()))
                    .onLocationChanged(location);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle(0);
    }

    /** The app's MainService once this test's application has bound it (the static outlives a test). */
    public static com.renvetro.btsport.service.MainService service() {
        // A step of 0 runs the main looper without moving the clock until the bound service
        // belongs to this test's application.
        waitFor("the service", 0, () -> AppApplication.getService() != null && AppApplication.getService().getApplication() == app());
        return AppApplication.getService();
    }

    /** The texts of each row of a list, as its adapter shows them. */
    public static List<List<String>> rowTexts(android.widget.ListView list) {
        List<List<String>> rows = new ArrayList<>();
        // Covers every adapter item, unlike rows, by building each row view afresh.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getAdapter().getView(i, null, list), texts);
            rows.add(texts);
        }
        return rows;
    }
}
