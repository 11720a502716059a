package com.google.android.gms.common.internal;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.List;

public final class ClientSettings$ParcelableClientSettings implements SafeParcelable {
    public static final a CREATOR;
    private final String b;
    private final int d;
    private final List<String> c;
    private final String e;
    private final int a_3;

    static {
        CREATOR = new a();
    }

    ClientSettings$ParcelableClientSettings(int versionCode, String accountName, List<String> scopes, int flags, String token) {
        this.c = new ArrayList<>();
        this.a_3 = versionCode;
        this.b = accountName;
        this.c.addAll(scopes);
        this.d = flags;
        this.e = token;
    }

    public String a() {
        return this.b;
    }

    public int b() {
        return this.d;
    }

    public String c() {
        return this.e;
    }

    public List<String> d() {
        return new ArrayList<>(this.c);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int e() {
        return this.a_3;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        a.a(this, out, flags);
    }
}
