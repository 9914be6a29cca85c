/*
 * Builds invoices in memory and checks the plain-text receipts that ReceiptService.generateReceipt
 * returns. It covers line width per paper size, column cutting, grouping of GST by rate, and
 * rounding of totals. No printer or Spring context is involved.
 */
package com.bramelia.printer.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.bramelia.printer.dto.InvoiceData;
import com.bramelia.printer.dto.InvoiceItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReceiptServiceTest {

    private final ReceiptService service = new ReceiptService();

    private static InvoiceItem item(String name, int qty, double rate, int gst, String label) {
        InvoiceItem item = new InvoiceItem();
        item.setItemName(name);
        item.setQty(qty);
        item.setRate(rate);
        item.setGstPercent(gst);
        item.setCategoryLabel(label);
        return item;
    }

    /**
     * Copies the items into an ArrayList, so the invoice always holds a modifiable list.
     */
    private String receipt(int paperWidthMm, InvoiceItem... items) {
        InvoiceData invoice = new InvoiceData();
        invoice.setStoreName("Demo Store");
        invoice.setPaperWidthMm(paperWidthMm);
        invoice.setItems(new ArrayList<>(List.of(items)));
        return service.generateReceipt(invoice);
    }

    @Test
    void paperWidthSetsTheLineWidth() {
        // Measures the first all-dash line: 0 mm and 58 mm both give 32 characters, 76 gives 44,
        // 80 gives 48, 112 gives 64 and 150 gives 90. In the 48-wide row below, the name column
        // takes 27 characters.
        assertThat(List.of(0, 58, 76, 80, 112, 150)).map(mm -> receipt(mm).lines().filter(l -> l.matches("-+"))
                .findFirst().orElseThrow().length()).containsExactly(32, 32, 44, 48, 64, 90);
        // The item rows fill the line exactly, and a long name is cut to its column.
        assertThat(receipt(80, item("An item name far too long for the column", 1, 10, 5, null)))
                .contains("\n0   An item name far too long f    1   10     10\n");
    }

    @Test
    void gstIsOneLinePerRateInOrderOfFirstUseWithTheFirstItemsLabel() {
        // Burger and Fries share the 5% rate. 300 × 5% = 15 and 199 × 5% = 9.95 together print as
        // 25 under Burger's label "food". The empty label on Plan falls back to "item", giving 18%
        // of 1500 = 270.
        String text = receipt(58, item("Burger", 1, 300, 5, "food"), item("Plan", 1, 1500, 18, ""),
                item("Fries", 2, 99.5, 5, "snack"));
        // containsSubsequence also checks the order: the 5% line comes first because that rate is
        // used first.
        assertThat(text).containsSubsequence("GST @5% (food):               25", "GST @18% (item):             270")
                .doesNotContain("snack");
    }

    @Test
    void totalsAddTheRoundedItemAmountsAndTheirGst() {
        // 10.4 and 10.4 round to 10 each; GST 18% of 10.4 is 1.872, rounded to 2 each.
        String text = receipt(58, item("A", 1, 10.4, 18, null), item("B", 1, 10.4, 18, null));
        // Rounding per item gives 10 + 10 + 2 + 2 = 24. Rounding the raw sum 20.8 + 3.744 = 24.544
        // would give 25.
        assertThat(text).contains("Sub Total:                    20\n", "GST @18% (item):               4\n",
                "Grand Total:                  24\n", "Payable Amount:               24\n");
    }
}
