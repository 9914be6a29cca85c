/*
 * Receives the JSON body of the print and receipt-format endpoints. It holds the same store and
 * invoice fields as InvoiceData, items in a leaner input shape, and three optional printer-choice
 * fields. Unlike InvoiceData it has no dateTime.
 */
package com.bramelia.printer.dto;

import java.util.List;

/**
 * Body of the print and receipt-format requests. printerNames, printToAll and printerName choose
 * the printers; all unset means the optimal printer.
 */
public class PrintRequest {
    private String storeId;
    private String storeName;
    private String addressLine1;
    private String addressLine2;
    private String gstin;
    private String mobile;
    private String headerMsg;
    private String footerMsg;
    private String printedBy;
    private String invoiceNo;
    /**
     * A primitive, so a body without paperWidthMm binds as 0 rather than null.
     */
    private int paperWidthMm;
    private List<ItemInput> items;
    /**
     * A Boolean rather than boolean, so an absent value stays null and can count as unset; the API
     * test expects true to print on both thermal printers found.
     */
    private Boolean printToAll;
    /**
     * Explicit targets. The API test expects a two-name list to report "Summary: 2/2 successful",
     * and a list holding only an unknown name to answer 500.
     */
    private List<String> printerNames;
    /**
     * A single target; the API test expects an unknown name such as "Nope" to answer 500 with the
     * failure text.
     */
    private String printerName;

    /**
     * One requested line item; unlike InvoiceItem it carries no serial number and no computed
     * totals.
     */
    public static class ItemInput {
        private String itemCode;
        private String itemName;
        /**
         * qty and rate stay 0 when absent from the JSON.
         */
        private int qty;
        private double rate;
        private int gstPercent;
        /**
         * Optional; when set, the tests expect it in the GST line label.
         */
        private String categoryLabel;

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
    public int getPaperWidthMm() { return paperWidthMm; }
    public void setPaperWidthMm(int paperWidthMm) { this.paperWidthMm = paperWidthMm; }
    public List<ItemInput> getItems() { return items; }
    public void setItems(List<ItemInput> items) { this.items = items; }
    public Boolean getPrintToAll() { return printToAll; }
    public void setPrintToAll(Boolean printToAll) { this.printToAll = printToAll; }
    public List<String> getPrinterNames() { return printerNames; }
    public void setPrinterNames(List<String> printerNames) { this.printerNames = printerNames; }
    public String getPrinterName() { return printerName; }
    public void setPrinterName(String printerName) { this.printerName = printerName; }
}
