/*
 * Reads a marking-code check request from the host; every attribute is optional, so the request
 * still reads when any of them is missing.
 */
package com.obnolor.jpos1c.xml.km;

import android.util.Base64;

import com.obnolor.jpos1c.xml.FractionalQuantity;

import java.math.BigDecimal;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Запрос проверки кода маркировки. MarkingCode is Base64; Quantity, MeasureOfQuantity and
 * FractionalQuantity stay null when absent.
 */
@Root(name = "RequestKM")
public class RequestKM {
    @Attribute(required = false)
    public String GUID;

    @Attribute(required = false)
    public String MarkingCode;

    /**
     * Primitive, so a missing PlannedStatus reads as 0 rather than null.
     */
    @Attribute(required = false)
    public int PlannedStatus;

    @Attribute(required = false)
    public BigDecimal Quantity;

    @Attribute(required = false)
    public Integer MeasureOfQuantity;

    @Element(required = false)
    public FractionalQuantity FractionalQuantity;

    public byte[] getMarkingCode() {
        // Returns the raw code bytes carried by the Base64 text; the test builds that text from
        // the code's ASCII bytes.
        return Base64.decode(MarkingCode, Base64.DEFAULT);
    }
}
