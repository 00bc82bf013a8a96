/*
 * Reads the cashier block sent with shift, cash and report operations. The nested Parameters
 * element must carry CashierName or reading fails; the address fields stay null when omitted.
 */
package com.obnolor.jpos1c.xml.inputparameters;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Входные параметры операции (смена, внесение/выплата, отчеты): InputParameters / Parameters.
 */
@Root(name = "InputParameters")
public class InputParameters {
    /**
     * Pre-built, so the field is not null before a read.
     */
    @Element
    public Parameters Parameters = new Parameters();

    @Root
    public static class Parameters {
        @Attribute
        public String CashierName;

        @Attribute(required = false)
        public String CashierINN;

        @Attribute(required = false)
        public String SaleAddress;

        @Attribute(required = false)
        public String SaleLocation;
    }
}
