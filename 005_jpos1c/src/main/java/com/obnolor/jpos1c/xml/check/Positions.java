/*
 * Keeps receipt lines in document order in one list of mixed types. FiscalString, TextString and
 * Barcode elements appear inline, and Simple XML picks the class by element name.
 */
package com.obnolor.jpos1c.xml.check;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root
public class Positions {

    @ElementListUnion({
            @ElementList(entry="FiscalString", inline=true, type=FiscalString.class, required = false),
            @ElementList(entry="TextString", inline=true, type=TextString.class, required = false),
            @ElementList(entry="Barcode", inline=true, type=Barcode.class, required = false)
    })
    public List<Object> FiscalStrings = new ArrayList<>();
}
