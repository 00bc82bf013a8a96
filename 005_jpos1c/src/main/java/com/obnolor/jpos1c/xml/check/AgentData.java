/*
 * Optional agent and payment-operator attributes of a receipt, read by Simple XML. Each attribute
 * missing from the element leaves its field null.
 */
package com.obnolor.jpos1c.xml.check;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class AgentData {
    @Attribute(required = false)
    public String AgentOperation;

    @Attribute(required = false)
    public String AgentPhone;

    @Attribute(required = false)
    public String PaymentProcessorPhone;

    @Attribute(required = false)
    public String AcquirerOperatorName;

    @Attribute(required = false)
    public String AcquirerOperatorINN;

    @Attribute(required = false)
    public String AcquirerOperatorAddress;

    @Attribute(required = false)
    public String AcquirerOperatorPhone;
}
