package com.google.android.gms.c.c;

import android.os.IBinder;
import android.os.Parcel;

/**
 * Each overload writes its one argument into a fresh parcel and sends it under its own fixed code.
 * The codes must stay paired with their overloads.
 */
public final class k extends a implements j {
    k(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }

    @Override
    public final void a(boolean enabled) {
        Parcel parcel = a();
        ab.a(parcel, enabled);
        a(12, parcel);
    }

    @Override
    public final void a(w updateData) {
        Parcel parcel = a();
        ab.a(parcel, updateData);
        a(59, parcel);
    }

    @Override
    public final void a(ah updateData) {
        Parcel parcel = a();
        ab.a(parcel, updateData);
        a(75, parcel);
    }
}
