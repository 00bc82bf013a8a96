// Stand-in for the vendor's fiscal printer library (not served by any registry): one receipt line (amounts in kopecks, quantity in millionths).
package com.obnolor.fiscalprinter.command;

public class FSReceiptItem {
    public int operation, tax, department, paymentType, paymentItem;
    public long quantity, price, amount, taxAmount;
    public String text = "";
    public void setOperation(int v) { operation = v; }
    public void setQuantity(long v) { quantity = v; }
    public void setPrice(long v) { price = v; }
    public void setAmount(long v) { amount = v; }
    public void setTaxAmount(long v) { taxAmount = v; }
    public void setTax(int v) { tax = v; }
    public void setDepartment(int v) { department = v; }
    public void setPaymentType(int v) { paymentType = v; }
    public void setPaymentItem(int v) { paymentItem = v; }
    public void setText(String v) { text = v; }
}
