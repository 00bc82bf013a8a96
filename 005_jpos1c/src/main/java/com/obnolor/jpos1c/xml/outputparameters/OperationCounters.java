package com.obnolor.jpos1c.xml.outputparameters;

import org.simpleframework.xml.Root;

/**
 * Счетчики операций одного типа в отчете о закрытии смены (CountersOperationType1..4). The driver
 * fills none of them yet, so the element is written empty.
 */
@Root
public class OperationCounters {
}
