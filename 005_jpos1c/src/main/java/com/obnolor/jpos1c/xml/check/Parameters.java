/*
 * Receipt header read from XML: cashier, customer, place of sale, operation type, taxation system
 * and optional nested blocks. CashierName, OperationType and TaxationSystem are required
 * attributes. CorrectionData, AgentData and VendorData start as empty objects, so they stay
 * non-null when their element is missing. UserAttribute, CustomerDetail, IndustryAttribute and
 * OperationalAttribute stay null in that case and are tested through the has methods.
 */
package com.obnolor.jpos1c.xml.check;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Parameters {

    @Attribute
    public String CashierName;

    @Attribute(required = false)
    public String CashierINN;

    @Element(required = false)
    public CorrectionData CorrectionData = new CorrectionData();

    @Attribute(required = false)
    public String CustomerInfo;

    @Attribute(required = false)
    public String CustomerINN;

    @Attribute(required = false)
    public String SaleAddress;

    @Attribute(required = false)
    public String SaleLocation;

    @Attribute
    public int OperationType;

    @Attribute
    public long TaxationSystem;

    @Attribute(required = false)
    public String CustomerEmail;;

    @Attribute(required = false)
    public String CustomerPhone;

    @Attribute(required = false)
    public String SenderEmail;;

    @Attribute(required = false)
    public String AdditionalAttribute;

    @Attribute(required = false)
    public Integer AgentType;

    @Element(required = false)
    public AgentData AgentData = new AgentData();

    @Element(required = false)
    public VendorData VendorData = new VendorData();

    @Element(required = false)
    public UserAttribute UserAttribute;

    // Номер автомата (tag 1036)
    @Attribute(required = false)
    public String AutomatNumber;

    @Element(required = false)
    public CustomerDetail CustomerDetail;

    @Element(required = false)
    public IndustryAttribute IndustryAttribute;

    @Element(required = false)
    public OperationalAttribute OperationalAttribute;

    /**
     * Turns the index into a one-bit flag: TaxationSystem 0 gives 1, and 3 gives 8 (1 << 3). The
     * int cast drops high bits first, and Java uses only the low five bits of the shift count, so
     * 32 gives 1 again.
     */
    public int getTaxationSystem() {
        return 1 << (int)TaxationSystem;
    }

    // Проверка наличия строки с дополнительным реквизитом пользователя
    public boolean hasUserAttribute()
    {
        // The field is null when the element is absent; Name and Value are checked as well.
        return (UserAttribute != null && UserAttribute.Name != null && UserAttribute.Value != null);
    }

    public boolean hasCustomerDetail() {
        return CustomerDetail != null;
    }

    public boolean hasIndustryAttribute() {
        return IndustryAttribute != null;
    }

    public boolean hasOperationalAttribute() {
        return OperationalAttribute != null;
    }
}
