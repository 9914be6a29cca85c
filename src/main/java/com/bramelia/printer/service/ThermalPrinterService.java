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

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    @Autowired
    private ReceiptService receiptService;

    /** The installed printers whose names read as receipt or thermal printers. */
    public List<String> getAllThermalPrinterNames() {
        List<String> names = new ArrayList<>();
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (service.getName().toLowerCase().matches(".*(thermal|receipt|\\bpos).*")) {
                names.add(service.getName());
            }
        }
        return names;
    }

    /** Prints on the optimal printer. */
    public boolean printReceipt(InvoiceData invoice) {
        return printReceipt(invoice, null);
    }

    /** Prints on the named printer; a null or empty name means the optimal printer. */
    public boolean printReceipt(InvoiceData invoice, String printerName) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ThemePassSlipBuilder.write(out, ESC, '@');
            if (invoice.getHeaderMsg() != null && !invoice.getHeaderMsg().isEmpty()) {
                out.writeBytes((invoice.getHeaderMsg() + "\n").getBytes(StandardCharsets.US_ASCII));
            }
            out.writeBytes(receiptService.generateReceipt(invoice).getBytes(StandardCharsets.US_ASCII));
            if (invoice.getFooterMsg() != null && !invoice.getFooterMsg().isEmpty()) {
                out.writeBytes((invoice.getFooterMsg() + "\n").getBytes(StandardCharsets.US_ASCII));
            }
            ThemePassSlipBuilder.write(out, ESC, 'd', 4);   // feed
            ThemePassSlipBuilder.write(out, GS, 'V', 1);    // partial cut
            return send(out.toByteArray(), printerName, "receipt " + invoice.getInvoiceNo());
        } catch (Exception e) {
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
        printer.createPrintJob().print(new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
        logger.info("\u2705 Sent {} to {}", what, printer.getName());
        return true;
    }

    /** The named printer, or for no name the first thermal printer, else the system default. */
    private PrintService findPrinter(String printerName) {
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        if (printerName == null || printerName.isEmpty()) {
            List<String> thermal = getAllThermalPrinterNames();
            if (thermal.isEmpty()) {
                return PrintServiceLookup.lookupDefaultPrintService();
            }
            printerName = thermal.get(0);
        }
        for (PrintService service : services) {
            if (service.getName().equals(printerName)) {
                return service;
            }
        }
        return null;
    }
}
