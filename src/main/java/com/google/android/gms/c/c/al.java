package com.google.android.gms.c.c;

final class al extends com.google.android.gms.c.c.b {
    private final com.google.android.gms.location.d b;

    al(aj fusedLocationApiImpl, com.google.android.gms.common.api.f googleApiClient, com.google.android.gms.location.d locationListener) {
        super(googleApiClient);
        this.b = locationListener;
    }

    /**
     * The client is cast to s, so any other client type throws ClassCastException here.
     */
    @Override
    protected final void b(com.google.android.gms.common.api.a.b client) {
        ((s) client).a(com.google.android.gms.common.api.internal.h.a(this.b, com.google.android.gms.location.d.class.getSimpleName()), new c(this));
    }
}
