package com.google.android.gms.c.c;

import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

public final class aj implements com.google.android.gms.location.a {
    @Override
    public final com.google.android.gms.common.api.g<Status> a(com.google.android.gms.common.api.f googleApiClient, LocationRequest locationRequest, com.google.android.gms.location.d locationListener) {
        // Looper.myLooper() is null on a thread without a prepared Looper. That value is handed to
        // this check with its message. The removal overload below has no such check.
        com.google.android.gms.common.internal.q.a(Looper.myLooper(), "Calling thread must be a prepared Looper thread.");
        return googleApiClient.a(new ak(this, googleApiClient, locationRequest, locationListener));
    }

    @Override
    public final com.google.android.gms.common.api.g<Status> a(com.google.android.gms.common.api.f client, com.google.android.gms.location.d callback) {
        return client.a(new al(this, client, callback));
    }
}
