/*
 * Stand-in for the ESM marking service API model (an outside app's Parcelable, no registry serves
 * it): a check request: the codes and the client.
 */
package ru.esp.esm.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CodesCheckRequest implements Parcelable {
    private final CisList cisList;
    private final ClientInfo clientInfo;

    public CodesCheckRequest(CisList cisList, ClientInfo clientInfo) { this.cisList = cisList; this.clientInfo = clientInfo; }

    public CisList getCisList() { return cisList; }
    public ClientInfo getClientInfo() { return clientInfo; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) { dest.writeParcelable(cisList, flags); dest.writeParcelable(clientInfo, flags); }

    public static final Creator<CodesCheckRequest> CREATOR = new Creator<CodesCheckRequest>() {
        @Override public CodesCheckRequest createFromParcel(Parcel in) {
            ClassLoader cl = CodesCheckRequest.class.getClassLoader();
            return new CodesCheckRequest(in.readParcelable(cl), in.readParcelable(cl));
        }
        @Override public CodesCheckRequest[] newArray(int size) { return new CodesCheckRequest[size]; }
    };
}
