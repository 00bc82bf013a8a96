/*
 * Who asks the marking service: the component's name, version, id, token and last key (may be null).
 */
package ru.obvonex.os.tspiot.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable, and any field may be null, since writeString and readString carry null through.
 */
public class ClientInfo implements Parcelable
{
    private final String name, version, id, token, lastKey;

    public ClientInfo(String name, String version, String id, String token, String lastKey)
    {
        this.name = name;
        this.version = version;
        this.id = id;
        this.token = token;
        this.lastKey = lastKey;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getId() { return id; }
    public String getToken() { return token; }
    public String getLastKey() { return lastKey; }

    /**
     * No file descriptors are written, so no content flags are set.
     */
    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        // The write order, name, version, id, token and lastKey, must match the read order in
        // createFromParcel. Adding or moving a field means changing both.
        dest.writeString(name);
        dest.writeString(version);
        dest.writeString(id);
        dest.writeString(token);
        dest.writeString(lastKey);
    }

    public static final Creator<ClientInfo> CREATOR = new Creator<ClientInfo>()
    {
        @Override public ClientInfo createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so these five reads follow the order of
            // writeToParcel.
            return new ClientInfo(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }
        // Array factory required by Parcelable.Creator.
        @Override public ClientInfo[] newArray(int size) { return new ClientInfo[size]; }
    };
}
