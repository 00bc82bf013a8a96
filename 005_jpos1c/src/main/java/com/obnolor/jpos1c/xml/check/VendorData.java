/*
 * Optional vendor phone, name and INN attributes; each stays null when absent from XML.
 */
package com.obnolor.jpos1c.xml.check;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class VendorData {
    @Attribute(required = false)
    public String VendorPhone;

    @Attribute(required = false)
    public String VendorName;

    @Attribute(required = false)
    public String VendorINN;
}
