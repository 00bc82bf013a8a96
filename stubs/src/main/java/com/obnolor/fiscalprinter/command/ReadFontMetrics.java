// Stand-in for the vendor's fiscal printer library (not served by any registry): command reading the metrics of a font.
package com.obnolor.fiscalprinter.command;

public class ReadFontMetrics extends PrinterCommand {
    private int font, paperWidth, charWidth;
    public void setFont(int v) { font = v; }
    public int getFont() { return font; }
    public void setMetrics(int paperWidth, int charWidth) { this.paperWidth = paperWidth; this.charWidth = charWidth; }
    public int getPaperWidth() { return paperWidth; }
    public int getCharWidth() { return charWidth; }
}
