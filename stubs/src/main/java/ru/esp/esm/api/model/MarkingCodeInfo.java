/*
 * Stand-in for the ESM marking service API model (an outside app's Parcelable, no registry serves
 * it): the service's answer for one code. Unknown attributes are null.
 */
package ru.esp.esm.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

public class MarkingCodeInfo implements Parcelable {
    private final String cis, printView, gtin, packageType, producerInn, expireDate;
    private final List<Integer> groupIds;
    private final Boolean valid, verified, found, realizable, utilised, blocked, tracking, sold, grayZone, owner;
    private final Integer errorCode, smp, mrp, packageQuantity;

    public MarkingCodeInfo(String cis, String printView, String gtin, List<Integer> groupIds, Boolean valid,
            Boolean verified, Boolean found, Boolean realizable, Boolean utilised, Boolean blocked, Integer errorCode,
            Boolean tracking, Boolean sold, String packageType, String producerInn, Boolean grayZone,
            String expireDate, Integer smp, Integer mrp, Boolean owner, Integer packageQuantity) {
        this.cis = cis; this.printView = printView; this.gtin = gtin; this.groupIds = groupIds; this.valid = valid;
        this.verified = verified; this.found = found; this.realizable = realizable; this.utilised = utilised;
        this.blocked = blocked; this.errorCode = errorCode; this.tracking = tracking; this.sold = sold;
        this.packageType = packageType; this.producerInn = producerInn; this.grayZone = grayZone;
        this.expireDate = expireDate; this.smp = smp; this.mrp = mrp; this.owner = owner; this.packageQuantity = packageQuantity;
    }

    public String getCis() { return cis; }
    public String getPrintView() { return printView; }
    public String getGtin() { return gtin; }
    public List<Integer> getGroupIds() { return groupIds; }
    public Boolean getValid() { return valid; }
    public Boolean getVerified() { return verified; }
    public Boolean getFound() { return found; }
    public Boolean getRealizable() { return realizable; }
    public Boolean getUtilised() { return utilised; }
    public Boolean getBlocked() { return blocked; }
    public Integer getErrorCode() { return errorCode; }
    public Boolean getTracking() { return tracking; }
    public Boolean getSold() { return sold; }
    public String getPackageType() { return packageType; }
    public String getProducerInn() { return producerInn; }
    public Boolean getGrayZone() { return grayZone; }
    public String getExpireDate() { return expireDate; }
    public Integer getSmp() { return smp; }
    public Integer getMrp() { return mrp; }
    public Boolean getOwner() { return owner; }
    public Integer getPackageQuantity() { return packageQuantity; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) {
        for (Object o : new Object[] {cis, printView, gtin, groupIds, valid, verified, found, realizable, utilised, blocked,
                errorCode, tracking, sold, packageType, producerInn, grayZone, expireDate, smp, mrp, owner, packageQuantity})
            dest.writeValue(o);
    }

    @SuppressWarnings("unchecked")
    public static final Creator<MarkingCodeInfo> CREATOR = new Creator<MarkingCodeInfo>() {
        @Override public MarkingCodeInfo createFromParcel(Parcel in) {
            Object[] v = new Object[21];
            for (int i = 0; i < v.length; i++) v[i] = in.readValue(MarkingCodeInfo.class.getClassLoader());
            return new MarkingCodeInfo((String) v[0], (String) v[1], (String) v[2], (List<Integer>) v[3], (Boolean) v[4],
                    (Boolean) v[5], (Boolean) v[6], (Boolean) v[7], (Boolean) v[8], (Boolean) v[9], (Integer) v[10],
                    (Boolean) v[11], (Boolean) v[12], (String) v[13], (String) v[14], (Boolean) v[15], (String) v[16],
                    (Integer) v[17], (Integer) v[18], (Boolean) v[19], (Integer) v[20]);
        }
        @Override public MarkingCodeInfo[] newArray(int size) { return new MarkingCodeInfo[size]; }
    };
}
