/*
 * Marking data of a position, kept as Simple XML attributes: the marking code plus product codes
 * by kind, each as Base64 text. Only MarkingCode has a decoding accessor; the other codes are
 * exposed as raw strings.
 */
package com.obnolor.jpos1c.xml.check;

import android.util.Base64;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Данные маркировки
 */
@Root
public class GoodCodeData {

    @Attribute(required = false)
    public String MarkingCode;

    // Коды товара по видам (FFD 1.2), each in Base64; absent ones stay null.
    @Attribute(required = false) public String NotIdentified;
    @Attribute(required = false) public String EAN8;
    @Attribute(required = false) public String EAN13;
    @Attribute(required = false) public String ITF14;
    @Attribute(required = false) public String GS10;
    @Attribute(required = false) public String GS1M;
    @Attribute(required = false) public String KMK;
    @Attribute(required = false) public String MI;
    @Attribute(required = false) public String EGAIS20;
    @Attribute(required = false) public String EGAIS30;
    @Attribute(required = false) public String F1;
    @Attribute(required = false) public String F2;
    @Attribute(required = false) public String F3;
    @Attribute(required = false) public String F4;
    @Attribute(required = false) public String F5;
    @Attribute(required = false) public String F6;

    /**
     * Unlike Barcode.getBarcode, there is no null check, so a missing MarkingCode is handed
     * straight to Base64.decode.
     */
    public byte[] getMarkingCode()
    {
        // Returns raw bytes. Invalid Base64 throws IllegalArgumentException, not
        // ObnolorJposXMLException.
        return Base64.decode(MarkingCode, Base64.DEFAULT);
    }
}
