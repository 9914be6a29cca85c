/*
 * Renders an invoice as fixed-width plain text: a centered store header, invoice details, one
 * formatted row per item, then a subtotal, one GST line per rate and the grand and payable totals.
 * The column count comes from the paper width, and each item's total and GST are rounded to whole
 * units before summing, so the printed totals match the printed rows.
 */
package com.bramelia.printer.service;

import com.bramelia.printer.dto.InvoiceData;
import com.bramelia.printer.dto.InvoiceItem;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Alternative simple receipt generator (plain text).
 */
@Service("simpleReceiptService")
public class ReceiptService_Simple {

    /**
     * Generates a simple text receipt.
     */
    public String generateReceipt(InvoiceData data) {

        int width = data.getPaperWidthMm();
        // 80 mm gives 48 columns, 50 mm gives 24, and any other width falls back to 32.
        int charWidth = width == 80 ? 48 : width == 50 ? 24 : 32;

        StringBuilder sb = new StringBuilder();

        // Header
        sb.append(centerText(data.getStoreName().toUpperCase(), charWidth)).append("\n");
        sb.append(centerText(data.getAddressLine1(), charWidth)).append("\n");
        sb.append(centerText(data.getAddressLine2(), charWidth)).append("\n");
        sb.append(centerText("Mob: " + data.getMobile(), charWidth)).append("\n");
        sb.append(centerText("GSTIN: " + data.getGstin(), charWidth)).append("\n");

        if (data.getStoreId() != null) {
            sb.append(centerText("Store ID: " + data.getStoreId(), charWidth)).append("\n");
        }
        sb.append("\n");
        sb.append(centerText("TAX INVOICE", charWidth)).append("\n\n");

        // Invoice info
        sb.append("Date: ").append(data.getDateTime() != null ? data.getDateTime() : "N/A").append("\n");
        sb.append("Invoice No: ").append(data.getInvoiceNo() != null ? data.getInvoiceNo() : "N/A").append("\n");
        sb.append("Printed By: ").append(data.getPrintedBy() != null ? data.getPrintedBy() : "System").append("\n");
        sb.append(repeat('-', charWidth)).append("\n");

        // Table header
        sb.append(String.format("%-3s %-10s %3s %6s %8s\n", "No", "Item", "Qty", "Rate", "Amount"));
        sb.append(repeat('-', charWidth)).append("\n");

        int subtotal = 0;
        // LinkedHashMap keeps GST rates in the order they first appear, so the summary lines
        // follow item order; items with the same rate add into one bucket.
        Map<Integer, Integer> gstTotals = new LinkedHashMap<>();

        if (data.getItems() != null) {
            for (InvoiceItem item : data.getItems()) {
                // Rounding before summing means items of 10.4 and 10.4 add up to 20, not 21.
                int total = (int) Math.round(item.getTotal());
                int gst = (int) Math.round(item.getGstAmount());
                subtotal += total;
                gstTotals.put(item.getGstPercent(), gstTotals.getOrDefault(item.getGstPercent(), 0) + gst);

                String itemName = item.getItemName();
                // Names are cut to 10 characters to fit the %-10s column.
                if (itemName != null && itemName.length() > 10) {
                    itemName = itemName.substring(0, 10);
                }

                sb.append(String.format("%-3d %-10s %3d %6d %8d\n",
                        item.getSerialNo(),
                        itemName != null ? itemName : "Item",
                        item.getQty(),
                        (int) item.getRate(),
                        total));
            }
        }

        sb.append(repeat('-', charWidth)).append("\n");

        // The label is left-justified in charWidth-8 columns and the amount is right-aligned in 8,
        // so at 32 columns this is "%-24s%8d".
        sb.append(String.format("%-" + (charWidth - 8) + "s%8d\n", "Sub Total:", subtotal));

        for (Map.Entry<Integer, Integer> entry : gstTotals.entrySet()) {
            int percent = entry.getKey();
            int gstAmount = entry.getValue();
            String line = String.format("GST @%d%%:", percent);
            sb.append(String.format("%-" + (charWidth - 8) + "s%8d\n", line, gstAmount));
        }

        // With a subtotal of 200 and a 5% bucket of 10, the grand total is 210, and the same value
        // is printed as the payable amount.
        int grandTotal = subtotal + gstTotals.values().stream().mapToInt(Integer::intValue).sum();

        sb.append(repeat('=', charWidth)).append("\n");
        sb.append(String.format("%-" + (charWidth - 8) + "s%8d\n", "Grand Total:", grandTotal));
        sb.append(String.format("%-" + (charWidth - 8) + "s%8d\n", "Payable Amount:", grandTotal));

        sb.append("\n");
        sb.append(centerText("Thank You - Visit Again!", charWidth)).append("\n");
        sb.append(centerText("==== END OF BILL ====", charWidth)).append("\n");

        return sb.toString();
    }

    private String centerText(String text, int width) {
        // Null gives an empty string, so the caller still emits a blank line.
        if (text == null) return "";
        text = text.trim();
        if (text.length() >= width) {
            return text.substring(0, width);
        }
        // Only left padding is added; for width 32 and "TAX INVOICE" (11 characters), pad is 10.
        int pad = (width - text.length()) / 2;
        return " ".repeat(Math.max(0, pad)) + text;
    }

    private String repeat(char c, int count) {
        // A negative count gives an empty string instead of an exception.
        return String.valueOf(c).repeat(Math.max(0, count));
    }
}
