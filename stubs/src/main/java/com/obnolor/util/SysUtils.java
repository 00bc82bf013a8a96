// Stand-in for the vendor's utility library (not served by any registry): keeps the files directory.
package com.obnolor.util;

public class SysUtils {
    private static String filesPath = "";
    public static void setFilesPath(String path) { filesPath = path; }
    public static String getFilesPath() { return filesPath; }
}
