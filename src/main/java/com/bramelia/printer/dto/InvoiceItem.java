/*
 * One receipt line: input fields plus a pre-tax total and a GST amount that are recomputed from
 * qty, rate and gstPercent on every call and never stored.
 */
package com.bramelia.printer.dto;

public class InvoiceItem {
    private int serialNo;
    private String itemCode;
    private String itemName;
    private int qty;
    private double rate;
    private int gstPercent;
    private String categoryLabel;

    /** qty x rate, before tax. */
    public double getTotal() {
        return qty * rate;
    }

    /** The GST on getTotal() at gstPercent. */
    public double getGstAmount() {
        // The product is already a double, so the division by 100 keeps fractions: 2 x 50 at 5%
        // gives 100 x 5 / 100 = 5.0.
        return getTotal() * gstPercent / 100;
    }

    public int getSerialNo() { return serialNo; }
    public void setSerialNo(int serialNo) { this.serialNo = serialNo; }
    public String getItemCode() { return itemCode; }
    public void setItemCode(String itemCode) { this.itemCode = itemCode; }
    public String getItemName() { return itemName; }
    public void setItemName(String itemName) { this.itemName = itemName; }
    public int getQty() { return qty; }
    public void setQty(int qty) { this.qty = qty; }
    public double getRate() { return rate; }
    public void setRate(double rate) { this.rate = rate; }
    public int getGstPercent() { return gstPercent; }
    public void setGstPercent(int gstPercent) { this.gstPercent = gstPercent; }
    public String getCategoryLabel() { return categoryLabel; }
    public void setCategoryLabel(String categoryLabel) { this.categoryLabel = categoryLabel; }
}
