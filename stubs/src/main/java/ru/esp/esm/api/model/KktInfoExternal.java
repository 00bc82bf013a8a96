/*
 * Stand-in for the ESM marking service API model (an outside app's Parcelable, no registry serves
 * it): the service's status (its installation, version, last client and work done), read as text.
 */
package ru.esp.esm.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class KktInfoExternal implements Parcelable {
    private final String inst, version, lastClient;
    private final long requests, checkedCodes;

    public KktInfoExternal(String inst, String version, String lastClient, long requests, long checkedCodes) {
        this.inst = inst; this.version = version; this.lastClient = lastClient; this.requests = requests; this.checkedCodes = checkedCodes;
    }

    @Override public String toString() {
        return "KktInfoExternal{inst=" + inst + ", version=" + version + ", lastClient=" + lastClient
                + ", requests=" + requests + ", checkedCodes=" + checkedCodes + "}";
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(inst); dest.writeString(version); dest.writeString(lastClient); dest.writeLong(requests); dest.writeLong(checkedCodes);
    }

    public static final Creator<KktInfoExternal> CREATOR = new Creator<KktInfoExternal>() {
        @Override public KktInfoExternal createFromParcel(Parcel in) {
            return new KktInfoExternal(in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong());
        }
        @Override public KktInfoExternal[] newArray(int size) { return new KktInfoExternal[size]; }
    };
}
