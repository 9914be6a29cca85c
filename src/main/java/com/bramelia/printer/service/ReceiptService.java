/*
 * Renders an InvoiceData into a plain-text receipt laid out in fixed-width columns.
 * generateReceipt turns the paper width in mm into a character count, derives column widths from
 * it, then appends a centred header, meta lines, an item table, one total line per GST rate and
 * the grand total. The padding helpers below build every line. Total lines use a separate fixed
 * 24+8 layout, padded or cut to 32 characters whatever the paper width. The only field is the
 * static logger, so one instance can serve concurrent calls.
 */
package com.bramelia.printer.service;

import com.bramelia.printer.dto.InvoiceData;
import com.bramelia.printer.dto.InvoiceItem;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ReceiptService {

   private static final Logger logger = LoggerFactory.getLogger(ReceiptService.class);

    /**
     * Maps millimetres to characters per line by bracket: 57 gives 32, 70 gives 44, 80 gives 48,
     * 100 gives 64; above 112 it scales, so 200 gives (int)120.0 = 120; zero or negative falls
     * back to 32.
     */
    private int calculateCharWidth(int paperWidthMm) {
        if (paperWidthMm <= 0) {
            return 32; // Default for backward compatibility
        }

        if (paperWidthMm <= 58) return 32;  // 58mm paper
        if (paperWidthMm <= 76) return 44;  // 76mm paper
        if (paperWidthMm <= 80) return 48;  // 80mm paper (common thermal)
        if (paperWidthMm <= 112) return 64; // 112mm paper

        // For other widths, calculate proportionally
        return (int)(paperWidthMm * 0.6); // Assuming 0.6 chars per mm
    }

    // Column widths for the given character width
    private ColumnLayout calculateColumnLayout(int charWidth) {
        // Base proportions for different paper sizes
        final int colNoWidth = Math.max(2, charWidth / 16);
        final int colQtyWidth = Math.max(3, charWidth / 12);
        final int colRateWidth = Math.max(4, charWidth / 10);
        final int colAmtWidth = Math.max(6, charWidth / 8);
        final int spaces = 4;
        // The four separating spaces are subtracted so the five columns plus separators fill the
        // line exactly; for 48 this gives 3 + 27 + 4 + 4 + 6 + 4 = 48.
        final int colItemWidth = Math.max(6, charWidth - (colNoWidth + colQtyWidth + colRateWidth + colAmtWidth + spaces));

        // Minimum widths to prevent issues
        if (charWidth < 32) {
            // Narrow layout: 2 + item + 2 + 3 + 5 plus four spaces equals charWidth whenever
            // charWidth is at least 20.
            return new ColumnLayout(2, Math.max(4, charWidth - 16), 2, 3, 5);
        }

        // Fixed columns and separators take 3 + 4 + 6 + 8 + 4 = 25, so the item name gets the
        // rest, e.g. 39 at 64 characters.
        if (charWidth >= 64) {
            // For wide papers, give more space to item name
            return new ColumnLayout(3, charWidth - 25, 4, 6, 8);
        }

        return new ColumnLayout(colNoWidth, colItemWidth, colQtyWidth, colRateWidth, colAmtWidth);
    }

    // ColumnLayout class to hold column widths
    public static class ColumnLayout {
        /**
         * Each width excludes the single space written between columns; the constructor does no
         * validation.
         */
        public final int colNo;
        public final int colItem;
        public final int colQty;
        public final int colRate;
        public final int colAmt;

        public ColumnLayout(int colNo, int colItem, int colQty, int colRate, int colAmt) {
            this.colNo = colNo;
            this.colItem = colItem;
            this.colQty = colQty;
            this.colRate = colRate;
            this.colAmt = colAmt;
        }
    }

    /**
     * data and its item list must be non-null; null meta fields print as the text "null", and an
     * empty item list gives a subtotal of 0 with no GST lines.
     */
    public String generateReceipt(InvoiceData data) {
        int width = data.getPaperWidthMm();
        int CHAR_WIDTH = calculateCharWidth(width);
        StringBuilder sb = new StringBuilder();

        // Header
        if (data.getStoreName() != null && !data.getStoreName().isEmpty()) {
            // Header lines are skipped when null or empty; a value of only spaces still adds a
            // line, because centerText returns "" for it.
            sb.append(centerText(data.getStoreName(), CHAR_WIDTH)).append("\n");
        }
        if (data.getAddressLine1() != null && !data.getAddressLine1().isEmpty()) {
            sb.append(centerText(data.getAddressLine1(), CHAR_WIDTH)).append("\n");
        }
        if (data.getAddressLine2() != null && !data.getAddressLine2().isEmpty()) {
            sb.append(centerText(data.getAddressLine2(), CHAR_WIDTH)).append("\n");
        }
        if (data.getGstin() != null && !data.getGstin().isEmpty()) {
            sb.append(centerText("GST: " + data.getGstin(), CHAR_WIDTH)).append("\n");
        }
        if (data.getMobile() != null && !data.getMobile().isEmpty()) {
            sb.append(centerText("MOB: " + data.getMobile(), CHAR_WIDTH)).append("\n");
        }
        sb.append("\n");

        // Invoice meta
        sb.append("Date: ").append(data.getDateTime()).append("\n");
        sb.append("Invoice No: ").append(data.getInvoiceNo()).append("\n");
        sb.append("Printed By: ").append(data.getPrintedBy()).append("\n");
        sb.append(repeat('-', CHAR_WIDTH)).append("\n");

        // Calculate column layout
        ColumnLayout layout = calculateColumnLayout(CHAR_WIDTH);

        // Build header line
        StringBuilder headerLine = new StringBuilder();
        // Header labels are padded but never cut, so a label longer than its column widens the
        // line.
        headerLine.append(leftAlign("No", layout.colNo));
        headerLine.append(" ");
        headerLine.append(leftAlign("Item", layout.colItem));
        headerLine.append(" ");
        headerLine.append(leftAlign("Qty", layout.colQty));
        headerLine.append(" ");
        headerLine.append(  leftAlign("Rate", layout.colRate));
        headerLine.append(" ");
        headerLine.append(leftAlign("Amount", layout.colAmt));
        sb.append(headerLine.toString()).append("\n");
        sb.append(repeat('-', CHAR_WIDTH)).append("\n");

        // Items & totals
        int subtotal = 0;
        // LinkedHashMap keeps GST rates in the order they first appear, which is the order their
        // total lines print.
        Map<Integer, Integer> gstTotals = new LinkedHashMap<>();
        // Track category labels for each GST rate
        Map<Integer, String> gstLabels = new LinkedHashMap<>();

        for (InvoiceItem item : data.getItems()) {
            // Each item is rounded on its own before summing, so the totals are sums of rounded
            // values: two items with GST 0.5 each add 1 + 1 = 2, not Math.round(1.0) = 1.
            int total = (int) Math.round(item.getTotal());
            int gst = (int) Math.round(item.getGstAmount());
            subtotal += total;

            // Debug logging
            logger.debug("🧮 CALC: {} | Qty: {} | Rate: {} | GST%: {} | Total: {} | GST Amount: {}",
                    item.getItemName(), item.getQty(),
                    item.getRate(), item.getGstPercent(),
                    total, gst);

            // Aggregate by rate
            gstTotals.put(item.getGstPercent(),
                    gstTotals.getOrDefault(item.getGstPercent(), 0) + gst);

            // The label of the first item seen at a rate is kept for that rate; later items at the
            // same rate do not change it.
            if (!gstLabels.containsKey(item.getGstPercent())) {
                String categoryLabel = item.getCategoryLabel();
                if (categoryLabel == null || categoryLabel.isEmpty()) {
                    categoryLabel = "item";
                }
                gstLabels.put(item.getGstPercent(), categoryLabel);
            }

            // Use colItem width for item name
            String itemName = shorten(item.getItemName(), layout.colItem);

            StringBuilder itemLine = new StringBuilder();
            // The serial number is left-aligned and the numbers right-aligned; only the item name
            // is cut to fit its column, so a number wider than its column pushes the line past
            // CHAR_WIDTH.
            itemLine.append(leftAlign(String.valueOf(item.getSerialNo()), layout.colNo));
            itemLine.append(" ");
            itemLine.append(leftAlign(itemName, layout.colItem));
            itemLine.append(" ");
            itemLine.append(rightAlign(String.valueOf(item.getQty()), layout.colQty));
            itemLine.append(" ");
            // The rate is truncated, not rounded, so 99.99 shows as 99, while the amount column
            // shows the rounded total.
            itemLine.append(rightAlign(String.valueOf((int)item.getRate()), layout.colRate));
            itemLine.append(" ");
            itemLine.append(rightAlign(String.valueOf(total), layout.colAmt));
            sb.append(itemLine.toString()).append("\n");

        }

        // Totals section
        sb.append(repeat('-', CHAR_WIDTH)).append("\n");

        // Calculate consistent widths for right alignment
        int labelWidth = 24;  // Fixed label column width
        // 24 + 8 fills exactly the 32 characters that formatTotalLineConsistent enforces.
        int amountWidth = 8;  // Amount column width

        // Sub Total
        sb.append(formatTotalLineConsistent("Sub Total:", subtotal, labelWidth, amountWidth)).append("\n");

        // GST Lines with same width handling
        logger.debug("📊 GST TOTALS MAP:");
        for (Map.Entry<Integer, Integer> entry : gstTotals.entrySet()) {
            logger.debug("   GST {}% → ₹{}", entry.getKey(), entry.getValue());
        }

        for (Map.Entry<Integer, Integer> entry : gstTotals.entrySet()) {
            int percent = entry.getKey();
            int gstAmount = entry.getValue();
            String categoryLabel = gstLabels.getOrDefault(percent, "item");

            logger.debug("🖨️ PRINTING GST LINE: {}% ({}) = ₹{}", percent, categoryLabel, gstAmount);

            // %% prints a literal percent sign; with rate 18 and label "item" this gives "GST @18%
            // (item):", 16 characters.
            String gstLabel = String.format("GST @%d%% (%s):", percent, categoryLabel);
            sb.append(formatTotalLineConsistent(gstLabel, gstAmount, labelWidth, amountWidth)).append("\n");
        }

        // Grand Total
        int grandTotal = subtotal + gstTotals.values().stream().mapToInt(Integer::intValue).sum();
        sb.append(repeat('=', CHAR_WIDTH)).append("\n");
        // Grand total is the subtotal plus every per-rate GST sum; a 1500 subtotal with GST sums
        // 270 and 60 gives 1830, and the payable line repeats the same value.
        sb.append(formatTotalLineConsistent("Grand Total:", grandTotal, labelWidth, amountWidth)).append("\n");
        sb.append(formatTotalLineConsistent("Payable Amount:", grandTotal, labelWidth, amountWidth)).append("\n");

        return sb.toString();
    }

    /**
     * Pads the label to labelWidth and right-aligns the amount in amountWidth. A label longer than
     * labelWidth becomes its first labelWidth - 1 characters plus ":", so a 30-character label
     * shrinks to 24. The result is then forced to 32 characters, so an amount wider than
     * amountWidth loses its last digits in the cut.
     */
    private String formatTotalLineConsistent(String label, int amount, int labelWidth, int amountWidth) {
        // Ensure label fits in allocated width
        if (label.length() > labelWidth) {
            label = label.substring(0, labelWidth - 1) + ":";
        }

        // Format: "Start" + "Fixed gap" + "Right-aligned amount"
        String result = String.format("%-" + labelWidth + "s%" + amountWidth + "d", label, amount);

        // Pad or cut to exactly 32 chars
        if (result.length() < 32) {
            result = result + " ".repeat(32 - result.length());
        } else if (result.length() > 32) {
            result = result.substring(0, 32);
        }

        return result;
    }

    private String formatTotalLineFixed(String label, int amount, int labelColumnWidth) {
        // Ensure label doesn't exceed width
        if (label.length() > labelColumnWidth) {
            label = label.substring(0, labelColumnWidth - 1) + ":";
        }
        // Format: "label" + "spaces" + "amount" (8 chars)
        String result = String.format("%-" + labelColumnWidth + "s%8d", label, amount);

        // Ensure exactly 32 chars
        if (result.length() < 32) {
            result = result + " ".repeat(32 - result.length());
        } else if (result.length() > 32) {
            result = result.substring(0, 32);
        }

        return result;
    }
    /**
     * A null text gives "" rather than a padded blank, and longer text is not cut.
     */
    private String rightAlign(String text, int width) {
        if (text == null) return "";
        return String.format("%" + width + "s", text);
    }

    private String formatTotalLine(String label, int amount, int labelColumnWidth) {
        if (label.length() > labelColumnWidth) {
            label = label.substring(0, labelColumnWidth - 1) + ":";
        }
        return String.format("%-" + labelColumnWidth + "s%8d", label, amount);
    }

    /**
     * Trims, then splits the padding with the odd space on the right: 9 characters at width 32 get
     * 11 spaces before and 12 after; text at least as wide as the line is cut to width.
     */
    private String centerText(String text, int width) {
        if (text == null || text.trim().isEmpty()) return "";
        text = text.trim();
        if (text.length() >= width) return text.substring(0, width);
        int totalPadding = width - text.length();
        int leftPadding = totalPadding / 2;
        int rightPadding = totalPadding - leftPadding;
        StringBuilder centered = new StringBuilder();
        for (int i = 0; i < leftPadding; i++) centered.append(" ");
        centered.append(text);
        for (int i = 0; i < rightPadding; i++) centered.append(" ");
        return centered.toString();
    }

    /**
     * A null text gives "" rather than width spaces, and longer text is not cut.
     */
    private String leftAlign(String text, int width) {
        if (text == null) return "";
        return String.format("%-" + width + "s", text);
    }

    /**
     * A negative count is clamped to 0 and gives an empty string.
     */
    private String repeat(char c, int count) {
        return String.valueOf(c).repeat(Math.max(0, count));
    }

    /**
     * Cuts to the first maxLen characters; null becomes "".
     */
    private String shorten(String text, int maxLen) {
        if (text == null) return "";
        return text.length() > maxLen ? text.substring(0, maxLen) : text;
    }

    private String sanitize(String input) {
        return input == null ? "" : input.replace("\n", " ").replace("\r", " ");
    }
}
