package com.renvetro.btsport;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.renvetro.audio.jram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the app here the way a user does: the manifest's launcher activity, under Robolectric,
 * on a first run (the usage agreement is accepted), with storage and location granted. Prints
 * each screen it reaches. Run it with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** The launcher activity the manifest names. */
    static Activity launchFromLauncher() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(AppHost.app().getPackageName());
        ResolveInfo info = AppHost.app().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        return AppHost.launch(type, main);
    }

    @Test
    public void start() throws Exception {
        AppHost.mediaLibrary();
        AppHost.grantStorageAndLocation();
        Activity splash = launchFromLauncher();
        System.out.println(AppHost.describe(splash));
        AppHost.idle(1000);
        System.out.println(AppHost.describe(splash));
        AppHost.click(splash, R.id.button_left);
        AppHost.idle(1000);
        Activity main = AppHost.follow(splash);
        assertNotNull("the main screen opens", main);
        System.out.println(AppHost.describe(main));
    }
}
