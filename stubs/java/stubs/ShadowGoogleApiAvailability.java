/*
 * Answers every availability check with SUCCESS, ignoring the context, where the real
 * GoogleApiAvailability reports missing, disabled or outdated Play services.
 */
package stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play services app, which is a host program not present under Robolectric: it
 * answers GoogleApiAvailability's check as a phone with Play services installed does.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
