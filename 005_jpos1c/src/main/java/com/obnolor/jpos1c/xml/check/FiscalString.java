/*
 * Maps one receipt line read from the host's XML and turns its decimal values into the
 * whole-number units the rest of the driver uses. Name, quantity, price and amount are required,
 * so reading fails when any of them is missing. Optional int attributes read as 0 when absent.
 * Integer and object attributes stay null when absent, and getVATAmount and the has... methods
 * test for that null.
 */
package com.obnolor.jpos1c.xml.check;

import android.util.Base64;

import com.obnolor.jpos1c.xml.FractionalQuantity;
import com.obnolor.jpos1c.xml.Money;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Предмет расчета. Amounts are in currency units; the getters give kopecks (quantity in
 * millionths). Optional parts stay null when absent.
 */
@Root
public class FiscalString {
    @Attribute
    public String Name;

    @Attribute
    public BigDecimal Quantity;

    @Attribute
    public BigDecimal PriceWithDiscount;

    @Attribute
    public BigDecimal AmountWithDiscount;

    /**
     * Primitive, so an absent Department reads as 0 and cannot be told apart from an explicit 0;
     * CalculationAgent below is an Integer and keeps absence visible as null.
     */
    @Attribute(required = false)
    public int Department;

    @Attribute(required = false)
    public String VATRate;

    @Attribute(required = false)
    public BigDecimal VATAmount;

    @Attribute(required = false)
    public int PaymentMethod;

    @Attribute(required = false)
    public int CalculationSubject;

    @Attribute(required = false)
    public Integer CalculationAgent;

    @Attribute(required = false)
    public String MeasurementUnit;

    @Attribute(required = false)
    public Integer MeasureOfQuantity;

    @Attribute(required = false)
    public String AdditionalAttribute;

    @Attribute(required = false)
    public String CountryOfOrigin;

    @Attribute(required = false)
    public String CustomsDeclaration;

    @Attribute(required = false)
    public BigDecimal ExciseAmount;

    /** Код маркировки в Base64. */
    @Attribute(required = false)
    public String MarkingCode;

    @Element(required = false)
    public AgentData AgentData;

    @Element(required = false)
    public VendorData VendorData;

    @Element(required = false)
    public GoodCodeData GoodCodeData;

    @Element(required = false)
    public IndustryAttribute IndustryAttribute;

    @Element(required = false)
    public FractionalQuantity FractionalQuantity;

    public long getQuantity() {
        // Rounds to six decimals half-up, then shifts the point: 2 gives 2000000 and 1.2345675
        // gives 1234568. A value too large for a long makes longValueExact throw
        // ArithmeticException.
        return Quantity.setScale(6, RoundingMode.HALF_UP).movePointRight(6).longValueExact();
    }

    public long getPrice() {
        return Money.toLong(PriceWithDiscount);
    }

    public long getAmount() {
        return Money.toLong(AmountWithDiscount);
    }

    public long getVATAmount() {
        // A missing VAT amount yields 0 without calling Money.toLong.
        return VATAmount == null ? 0 : Money.toLong(VATAmount);
    }

    /**
     * Printer tax number: 1 = 20% (18%), 2 = 10%, 3 = 0%, 4 = без НДС, 5 = 20/120 (18/118),
     * 6 = 10/110; 0 for any other rate.
     */
    public int getVATRate() {
        // The result is the matching row's index plus one. Matching ignores case, so "NONE" gives
        // 4 and "18/118" gives 5. A null or unknown VATRate matches no entry and falls through to
        // 0.
        String[][] rates = {{"20", "18"}, {"10"}, {"0"}, {"none"}, {"20/120", "18/118"}, {"10/110"}};
        for (int i = 0; i < rates.length; i++)
            for (String rate : rates[i])
                if (rate.equalsIgnoreCase(VATRate)) return i + 1;
        return 0;
    }

    public byte[] getMarkingCode() {
        // Returns the raw bytes carried by the Base64 text; malformed text makes
        // android.util.Base64 throw IllegalArgumentException.
        return Base64.decode(MarkingCode, Base64.DEFAULT);
    }

    /**
     * These checks only test whether the optional child element was present; hasPurveyorData looks
     * at VendorData.
     */
    public boolean hasAgentData() {
        return AgentData != null;
    }

    public boolean hasPurveyorData() {
        return VendorData != null;
    }

    public boolean hasIndustryAttribute() {
        return IndustryAttribute != null;
    }
}
