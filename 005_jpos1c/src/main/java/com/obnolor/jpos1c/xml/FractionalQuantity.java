/*
 * Holds a quantity as the ratio of two long values; both are required attributes, so reading fails
 * when either one is missing.
 */
package com.obnolor.jpos1c.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Дробное количество маркированного товара: Numerator/Denominator (tags 1293/1294).
 */
@Root(name = "FractionalQuantity")
public class FractionalQuantity {
    @Attribute
    public long Numerator;

    @Attribute
    public long Denominator;
}
