/*
 * The marking service's answer: one MarkingCodeInfo per checked code, the request id and time,
 * the answering instance and the service's version.
 */
package ru.obvonex.os.tspiot.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MarkingVerifyResponse implements Parcelable
{
    private final List<MarkingCodeInfo> codes;
    private final String reqId;
    /**
     * reqTimestamp is a boxed Long that may be null. That is why it is written with writeValue,
     * which keeps null, and not with writeLong.
     */
    private final Long reqTimestamp;
    private final String inst;
    private final String version;

    public MarkingVerifyResponse(List<MarkingCodeInfo> codes, String reqId, Long reqTimestamp, String inst, String version)
    {
        this.codes = codes;
        this.reqId = reqId;
        this.reqTimestamp = reqTimestamp;
        this.inst = inst;
        this.version = version;
    }

    public List<MarkingCodeInfo> getCodes() { return codes; }
    public String getReqId() { return reqId; }
    public Long getReqTimestamp() { return reqTimestamp; }
    public String getInst() { return inst; }
    public String getVersion() { return version; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        // writeTypedList writes each MarkingCodeInfo through its own writeToParcel, and a null
        // list as a negative length. On the reading side, createTypedArrayList turns that back
        // into null, or into a new list built with MarkingCodeInfo.CREATOR.
        dest.writeTypedList(codes);
        dest.writeString(reqId);
        dest.writeValue(reqTimestamp);
        dest.writeString(inst);
        dest.writeString(version);
    }

    public static final Creator<MarkingVerifyResponse> CREATOR = new Creator<MarkingVerifyResponse>()
    {
        @Override public MarkingVerifyResponse createFromParcel(Parcel in)
        {
            // Java evaluates constructor arguments left to right, so these reads happen in the
            // same order as the writes in writeToParcel. Swapping two arguments would read each
            // field from the wrong slot. readValue(null) falls back to the default loader, which
            // is enough for a Long.
            return new MarkingVerifyResponse(in.createTypedArrayList(MarkingCodeInfo.CREATOR), in.readString(),
                    (Long) in.readValue(null), in.readString(), in.readString());
        }
        @Override public MarkingVerifyResponse[] newArray(int size) { return new MarkingVerifyResponse[size]; }
    };
}
