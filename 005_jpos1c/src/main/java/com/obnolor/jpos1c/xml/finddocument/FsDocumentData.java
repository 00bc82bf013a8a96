package com.obnolor.jpos1c.xml.finddocument;

import com.obnolor.jpos1c.xml.Xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Документ ФН, найденный по номеру: тип, номер, фискальный признак, дата и время.
 */
@Root(name = "FsDocumentData")
public class FsDocumentData {
    @Attribute
    public int DocumentType;

    @Attribute
    public long DocumentNumber;

    @Attribute
    public long Signature;

    @Attribute(required = false)
    public String DateTime;

    public String toXml() throws Exception {
        return Xml.serialize(this);
    }
}
