/*
 * Carries one receipt to the receipt generators and ThermalPrinterService: store header, invoice
 * identity, paper width and line items. It is a plain mutable bean with no checks, so any field
 * may be null, or zero for the width.
 */
package com.bramelia.printer.dto;

import java.util.List;

public class InvoiceData {
    private String storeId;
    private String storeName;
    private String addressLine1;
    private String addressLine2;
    private String gstin;
    private String mobile;
    /**
     * ThermalPrinterService prints this above the receipt text and footerMsg below it, each only
     * when non-null and non-empty.
     */
    private String headerMsg;
    private String footerMsg;
    /**
     * The plain receipt test expects "Printed By: System" when this is unset.
     */
    private String printedBy;
    private String invoiceNo;
    /**
     * Kept as already formatted text; nothing here parses it.
     */
    private String dateTime;
    /**
     * Receipt width in millimetres; the tests use 80 and 58, and an unset value stays 0.
     */
    private int paperWidthMm;
    /**
     * May be null when never set.
     */
    private List<InvoiceItem> items;

    public String getStoreId() { return storeId; }
    public void setStoreId(String storeId) { this.storeId = storeId; }
    public String getStoreName() { return storeName; }
    public void setStoreName(String storeName) { this.storeName = storeName; }
    public String getAddressLine1() { return addressLine1; }
    public void setAddressLine1(String addressLine1) { this.addressLine1 = addressLine1; }
    public String getAddressLine2() { return addressLine2; }
    public void setAddressLine2(String addressLine2) { this.addressLine2 = addressLine2; }
    public String getGstin() { return gstin; }
    public void setGstin(String gstin) { this.gstin = gstin; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getHeaderMsg() { return headerMsg; }
    public void setHeaderMsg(String headerMsg) { this.headerMsg = headerMsg; }
    public String getFooterMsg() { return footerMsg; }
    public void setFooterMsg(String footerMsg) { this.footerMsg = footerMsg; }
    public String getPrintedBy() { return printedBy; }
    public void setPrintedBy(String printedBy) { this.printedBy = printedBy; }
    public String getInvoiceNo() { return invoiceNo; }
    public void setInvoiceNo(String invoiceNo) { this.invoiceNo = invoiceNo; }
    public String getDateTime() { return dateTime; }
    public void setDateTime(String dateTime) { this.dateTime = dateTime; }
    public int getPaperWidthMm() { return paperWidthMm; }
    public void setPaperWidthMm(int paperWidthMm) { this.paperWidthMm = paperWidthMm; }
    public List<InvoiceItem> getItems() { return items; }
    public void setItems(List<InvoiceItem> items) { this.items = items; }
}
