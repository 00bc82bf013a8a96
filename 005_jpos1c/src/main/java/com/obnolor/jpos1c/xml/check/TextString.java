/*
 * A printable text line; FontNumber falls back to 1 when absent.
 */
package com.obnolor.jpos1c.xml.check;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class TextString {
    @Attribute
    public String Text;

    @Attribute(required = false)
    public int FontNumber = 1;
}
