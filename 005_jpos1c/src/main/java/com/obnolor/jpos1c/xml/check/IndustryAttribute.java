package com.obnolor.jpos1c.xml.check;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Отраслевой реквизит (tags 1260/1261). Every attribute is optional and stays null.
 */
@Root
public class IndustryAttribute {
    @Attribute(required = false)
    public String IdentifierFOIV;

    @Attribute(required = false)
    public String DocumentDate;

    @Attribute(required = false)
    public String DocumentNumber;

    @Attribute(required = false)
    public String AttributeValue;
}
