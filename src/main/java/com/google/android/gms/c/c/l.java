package com.google.android.gms.c.c;

import android.content.ContentProviderClient;
import android.content.Context;

import com.google.android.gms.location.LocationRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one entry per listener key in three maps so registrations can be removed later. d records
 * the last value passed to a(boolean).
 */
public final class l {
    private ContentProviderClient c = null;
    private final y<j> a;
    private final Context b;
    private boolean d = false;
    /**
     * Each map is guarded by synchronizing on the map itself.
     */
    private final Map<com.google.android.gms.common.api.internal.g.a<com.google.android.gms.location.d>, q> e = new HashMap<>();
    private final Map<com.google.android.gms.common.api.internal.g.a<Object>, p> f = new HashMap<>();
    private final Map<com.google.android.gms.common.api.internal.g.a<com.google.android.gms.location.c>, m> g = new HashMap<>();

    public l(Context context, y<j> clientProvider) {
        this.b = context;
        this.a = clientProvider;
    }

    // Returns the transport registered for the listener, creating it on first use.
    private final q a(com.google.android.gms.common.api.internal.g<com.google.android.gms.location.d> listenerHolder) {
        q listener;
        synchronized (this.e) {
            listener = this.e.get(listenerHolder.b());
            if (listener == null) {
                listener = new q(listenerHolder);
            }
            // The put also runs for an existing entry and stores the same object again. Repeated
            // requests for one listener key therefore share one q and its binder.
            this.e.put(listenerHolder.b(), listener);
        }
        return listener;
    }

    /**
     * Sends a removal with a null callback for every entry, then clears. The maps are cleared one
     * after another under separate locks, not atomically together. Null entries are skipped.
     */
    public final void a() {
        synchronized (this.e) {
            for (q listener : this.e.values()) {
                if (listener != null) {
                    this.a.a().a(w.a(listener, null));
                }
            }
            this.e.clear();
        }
        synchronized (this.g) {
            for (m callbackHolder : this.g.values()) {
                if (callbackHolder != null) {
                    this.a.a().a(w.a(callbackHolder, null));
                }
            }
            this.g.clear();
        }
        synchronized (this.f) {
            for (p listener2 : this.f.values()) {
                if (listener2 != null) {
                    this.a.a().a(new ah(2, null, listener2.asBinder(), null));
                }
            }
            this.f.clear();
        }
    }

    public final void a(com.google.android.gms.common.api.internal.g.a<com.google.android.gms.location.d> listenerKey, g callback) {
        this.a.b();
        com.google.android.gms.common.internal.q.a(listenerKey, "Invalid null listener key");
        synchronized (this.e) {
            // Removing first means nothing is sent when the key was never registered, and a second
            // call for the same key sends nothing.
            q listener = this.e.remove(listenerKey);
            if (listener != null) {
                listener.a();
                this.a.a().a(w.a(listener, callback));
            }
        }
    }

    public final void a(LocationRequest locationRequest, com.google.android.gms.common.api.internal.g<com.google.android.gms.location.d> listenerKey, g maybeNullHolder) {
        this.a.b();
        com.google.android.gms.location.u listener = a(listenerKey);
        // With no holder, null is passed in place of the callback binder.
        this.a.a().a(new w(1, u.a(locationRequest), listener.asBinder(), null, null, maybeNullHolder != null ? maybeNullHolder.asBinder() : null));
    }

    public final void a(boolean enabled) {
        this.a.b();
        this.a.a().a(enabled);
        // Recorded only after the call returns. If the call throws, d keeps its previous value.
        this.d = enabled;
    }

    /**
     * Sends false only when true was last recorded. d is then false, so further calls send
     * nothing.
     */
    public final void b() {
        if (this.d) {
            a(false);
        }
    }
}
