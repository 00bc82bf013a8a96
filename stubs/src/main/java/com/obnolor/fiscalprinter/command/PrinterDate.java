// Stand-in for the vendor's fiscal printer library (not served by any registry): a printer date; the printer takes a two-digit year, getYear() gives the full one.
package com.obnolor.fiscalprinter.command;

public class PrinterDate {
    private final int day, month, year;
    public PrinterDate(int day, int month, int year) { this.day = day; this.month = month; this.year = year; }
    public int getDay() { return day; }
    public int getMonth() { return month; }
    public int getYear() { return year < 100 ? 2000 + year : year; }
    @Override public String toString() { return String.format("%02d.%02d.%04d", day, month, getYear()); }
}
