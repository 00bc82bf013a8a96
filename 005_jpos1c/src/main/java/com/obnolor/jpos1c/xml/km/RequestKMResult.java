package com.obnolor.jpos1c.xml.km;

import com.obnolor.jpos1c.xml.Xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Результат локальной проверки КМ: проверен ли код и результат проверки.
 */
@Root(name = "RequestKMResult")
public class RequestKMResult {
    @Attribute
    public boolean Checking;

    @Attribute
    public boolean CheckingResult;

    public String toXml() throws Exception {
        return Xml.serialize(this);
    }
}
