/*
 * Holds payment amounts by kind as decimal XML attributes and returns them as long hundredths
 * through Money.toLong. getElectronicPaymentTotal adds the main electronic amount and items 3 to
 * 13. getTotalSum adds that total to cash, prepayment, postpayment and barter. Every amount
 * defaults to BigDecimal.ZERO, so an absent attribute counts as 0 rather than null.
 */
package com.obnolor.jpos1c.xml.check;

import com.obnolor.jpos1c.xml.Money;

import java.math.BigDecimal;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class Payments {

    /**
     * Simple XML parses the attribute text into BigDecimal, so "150.5" is stored as 150.5 and
     * getCash returns 15050.
     */
    @Attribute(required = false)
    public BigDecimal Cash = BigDecimal.ZERO;

    @Attribute(required = false)
    public BigDecimal ElectronicPayment = BigDecimal.ZERO;

    @Attribute(required = false)
    public BigDecimal PrePayment = BigDecimal.ZERO;

    /**
     * Последующий платеж (кредит)
     */
    @Attribute(required = false)
    public BigDecimal PostPayment = BigDecimal.ZERO;

    @Attribute(required = false)
    public BigDecimal Barter = BigDecimal.ZERO;

    //region ElectronicPayment3-13 - Сумма оплаты (по пунктам 3-13)
    @Attribute(required = false)
    public BigDecimal ElectronicPayment3 = BigDecimal.ZERO;

    @Attribute(required = false)
    public BigDecimal ElectronicPayment4 = BigDecimal.ZERO;

    @Attribute(required = false)
    public BigDecimal ElectronicPayment5 = BigDecimal.ZERO;

    @Attribute(required = false)
    public BigDecimal ElectronicPayment6 = BigDecimal.ZERO;

    @Attribute(required = false)
    public BigDecimal ElectronicPayment7 = BigDecimal.ZERO;

    @Attribute(required = false)
    public BigDecimal ElectronicPayment8 = BigDecimal.ZERO;

    @Attribute(required = false)
    public BigDecimal ElectronicPayment9 = BigDecimal.ZERO;

    @Attribute(required = false)
    public BigDecimal ElectronicPayment10 = BigDecimal.ZERO;

    @Attribute(required = false)
    public BigDecimal ElectronicPayment11 = BigDecimal.ZERO;

    @Attribute(required = false)
    public BigDecimal ElectronicPayment12 = BigDecimal.ZERO;

    @Attribute(required = false)
    public BigDecimal ElectronicPayment13 = BigDecimal.ZERO;

    /**
     * Every getter here throws ArithmeticException when an amount has more than two decimal
     * places; 10.005 becomes 1000.5, which has no exact long value.
     */
    public long getCash() {
        return Money.toLong(Cash);
    }

    /**
     * getTotalSum reaches this only through getElectronicPaymentTotal, so the amount is not
     * counted twice.
     */
    public long getElectronicPayment() {
        return Money.toLong(ElectronicPayment);
    }

    public long getPrePayment() {
        return Money.toLong(PrePayment);
    }

    public long getPostPayment() {
        return Money.toLong(PostPayment);
    }

    public long getBarter() {
        return Money.toLong(Barter);
    }

    // region ElectronicPayment3-13 - Сумма оплаты (по пунктам 3-13)

    public long getElectronicPayment3() {
        return Money.toLong(ElectronicPayment3);
    }

    public long getElectronicPayment4() {
        return Money.toLong(ElectronicPayment4);
    }

    public long getElectronicPayment5() {
        return Money.toLong(ElectronicPayment5);
    }

    public long getElectronicPayment6() {
        return Money.toLong(ElectronicPayment6);
    }

    public long getElectronicPayment7() {
        return Money.toLong(ElectronicPayment7);
    }

    public long getElectronicPayment8() {
        return Money.toLong(ElectronicPayment8);
    }

    public long getElectronicPayment9() {
        return Money.toLong(ElectronicPayment9);
    }

    public long getElectronicPayment10() {
        return Money.toLong(ElectronicPayment10);
    }

    public long getElectronicPayment11() {
        return Money.toLong(ElectronicPayment11);
    }

    public long getElectronicPayment12() {
        return Money.toLong(ElectronicPayment12);
    }

    public long getElectronicPayment13() {
        return Money.toLong(ElectronicPayment13);
    }

    // endregion

    public long getTotalSum() {
        // Example: Cash 100.00, ElectronicPayment 50.25 and ElectronicPayment3 10 give 10000 +
        // (5025 + 1000) = 16025 hundredths.
        return getCash() +
                getElectronicPaymentTotal() +
                getPrePayment() +
                getPostPayment() +
                getBarter();
    }

    public long getElectronicPaymentTotal() {
        // Twelve amounts are added: ElectronicPayment and ElectronicPayment3 through
        // ElectronicPayment13. Any one of them with a fraction of a hundredth makes the whole
        // total throw.
        return getElectronicPayment()+
                getElectronicPayment3()+
                getElectronicPayment4()+
                getElectronicPayment5()+
                getElectronicPayment6()+
                getElectronicPayment7()+
                getElectronicPayment8()+
                getElectronicPayment9()+
                getElectronicPayment10()+
                getElectronicPayment11()+
                getElectronicPayment12()+
                getElectronicPayment13();
    }
}
