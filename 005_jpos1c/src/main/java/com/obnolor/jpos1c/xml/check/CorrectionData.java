package com.obnolor.jpos1c.xml.check;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Данные коррекции. The driver names the date field with a Cyrillic "е" (Datе); it is read from
 * the attribute Date.
 */
@Root
public class CorrectionData {
    @Attribute(required = false)
    public int Type;

    @Attribute(required = false)
    public String Number;

    @Attribute(name = "Date", required = false)
    public String Datе;
}
