/*
 * Prints raw text on the system default printer, falling back to the first installed one. Every
 * failure is logged and swallowed, so callers get no result.
 */
package com.bramelia.printer.service;

import java.nio.charset.StandardCharsets;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Sends plain text to the system default printer. Needs no injection, so it also works when
 * created with new.
 */
@Service
public class PrinterService {

    private static final Logger logger = LoggerFactory.getLogger(PrinterService.class);

    public void print(String text) {
        PrintService printer = PrintServiceLookup.lookupDefaultPrintService();
        if (printer == null) {
            // With no default set, this takes the first service javax.print lists, in its order;
            // with none installed, printer stays null.
            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
            printer = services.length > 0 ? services[0] : null;
        }
        if (printer == null) {
            logger.error("\u274c No printer found - nothing printed");
            return;
        }
        try {
            // Characters outside US-ASCII become '?' bytes; a null text throws here and is logged
            // below.
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            printer.createPrintJob().print(new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
            logger.info("\u2705 Printed on {}", printer.getName());
        } catch (Exception e) {
            logger.error("\u274c Print failed on {}: {}", printer.getName(), e.getMessage());
        }
    }
}
