/*
 * Converts decimal amounts to hundredths; fractions or overflow throw ArithmeticException.
 */
package com.obnolor.jpos1c.xml;

import java.math.BigDecimal;

public class Money {
    public static long toLong(BigDecimal bd) {
        return bd.multiply(new BigDecimal(100)).longValueExact();
    }
}
