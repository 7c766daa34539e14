package com.google.android.gms.c.c;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

import javax.annotation.Nullable;

public final class s extends ad {
    private final com.google.android.gms.c.c.l f;

    public s(Context context, Looper looper, com.google.android.gms.common.api.f.b connectedListener, com.google.android.gms.common.api.f.c connectionFailedListener, String requiredFeature, @Nullable com.google.android.gms.common.internal.d clientSettings) {
        super(context, looper, connectedListener, connectionFailedListener, requiredFeature, clientSettings);
        this.f = new com.google.android.gms.c.c.l(context, this.e);
    }

    @Override
    public final void a() {
        // Holds the lock on f, the same lock the request method below takes, so a request cannot
        // interleave with this teardown.
        synchronized (this.f) {
            if (b()) {
                try {
                    // Listeners are removed before the a(boolean) state is reset.
                    this.f.a();
                    this.f.b();
                } catch (Exception e) {
                    Log.e("LocationClientImpl", "Client disconnected before listeners could be cleaned up", e);
                }
            }
            super.a();
        }
    }

    public final void a(com.google.android.gms.common.api.internal.g.a<com.google.android.gms.location.d> listenerKey, com.google.android.gms.c.c.g callback) {
        this.f.a(listenerKey, callback);
    }

    public final void a(LocationRequest request, com.google.android.gms.common.api.internal.g<com.google.android.gms.location.d> listener, com.google.android.gms.c.c.g callback) {
        synchronized (this.f) {
            this.f.a(request, listener, callback);
        }
    }
}
