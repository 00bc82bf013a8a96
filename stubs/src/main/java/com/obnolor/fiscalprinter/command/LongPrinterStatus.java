// Stand-in for the vendor's fiscal printer library (not served by any registry): printer status: mode (low nibble 2 shift open, 3 open over 24 h, 4 closed, 8 receipt open; high nibble the receipt type), submode, firmware, shift number.
package com.obnolor.fiscalprinter.command;

public class LongPrinterStatus {
    public static class PrinterMode {
        private final int value;
        PrinterMode(int value) { this.value = value; }
        public int getLoMode() { return value & 0x0F; }
        public int getHiMode() { return value >> 4; }
        public boolean isDayOpened() { return getLoMode() == 2 || getLoMode() == 3 || getLoMode() == 8; }
        public boolean isDayClosed() { return getLoMode() == 4; }
        public boolean isDayEndRequired() { return getLoMode() == 3; }
        public boolean isReceiptOpened() { return getLoMode() == 8; }
    }
    private final PrinterMode mode;
    private final int submode, firmwareBuild, shiftNumber;
    private final String firmwareVersion;
    private final PrinterDate firmwareDate;
    public LongPrinterStatus(int mode, int submode, String firmwareVersion, int firmwareBuild, PrinterDate firmwareDate, int shiftNumber) {
        this.mode = new PrinterMode(mode); this.submode = submode; this.firmwareVersion = firmwareVersion;
        this.firmwareBuild = firmwareBuild; this.firmwareDate = firmwareDate; this.shiftNumber = shiftNumber;
    }
    public PrinterMode getPrinterMode() { return mode; }
    public int getSubmode() { return submode; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public int getFirmwareBuild() { return firmwareBuild; }
    public PrinterDate getFirmwareDate() { return firmwareDate; }
    public int getCurrentShiftNumber() { return shiftNumber; }
}
