/*
 * Receives the registration data the host sends for fiscal storage operations. CashierName is the
 * only required attribute, so a document without it fails to read. Every other attribute is
 * optional: Strings stay null and primitives keep their defaults.
 */
package com.obnolor.jpos1c.xml.fnoperation;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Параметры регистрации, перерегистрации и закрытия ФН. TaxationSystems, AgentTypes and
 * RegistrationLabelCodes are comma-separated bit numbers ("0,2"); FFDVersion is "1.0.5", "1.1" or
 * "1.2".
 */
@Root(name = "ParametersFiscal")
public class ParametersFiscal {
    @Attribute
    public String CashierName;

    @Attribute(required = false)
    public String CashierINN;

    /**
     * Optional Strings such as the device number, INN and OFD fields stay null when absent, and
     * nothing here checks their format or length.
     */
    @Attribute(required = false)
    public String KKTNumber;

    @Attribute(required = false)
    public String INN;

    @Attribute(required = false)
    public String CompanyName;

    @Attribute(required = false)
    public String SaleAddress;

    @Attribute(required = false)
    public String SaleLocation;

    @Attribute(required = false)
    public String OFDCompany;

    @Attribute(required = false)
    public String OFDCompanyINN;

    @Attribute(required = false)
    public String FNSURL;

    @Attribute(required = false)
    public String SenderEmail;

    /**
     * Kept as the raw comma-separated text; nothing in this class parses or checks the bit
     * numbers, and an absent list is null, not empty.
     */
    @Attribute(required = false)
    public String TaxationSystems;

    @Attribute(required = false)
    public String AgentTypes;

    @Attribute(required = false)
    public String RegistrationLabelCodes;

    @Attribute(required = false)
    public String FFDVersion;

    /**
     * AutomaticNumber is kept as text rather than a number, so leading zeros survive.
     */
    @Attribute(required = false)
    public String AutomaticNumber;

    /**
     * Primitive, so an absent reason code reads as 0.
     */
    @Attribute(required = false)
    public int RegistrationReasonCode;

    /**
     * This flag and all the flags after it are primitive booleans, so an absent flag reads as
     * false and cannot be told apart from an explicit false. In the test's registration only
     * IsEncrypted and IsOnline are true.
     */
    @Attribute(required = false)
    public boolean IsEncrypted;

    @Attribute(required = false)
    public boolean IsOffline;

    @Attribute(required = false)
    public boolean IsAutomatic;

    @Attribute(required = false)
    public boolean IsService;

    @Attribute(required = false)
    public boolean BSOSing;

    @Attribute(required = false)
    public boolean IsOnline;

    @Attribute(required = false)
    public boolean IsExcisable;

    @Attribute(required = false)
    public boolean IsGambling;

    @Attribute(required = false)
    public boolean IsLottery;

    @Attribute(required = false)
    public boolean IsAutomaticPrinter;

    @Attribute(required = false)
    public boolean IsMarking;

    @Attribute(required = false)
    public boolean IsPawnshop;

    @Attribute(required = false)
    public boolean IsAssurance;
}
