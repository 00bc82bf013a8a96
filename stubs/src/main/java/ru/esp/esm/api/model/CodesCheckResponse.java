/*
 * Stand-in for the ESM marking service API model (an outside app's Parcelable, no registry serves
 * it): the answer to a check request, one MarkingCodeInfo per code.
 */
package ru.esp.esm.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

public class CodesCheckResponse implements Parcelable {
    private final List<MarkingCodeInfo> codes;
    private final String reqId, inst, version;
    private final Long reqTimestamp;

    public CodesCheckResponse(List<MarkingCodeInfo> codes, String reqId, Long reqTimestamp, String inst, String version) {
        this.codes = codes; this.reqId = reqId; this.reqTimestamp = reqTimestamp; this.inst = inst; this.version = version;
    }

    public List<MarkingCodeInfo> getCodes() { return codes; }
    public String getReqId() { return reqId; }
    public Long getReqTimestamp() { return reqTimestamp; }
    public String getInst() { return inst; }
    public String getVersion() { return version; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(codes); dest.writeString(reqId); dest.writeValue(reqTimestamp); dest.writeString(inst); dest.writeString(version);
    }

    public static final Creator<CodesCheckResponse> CREATOR = new Creator<CodesCheckResponse>() {
        @Override public CodesCheckResponse createFromParcel(Parcel in) {
            return new CodesCheckResponse(in.createTypedArrayList(MarkingCodeInfo.CREATOR), in.readString(),
                    (Long) in.readValue(null), in.readString(), in.readString());
        }
        @Override public CodesCheckResponse[] newArray(int size) { return new CodesCheckResponse[size]; }
    };
}
