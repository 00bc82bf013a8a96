package com.obnolor.jpos1c.xml;

import java.io.StringWriter;

import org.simpleframework.xml.core.Persister;

/**
 * Writes the driver's answers for the 1C host: the object's XML with a leading declaration, as
 * CheckPackage.toXml does.
 */
public class Xml {
    public static String serialize(Object value) throws Exception {
        StringWriter writer = new StringWriter();
        new Persister().write(value, writer);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + writer.toString();
    }
}
