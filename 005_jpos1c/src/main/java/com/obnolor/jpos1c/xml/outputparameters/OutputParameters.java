/*
 * Holds the result of shift and status operations in a Parameters element under the root. Each
 * operation fills only the fields it knows, and toXml leaves the rest out of the output. All the
 * scalar fields are wrapper types, so an unset value stays null and is omitted rather than written
 * as 0 or false.
 */
package com.obnolor.jpos1c.xml.outputparameters;

import com.obnolor.jpos1c.xml.Xml;

import java.math.BigDecimal;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Выходные параметры операций со сменой и статуса ККТ: OutputParameters / Parameters. Values the
 * operation did not set stay null and are not written.
 */
@Root(name = "OutputParameters")
public class OutputParameters {
    @Element
    public Parameters Parameters = new Parameters();

    @Root
    public static class Parameters {
        /**
         * In the test, after registration and the first shift open, ShiftNumber is 1, and
         * getCurrentStatus reports CheckNumber 2, counting both documents.
         */
        @Attribute(required = false) public Long ShiftNumber;
        @Attribute(required = false) public Long CheckNumber;
        @Attribute(required = false) public Long ShiftClosingCheckNumber;
        /**
         * Kept as text, so the date format is whatever the filling operation writes.
         */
        @Attribute(required = false) public String DateTime;
        /** 1 закрыта, 2 открыта, 3 истекла. */
        @Attribute(required = false) public Integer ShiftState;
        @Attribute(required = false) public BigDecimal CashBalance;
        /**
         * After registration and one shift open, the test expects 2 backlog documents, the first
         * numbered 1.
         */
        @Attribute(required = false) public Long BacklogDocumentsCounter;
        @Attribute(required = false) public Long BacklogDocumentFirstNumber;
        @Attribute(required = false) public String BacklogDocumentFirstDateTime;
        /**
         * Boolean wrappers: null leaves the flag out of the output, which differs from writing
         * "false".
         */
        @Attribute(required = false) public Boolean FNError;
        @Attribute(required = false) public Boolean FNOverflow;
        @Attribute(required = false) public Boolean FNFail;
        @Attribute(required = false) public Integer KKTMode;
        @Attribute(required = false) public Integer KKTModeStatus;
        @Attribute(required = false) public Integer KKTSubmode;
        @Attribute(required = false) public String KKTFirmwareBuild;
        @Attribute(required = false) public String KKTFirmwareDate;
        @Attribute(required = false) public String KKTFirmwareVersion;
        /**
         * Each counter element is written, empty, once it holds an OperationCounters object, and
         * left out while it is null.
         */
        @Element(required = false) public OperationCounters CountersOperationType1;
        @Element(required = false) public OperationCounters CountersOperationType2;
        @Element(required = false) public OperationCounters CountersOperationType3;
        @Element(required = false) public OperationCounters CountersOperationType4;
    }

    public String toXml() throws Exception {
        return Xml.serialize(this);
    }
}
