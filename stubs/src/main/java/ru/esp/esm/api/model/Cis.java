/*
 * Stand-in for the ESM marking service API model (an outside app's Parcelable, no registry serves
 * it): one marking code as the client sends it.
 */
package ru.esp.esm.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Cis implements Parcelable {
    private final String cis;

    public Cis(String cis) { this.cis = cis; }

    public String getCis() { return cis; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) { dest.writeString(cis); }

    public static final Creator<Cis> CREATOR = new Creator<Cis>() {
        @Override public Cis createFromParcel(Parcel in) { return new Cis(in.readString()); }
        @Override public Cis[] newArray(int size) { return new Cis[size]; }
    };
}
