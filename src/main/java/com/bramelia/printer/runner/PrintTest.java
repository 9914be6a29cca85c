/*
 * Command-line runner that builds one sample invoice by hand and prints it. Three items with GST
 * rates of 18, 12 and 5 percent are attached to an 80 mm invoice. The invoice is rendered to text
 * by ReceiptService and passed to PrinterService.print. Both services are created with new,
 * outside any Spring context, so nothing is injected into them.
 */
package com.bramelia.printer.runner;

import com.bramelia.printer.dto.InvoiceData;
import com.bramelia.printer.dto.InvoiceItem;
import com.bramelia.printer.service.PrinterService;
import com.bramelia.printer.service.ReceiptService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class PrintTest {
    public static void main(String[] args) {
        InvoiceData invoice = new InvoiceData();
        invoice.setStoreId("STORE-001");
        invoice.setStoreName("DEMO STORE");
        invoice.setAddressLine1("12, Sample Street, Example Layout");
        invoice.setAddressLine2("Sample City - 000000");
        invoice.setGstin("00AAAAA0000A0Z0");
        invoice.setMobile("0000000000");
        invoice.setInvoiceNo("INV/001");
        // The date is stored as an already formatted string that the receipt prints unchanged
        // after "Date: "; hh with a gives 12-hour time with an AM/PM marker, after two spaces.
        invoice.setDateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yy  hh:mm a")));
        invoice.setPrintedBy("Terminal-01");
        // 80 mm maps to a 48-character line in ReceiptService.calculateCharWidth.
        invoice.setPaperWidthMm(80);

        List<InvoiceItem> items = new ArrayList<>();

        // Each item uses a different GST rate, so the receipt gets three separate GST lines; no
        // category label is set here, and a null or empty label prints as "item".
        InvoiceItem item1 = new InvoiceItem();
        item1.setSerialNo(1);
        item1.setItemCode("PLAN-GOLD");
        item1.setItemName("Gold Plan (18%)");
        item1.setQty(1);
        item1.setRate(1500);
        item1.setGstPercent(18);
        items.add(item1);

        InvoiceItem item2 = new InvoiceItem();
        item2.setSerialNo(2);
        item2.setItemCode("TOY-DOLPHIN");
        item2.setItemName("Toy - Dolphin (12%)");
        item2.setQty(1);
        item2.setRate(500);
        item2.setGstPercent(12);
        items.add(item2);

        InvoiceItem item3 = new InvoiceItem();
        item3.setSerialNo(3);
        item3.setItemCode("FOOD-BURGER");
        item3.setItemName("Food - Burger (5%)");
        item3.setQty(1);
        item3.setRate(300);
        item3.setGstPercent(5);
        items.add(item3);

        invoice.setItems(items);

        ReceiptService receiptService = new ReceiptService();
        PrinterService printerService = new PrinterService();

        String receipt = receiptService.generateReceipt(invoice);
        printerService.print(receipt);
    }
}
