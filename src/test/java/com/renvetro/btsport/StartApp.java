/*
 * Fills the media library and grants storage and location before launching, because startToMain
 * walks from the launcher to the main screen, printing each screen to System.out. The test passes
 * when a main activity comes back.
 */
package com.renvetro.btsport;

import android.app.Activity;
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
    @Test
    public void start() {
        AppHost.mediaLibrary();
        AppHost.grantStorageAndLocation();
        Activity main = AppHost.startToMain(System.out);
        assertNotNull("the main screen opens", main);
    }
}
