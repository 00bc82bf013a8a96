// Stand-in for the vendor's fiscal printer library (not served by any registry): a printer time.
package com.obnolor.fiscalprinter.command;

public class PrinterTime {
    private final int hour, min, sec;
    public PrinterTime(int hour, int min, int sec) { this.hour = hour; this.min = min; this.sec = sec; }
    public int getHour() { return hour; }
    public int getMin() { return min; }
    public int getSec() { return sec; }
    @Override public String toString() { return String.format("%02d:%02d:%02d", hour, min, sec); }
}
