package com.obnolor.jpos1c.xml.settings;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Name is the key the host sends back through setParameterName; TypeValue is "Boolean" or "String".
 */
@Root(name = "Parameter")
public class Parameter {
    @Attribute
    public String Name;

    @Attribute
    public String Caption;

    @Attribute
    public String TypeValue;

    @Attribute(required = false)
    public String DefaultValue;
}
