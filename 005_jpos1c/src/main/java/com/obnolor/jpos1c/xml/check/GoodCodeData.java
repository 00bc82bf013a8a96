package com.obnolor.jpos1c.xml.check;

import android.util.Base64;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Данные маркировки
 */
@Root
public class GoodCodeData {

    @Attribute(required = true)
    public String MarkingCode;

    public byte[] getMarkingCode()
    {
        // Returns raw bytes. Invalid Base64 throws IllegalArgumentException, not
        // ObnolorJposXMLException.
        return Base64.decode(MarkingCode, Base64.DEFAULT);
    }
}
