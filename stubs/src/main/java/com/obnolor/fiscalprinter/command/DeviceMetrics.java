// Stand-in for the vendor's fiscal printer library (not served by any registry): device name and model family.
package com.obnolor.fiscalprinter.command;

public class DeviceMetrics {
    private final String deviceName;
    private final int model; // 0 other, 1 desktop, 2 nano, 3 mobile, 4 cash core
    public DeviceMetrics(String deviceName, int model) { this.deviceName = deviceName; this.model = model; }
    public String getDeviceName() { return deviceName; }
    public boolean isDesktop() { return model == 1; }
    public boolean isObnolorNano() { return model == 2; }
    public boolean isObnolorMobile() { return model == 3; }
    public boolean isCashCore() { return model == 4; }
}
