package com.renvetro.btsport;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    public static void grantStorageAndLocation() {
        shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
    }

    /** Runs what is due on the main thread, then lets the given time pass. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper();
        if (millis > 0) {
            ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    public static <A extends Activity> A launch(Class<A> type, Intent intent) {
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(0);
        return activity;
    }

    /** The activity that {@code from} started last, created and resumed, or null. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        try {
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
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
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
        for (Fragment f : visibleFragments(activity)) {
            sb.append(" > ").append(f.getClass().getSimpleName());
        }
        sb.append(": ").append(visibleTexts(activity));
        return sb.toString();
    }

    public static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment f : visibleFragments(activity)) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        idle(0);
    }

    /** The manifest's launcher activity, started as the launcher starts it. */
    public static Activity launchFromLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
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
        click(splash, com.renvetro.audio.jram.R.id.button_left);
        idle(1000);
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
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(com.renvetro.audio.jram.R.id.textView_title);
            int titleId = menuId == com.renvetro.audio.jram.R.id.menu_item_music ? com.renvetro.audio.jram.R.string.drawer_item_music
                    : menuId == com.renvetro.audio.jram.R.id.menu_item_run ? com.renvetro.audio.jram.R.string.drawer_item_run
                    : com.renvetro.audio.jram.R.string.drawer_item_settings;
            if (title.getText().toString().equals(main.getString(titleId))) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                idle(0);
                return;
            }
        }
        throw new AssertionError("no drawer row");
    }

    /**
     * Waits, on Robolectric's clock, for a state reached through the app's own threads: runs the
     * main looper and lets {@code stepMillis} pass per round (or leaves the main looper alone for a negative step) until {@code done} holds, for at most
     * half a minute of real time (the machine may be busy).
     */
    public static void waitFor(String what, long stepMillis, java.util.function.BooleanSupplier done) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            if (stepMillis >= 0) {
                idle(stepMillis);
            }
            Thread.yield();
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

    /** The message of the latest dialog shown, while it is showing, or null. */
    public static String dialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Taps the button {@code which} (DialogInterface.BUTTON_*) of the latest dialog shown. */
    public static void answerDialog(int which) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        idle(0);
    }

    private static long fixTime;

    /**
     * Hands a location fix to the tracker the app's RunManager holds, as the fused provider
     * delivers one: {@code northMetres} north of a start point, with the given accuracy in metres.
     */
    public static void fix(double northMetres, float accuracy) {
        android.location.Location location = new android.location.Location("fused");
        location.setLatitude(35.0 + northMetres / 110_950.0);
        location.setLongitude(139.0);
        location.setAccuracy(accuracy);
        location.setTime(fixTime += 1000);
        try {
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
        waitFor("the service", 0, () -> AppApplication.getService() != null && AppApplication.getService().getApplication() == app());
        return AppApplication.getService();
    }

    /** The texts of each row of a list, as its adapter shows them. */
    public static List<List<String>> rows(android.widget.ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getAdapter().getView(i, null, list), texts);
            rows.add(texts);
        }
        return rows;
    }
}
