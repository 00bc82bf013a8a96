// Stand-in for the vendor's barcode class (not served by any registry): the barcode the printer is asked to print.
package com.obnolor.barcode;

public class PrinterBarcode {
    private String text = "";
    private int type, printType, height, barWidth, textFont, textPosition;
    public void setText(String v) { text = v; }
    public String getText() { return text; }
    public void setType(int v) { type = v; }
    public int getType() { return type; }
    public void setPrintType(int v) { printType = v; }
    public void setHeight(int v) { height = v; }
    public void setBarWidth(int v) { barWidth = v; }
    public void setTextFont(int v) { textFont = v; }
    public void setTextPosition(int v) { textPosition = v; }
    @Override public String toString() { return "[barcode type " + type + " h" + height + " w" + barWidth + "] " + text; }
}
