/*
 * Holds three optional attributes; OperationID is an Integer, so an absent ID stays null rather
 * than reading as 0.
 */
package com.obnolor.jpos1c.xml.check;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Операционный реквизит чека (tag 1270). DateTime is yyyy-MM-ddTHH:mm:ss.
 */
@Root
public class OperationalAttribute {
    @Attribute(required = false)
    public String DateTime;

    @Attribute(required = false)
    public Integer OperationID;

    @Attribute(required = false)
    public String OperationData;
}
