package com.obnolor.jpos1c.xml.km;

import com.obnolor.jpos1c.xml.Xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Результат проверки КМ сервером ОИСМ. StatusInfo is left out when the answer had no tag 2109.
 */
@Root(name = "ProcessingKMResult")
public class ProcessingKMResult {
    @Attribute(required = false)
    public String GUID;

    @Attribute
    public boolean Result;

    @Attribute
    public int ResultCode;

    @Attribute(required = false)
    public Integer StatusInfo;

    @Attribute
    public int HandleCode;

    public String toXml() throws Exception {
        return Xml.serialize(this);
    }
}
