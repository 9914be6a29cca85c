/*
 * Turns an invoice or a theme pass job into one ESC/POS byte array and hands it to a javax.print
 * service. Both print methods build the bytes and then call send, which resolves the printer
 * through findPrinter on every call; nothing about installed printers is cached. Errors never
 * escape: each public print method logs them and returns false.
 */
package com.bramelia.printer.service;

import com.bramelia.printer.dto.InvoiceData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Prints receipts and theme pass slips as ESC/POS bytes on the installed printers (javax.print).
 */
@Service
public class ThermalPrinterService {

    private static final Logger logger = LoggerFactory.getLogger(ThermalPrinterService.class);

    /**
     * These are the ASCII ESC and GS bytes, which prefix the ESC/POS commands written below.
     */
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    @Autowired
    private ReceiptService receiptService;

    /** The installed printers whose names read as receipt or thermal printers. */
    public List<String> getAllThermalPrinterNames() {
        List<String> names = new ArrayList<>();
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (isThermal(service)) {
                names.add(service.getName());
            }
        }
        return names;
    }

    private static boolean isThermal(PrintService service) {
        // Lower-cases the name and looks for "thermal", "receipt" or "pos" at a word start:
        // "POS-80 Thermal" and "POS-58 Receipt" match, "Office Laser" does not.
        return service.getName().toLowerCase().matches(".*(thermal|receipt|\\bpos).*");
    }

    /** Prints on the optimal printer. */
    public boolean printReceipt(InvoiceData invoice) {
        return printReceipt(invoice, null);
    }

    /** Prints on the named printer; a null or empty name means the optimal printer. */
    public boolean printReceipt(InvoiceData invoice, String printerName) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ESC @ resets the printer first, so earlier print modes do not carry over; the API
            // test expects the bytes to start with ESC @ and then the header.
            ThemePassSlipBuilder.write(out, ESC, '@');
            writeLine(out, invoice.getHeaderMsg());
            out.writeBytes(receiptService.generateReceipt(invoice).getBytes(StandardCharsets.US_ASCII));
            writeLine(out, invoice.getFooterMsg());
            // The API test expects the bytes to end with ESC d 4 and then GS V 1, right after the
            // footer.
            ThemePassSlipBuilder.write(out, ESC, 'd', 4);   // feed
            ThemePassSlipBuilder.write(out, GS, 'V', 1);    // partial cut
            return send(out.toByteArray(), printerName, "receipt " + invoice.getInvoiceNo());
        } catch (Exception e) {
            // This also covers a null invoice or a failed receipt generation, so callers only ever
            // see false.
            logger.error("\u274c Receipt print failed on '{}': {}", printerName, e.getMessage());
            return false;
        }
    }

    /** Prints the job's theme pass slips; a null name means the optimal printer. */
    public boolean printThemePasses(Map<String, Object> job, String printerName) {
        try {
            return send(ThemePassSlipBuilder.build(job), printerName, "theme passes");
        } catch (Exception e) {
            logger.error("\u274c Theme pass print failed on '{}': {}", printerName, e.getMessage());
            return false;
        }
    }

    /** One line naming the printer that would be used and the thermal printers found. */
    public String getPrinterInfo() {
        // Uses the optimal-printer rule, so this names the printer that a receipt sent without a
        // name would go to.
        PrintService printer = findPrinter(null);
        List<String> thermal = getAllThermalPrinterNames();
        return "Printer: " + (printer != null ? printer.getName() : "none found")
                + " | Thermal printers (" + thermal.size() + "): " + thermal;
    }

    private boolean send(byte[] bytes, String printerName, String what) throws PrintException {
        PrintService printer = findPrinter(printerName);
        if (printer == null) {
            logger.error("\u274c No printer found for '{}'", printerName);
            return false;
        }
        // Submits the whole array as one job with no attributes; AUTOSENSE leaves the format to
        // the print service, and true means the job was handed over.
        printer.createPrintJob().print(new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
        logger.info("\u2705 Sent {} to {}", what, printer.getName());
        return true;
    }

    /** Writes the message and a newline, when there is one. */
    private static void writeLine(ByteArrayOutputStream out, String message) {
        if (message != null && !message.isEmpty()) {
            out.writeBytes((message + "\n").getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** The named printer, or for no name the first thermal printer, else the system default. */
    private PrintService findPrinter(String printerName) {
        // An empty name counts as no name.
        boolean optimal = printerName == null || printerName.isEmpty();
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            // A named lookup takes the first service whose name matches exactly, case included;
            // the optimal case takes the first thermal one in lookup order.
            if (optimal ? isThermal(service) : service.getName().equals(printerName)) {
                return service;
            }
        }
        // Only the optimal case falls back to the default, which may itself be null; an unknown
        // name gives null, and send then reports failure.
        return optimal ? PrintServiceLookup.lookupDefaultPrintService() : null;
    }
}
