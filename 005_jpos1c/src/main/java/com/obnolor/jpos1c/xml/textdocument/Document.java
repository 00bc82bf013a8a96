/*
 * Reads a text document for printing. TextString and Barcode elements under Positions go into one
 * list in the order they appear, and each entry's class decides which element name it is written
 * under.
 */
package com.obnolor.jpos1c.xml.textdocument;

import com.obnolor.jpos1c.xml.check.Barcode;
import com.obnolor.jpos1c.xml.check.TextString;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * Текстовый документ: Document / Positions with TextString and Barcode entries in document order.
 */
@Root(name = "Document")
public class Document {
    @Element
    public Positions Positions = new Positions();

    @Root
    public static class Positions {
        /**
         * The union lets both element kinds share one list; an element with any other name under
         * Positions is not mapped by this union.
         */
        @ElementListUnion({
                @ElementList(entry = "TextString", inline = true, type = TextString.class, required = false),
                @ElementList(entry = "Barcode", inline = true, type = Barcode.class, required = false)
        })
        public List<Object> Positions = new ArrayList<>();
    }
}
