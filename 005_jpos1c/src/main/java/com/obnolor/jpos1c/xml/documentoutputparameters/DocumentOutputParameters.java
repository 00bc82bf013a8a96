/*
 * Builds the answer for a fiscal document as a Parameters element nested under the root and writes
 * it through Xml.serialize.
 */
package com.obnolor.jpos1c.xml.documentoutputparameters;

import com.obnolor.jpos1c.xml.Xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Результат фискального документа: DocumentOutputParameters / Parameters.
 */
@Root(name = "DocumentOutputParameters")
public class DocumentOutputParameters {
    /**
     * Created up front, so a caller can fill the fields and call toXml without building the nested
     * object first.
     */
    @Element
    public Parameters Parameters = new Parameters();

    @Root
    public static class Parameters {
        /**
         * The three counters are primitive and required, so they are always written, as 0 when
         * never set; the String attributes are left out while null.
         */
        @Attribute
        public long ShiftNumber;

        @Attribute
        public long CheckNumber;

        @Attribute
        public long ShiftClosingCheckNumber;

        @Attribute(required = false)
        public String AddressSiteInspections;

        @Attribute(required = false)
        public String FiscalSign;

        @Attribute(required = false)
        public String DateTime;
    }

    public String toXml() throws Exception {
        return Xml.serialize(this);
    }
}
