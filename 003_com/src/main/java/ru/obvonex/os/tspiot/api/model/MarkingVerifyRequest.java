/*
 * A request to the marking service: the marking codes to check and the asking client.
 */
package ru.obvonex.os.tspiot.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable request carrying the codes to check and the asking client across a binder call. Both
 * references are stored as given and are not copied.
 */
public class MarkingVerifyRequest implements Parcelable
{
    private final List<String> codes;
    private final ClientInfo clientInfo;

    public MarkingVerifyRequest(List<String> codes, ClientInfo clientInfo)
    {
        this.codes = codes;
        this.clientInfo = clientInfo;
    }

    public List<String> getCodes() { return codes; }
    public ClientInfo getClientInfo() { return clientInfo; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeStringList(codes);
        // writeTypedObject writes a presence marker before the object, so a null clientInfo comes
        // back as null from readTypedObject on the other side.
        dest.writeTypedObject(clientInfo, flags);
    }

    public static final Creator<MarkingVerifyRequest> CREATOR = new Creator<MarkingVerifyRequest>()
    {
        @Override public MarkingVerifyRequest createFromParcel(Parcel in)
        {
            // readStringList fills a list the caller supplies, so an empty one is created first.
            // The read order must match writeToParcel: codes first, then clientInfo.
            List<String> codes = new ArrayList<>();
            in.readStringList(codes);
            return new MarkingVerifyRequest(codes, in.readTypedObject(ClientInfo.CREATOR));
        }
        @Override public MarkingVerifyRequest[] newArray(int size) { return new MarkingVerifyRequest[size]; }
    };
}
