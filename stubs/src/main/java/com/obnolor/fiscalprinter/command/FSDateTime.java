// Stand-in for the vendor's fiscal printer library (not served by any registry): an FS date and time to the minute, made from Unix seconds (UTC).
package com.obnolor.fiscalprinter.command;

import java.util.Calendar;
import java.util.TimeZone;

public class FSDateTime {
    private final int year, month, day, hours, minutes;
    public FSDateTime(long unixSeconds) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(unixSeconds * 1000);
        year = c.get(Calendar.YEAR); month = c.get(Calendar.MONTH) + 1; day = c.get(Calendar.DAY_OF_MONTH);
        hours = c.get(Calendar.HOUR_OF_DAY); minutes = c.get(Calendar.MINUTE);
    }
    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }
    public int getHours() { return hours; }
    public int getMinutes() { return minutes; }
}
