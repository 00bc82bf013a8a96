// Stand-in for the vendor's fiscal printer library (not served by any registry): a failure of the link to the device.
package com.obnolor.fiscalprinter;

public class DeviceException extends Exception {
    public DeviceException(String message) { super(message); }
}
