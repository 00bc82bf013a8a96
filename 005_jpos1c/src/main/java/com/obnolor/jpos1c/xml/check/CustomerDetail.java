package com.obnolor.jpos1c.xml.check;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Сведения о покупателе (tag 1256 from FFD 1.2). Every attribute is optional and stays null.
 */
@Root
public class CustomerDetail {
    @Attribute(required = false)
    public String Info;

    @Attribute(required = false)
    public String INN;

    @Attribute(required = false)
    public String DateOfBirth;

    @Attribute(required = false)
    public String Citizenship;

    @Attribute(required = false)
    public String DocumentTypeCode;

    @Attribute(required = false)
    public String DocumentData;

    @Attribute(required = false)
    public String Address;
}
