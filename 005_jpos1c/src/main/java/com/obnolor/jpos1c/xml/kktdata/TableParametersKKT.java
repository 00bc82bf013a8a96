/*
 * Collects the device and registration data the driver reports and writes it as one element
 * through Xml.serialize. Every attribute is optional on the Simple XML side. Null Strings are left
 * out of the output. The booleans and DocumentNumber are primitives, so they are always written;
 * an unregistered device therefore still reports Fiscal="false", and DocumentNumber="0" when it
 * was never set.
 */
package com.obnolor.jpos1c.xml.kktdata;

import com.obnolor.jpos1c.xml.Xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Данные ККТ (GetDataKKT). Fields of registration stay unset (not written) on a device that is not
 * fiscalized.
 */
@Root(name = "TableParametersKKT")
public class TableParametersKKT {
    /**
     * The test expects this to echo the KKTNumber given at registration.
     */
    @Attribute(required = false)
    public String KKTNumber;

    @Attribute(required = false)
    public String KKTSerialNumber;

    @Attribute(required = false)
    public String FirmwareVersion;

    @Attribute(required = false)
    public String FNSerialNumber;

    /**
     * The device and storage format versions are kept apart; after a registration with FFDVersion
     * "1.2", the test reads "1.2" back from FFDVersionKKT.
     */
    @Attribute(required = false)
    public String FFDVersionKKT;

    @Attribute(required = false)
    public String FFDVersionFN;

    @Attribute(required = false)
    public String DateTime;

    @Attribute(required = false)
    public String CompanyName;

    @Attribute(required = false)
    public String INN;

    @Attribute(required = false)
    public String SaleAddress;

    @Attribute(required = false)
    public String SaleLocation;

    /**
     * Reported as comma-separated text like the registration input; the test registers "0,2" and
     * expects the same string back.
     */
    @Attribute(required = false)
    public String TaxationSystems;

    @Attribute(required = false)
    public String AgentTypes;

    @Attribute(required = false)
    public String AutomaticNumber;

    @Attribute(required = false)
    public String OFDCompany;

    @Attribute(required = false)
    public String OFDCompanyINN;

    @Attribute(required = false)
    public String FNSURL;

    @Attribute(required = false)
    public String SenderEmail;

    @Attribute(required = false)
    public String KKTModelName;

    /**
     * The test expects false again after the fiscal storage is closed through operationFN with
     * type 3, and after fsResetState.
     */
    @Attribute(required = false)
    public boolean Fiscal;

    /**
     * These mode flags are written as "true" or "false" even when not filled; the test registers
     * with IsOnline only, and IsOffline reads back "false" here.
     */
    @Attribute(required = false)
    public boolean IsOffline;

    @Attribute(required = false)
    public boolean IsEncrypted;

    @Attribute(required = false)
    public boolean IsService;

    @Attribute(required = false)
    public boolean IsExcisable;

    @Attribute(required = false)
    public boolean IsGambling;

    @Attribute(required = false)
    public boolean IsLottery;

    @Attribute(required = false)
    public boolean IsMarking;

    @Attribute(required = false)
    public boolean IsPawnshop;

    @Attribute(required = false)
    public boolean IsAssurance;

    @Attribute(required = false)
    public boolean IsAutomaticPrinter;

    @Attribute(required = false)
    public boolean BSOSing;

    @Attribute(required = false)
    public boolean IsOnline;

    @Attribute(required = false)
    public boolean IsAutomatic;

    /**
     * A primitive long, so it is written as 0 when the driver leaves it unset.
     */
    @Attribute(required = false)
    public long DocumentNumber;

    public String toXml() throws Exception {
        return Xml.serialize(this);
    }
}
