/*
 * What the marking service knows of one code. Every field may be null (not reported).
 * smp/mrp are prices in kopecks, expireDate is the date text the service gives.
 */
package ru.obvonex.os.tspiot.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Parcelable holder for one code's check result. Only cis is fixed at construction. Every other
 * field starts null and stays null until its setter runs, so a reader cannot tell "false" or "0"
 * apart from "not reported" unless it checks for null first.
 */
public class MarkingCodeInfo implements Parcelable
{
    /**
     * cis has no setter, so the value given to the public constructor (or read back from a parcel)
     * never changes afterwards.
     */
    private String cis, printView, gtin, packageType, producerInn, expireDate;
    private List<Integer> groupId;
    /**
     * Boxed Boolean gives three states: true, false, and null for not reported. Unboxing one of
     * these directly (for example in an if) throws NullPointerException when the service left it
     * out.
     */
    private Boolean valid, verified, found, realizable, utilised, blocked, tracking, sold, grayZone, owner;
    private Integer errorCode;
    private Long smp, mrp, packageQuantity;

    /**
     * Only cis is set here; all other fields remain null.
     */
    public MarkingCodeInfo(String cis) { this.cis = cis; }

    public String getCis() { return cis; }
    public String getPrintView() { return printView; }
    public void setPrintView(String v) { printView = v; }
    public String getGtin() { return gtin; }
    public void setGtin(String v) { gtin = v; }
    public String getPackageType() { return packageType; }
    public void setPackageType(String v) { packageType = v; }
    public String getProducerInn() { return producerInn; }
    public void setProducerInn(String v) { producerInn = v; }
    public String getExpireDate() { return expireDate; }
    public void setExpireDate(String v) { expireDate = v; }
    public List<Integer> getGroupId() { return groupId; }
    /**
     * The list is stored by reference, and getGroupId returns that same list, so later changes
     * made by the caller show up in this object.
     */
    public void setGroupId(List<Integer> v) { groupId = v; }
    public Boolean getValid() { return valid; }
    public void setValid(Boolean v) { valid = v; }
    public Boolean getVerified() { return verified; }
    public void setVerified(Boolean v) { verified = v; }
    public Boolean getFound() { return found; }
    public void setFound(Boolean v) { found = v; }
    public Boolean getRealizable() { return realizable; }
    public void setRealizable(Boolean v) { realizable = v; }
    public Boolean getUtilised() { return utilised; }
    public void setUtilised(Boolean v) { utilised = v; }
    public Boolean getBlocked() { return blocked; }
    public void setBlocked(Boolean v) { blocked = v; }
    public Boolean getTracking() { return tracking; }
    public void setTracking(Boolean v) { tracking = v; }
    public Boolean getSold() { return sold; }
    public void setSold(Boolean v) { sold = v; }
    public Boolean getGrayZone() { return grayZone; }
    public void setGrayZone(Boolean v) { grayZone = v; }
    public Boolean getOwner() { return owner; }
    public void setOwner(Boolean v) { owner = v; }
    public Integer getErrorCode() { return errorCode; }
    public void setErrorCode(Integer v) { errorCode = v; }
    public Long getSmp() { return smp; }
    public void setSmp(Long v) { smp = v; }
    public Long getMrp() { return mrp; }
    public void setMrp(Long v) { mrp = v; }
    public Long getPackageQuantity() { return packageQuantity; }
    public void setPackageQuantity(Long v) { packageQuantity = v; }

    @Override public int describeContents() { return 0; }

    /**
     * Each of the 21 fields goes through writeValue. That writes a type tag before the value,
     * which is what lets a null Boolean, Long or list come back as null rather than as false or 0.
     */
    @Override public void writeToParcel(Parcel dest, int flags)
    {
        // This order is the wire format. The private Parcel constructor reads the fields back in
        // exactly this sequence, so any field added, removed or moved here must change there the
        // same way, or every later field will be read into the wrong slot.
        for (Object o : new Object[] {cis, printView, gtin, packageType, producerInn, expireDate, groupId, valid, verified,
                found, realizable, utilised, blocked, tracking, sold, grayZone, owner, errorCode, smp, mrp, packageQuantity})
            dest.writeValue(o);
    }

    /**
     * The unchecked cast is the one to List<Integer>. readValue rebuilds a list from whatever
     * tagged values were written, and the element type is not checked at this point.
     */
    @SuppressWarnings("unchecked")
    private MarkingCodeInfo(Parcel in)
    {
        // readValue takes a class loader for values that need one. The same loader is reused for
        // all 21 reads.
        ClassLoader cl = MarkingCodeInfo.class.getClassLoader();
        cis = (String) in.readValue(cl); printView = (String) in.readValue(cl); gtin = (String) in.readValue(cl);
        packageType = (String) in.readValue(cl); producerInn = (String) in.readValue(cl); expireDate = (String) in.readValue(cl);
        groupId = (List<Integer>) in.readValue(cl);
        valid = (Boolean) in.readValue(cl); verified = (Boolean) in.readValue(cl); found = (Boolean) in.readValue(cl);
        realizable = (Boolean) in.readValue(cl); utilised = (Boolean) in.readValue(cl); blocked = (Boolean) in.readValue(cl);
        tracking = (Boolean) in.readValue(cl); sold = (Boolean) in.readValue(cl); grayZone = (Boolean) in.readValue(cl);
        owner = (Boolean) in.readValue(cl); errorCode = (Integer) in.readValue(cl);
        smp = (Long) in.readValue(cl); mrp = (Long) in.readValue(cl); packageQuantity = (Long) in.readValue(cl);
    }

    /**
     * Parcelable requires this public static CREATOR. createFromParcel delegates to the private
     * constructor, which must mirror writeToParcel.
     */
    public static final Creator<MarkingCodeInfo> CREATOR = new Creator<MarkingCodeInfo>()
    {
        @Override public MarkingCodeInfo createFromParcel(Parcel in) { return new MarkingCodeInfo(in); }
        @Override public MarkingCodeInfo[] newArray(int size) { return new MarkingCodeInfo[size]; }
    };
}
