/*
 * Runs four printer diagnostics in a fixed order from main and reports each result only through
 * the logger. First it lists every serial port and tries to open and close it. Then it lists every
 * print service and tries to create a job on it. Next it writes a test string to the serial port
 * named COM8. Last it sends a small text document to the first print service found. The steps
 * share no state: each one enumerates ports or services again, and only the two test steps send
 * any data.
 */
package com.bramelia.printer.debug;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug tool to identify printer availability and status
 */
public class PrinterDebugTool {
    private static final Logger logger = LoggerFactory.getLogger(PrinterDebugTool.class);


    public static void main(String[] args) {
        logger.info("🔧 PRINTER DEBUG TOOL STARTING...");
        logger.info("=====================================");

        // Check COM ports using jSerialComm
        checkComPorts();

        // Check system printers
        checkSystemPrinters();

        // Test specific COM port
        testComPort("COM8");

        // Test system printer
        testSystemPrinter();

        logger.info("\n🏁 DEBUG COMPLETE!");
    }

    /**
     * Check all available COM ports using jSerialComm
     */
    private static void checkComPorts() {
        logger.info("\n📋 CHECKING COM PORTS");
        logger.info("====================");

        // Enumerates the serial ports present at call time; with none, the count logs 0 and the
        // loop is skipped.
        SerialPort[] ports = SerialPort.getCommPorts();
        logger.info("Found {} COM ports:", ports.length);

        for (SerialPort port : ports) {
            // %-8s and %-30s pad the names into aligned columns but do not cut longer names.
            logger.info("  Port: {} | Name: {} | Description: {}",
                    String.format("%-8s", port.getSystemPortName()),
                    String.format("%-30s", port.getDescriptivePortName()),
                    port.getPortDescription());

            // Check if port is available
            boolean canOpen = port.openPort();
            // The port is closed right after a successful open, so it is free again when
            // testComPort opens it later; a failed open is only logged and its cause is not
            // queried.
            if (canOpen) {
                logger.info("    ✅ Port can be opened");
                port.closePort();
            } else {
                logger.info("    ❌ Port cannot be opened (may be in use)");
            }
        }
    }

    /**
     * Check system printers
     */
    private static void checkSystemPrinters() {
        logger.info("\n📋 CHECKING SYSTEM PRINTERS");
        logger.info("===========================");

        // Null flavor and null attributes match every print service the lookup knows.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        logger.info("Found {} system printers:", printServices.length);

        for (PrintService service : printServices) {
            logger.info("  Printer: {}", service.getName());

            // Check supported formats
            DocFlavor[] flavors = service.getSupportedDocFlavors();
            // Only the number of supported flavors is logged, not the flavors themselves.
            logger.info("    Supported formats: {}", flavors.length);

            // Check if printer is accessible
            try {
                // The created job is discarded without printing, so success only shows that a job
                // object could be obtained.
                service.createPrintJob();
                logger.info("    ✅ Printer is accessible");
            } catch (Exception e) {
                logger.info("    ❌ Printer error: {}", e.getMessage());
            }
        }
    }

    /**
     * Test specific COM port
     */
    private static void testComPort(String portName) {
        logger.info("\n📋 TESTING COM PORT: {}", portName);
        logger.info("============================");

        // Ports are enumerated again; the match uses equals on the system port name, so it is
        // exact and case-sensitive ("com8" would not match "COM8").
        SerialPort[] ports = SerialPort.getCommPorts();
        SerialPort targetPort = null;

        // Find the specific port
        for (SerialPort port : ports) {
            if (port.getSystemPortName().equals(portName)) {
                targetPort = port;
                break;
            }
        }

        if (targetPort == null) {
            logger.info("❌ Port {} not found", portName);
            return;
        }

        logger.info("🔍 Port details:");
        logger.info("  Name: {}", targetPort.getDescriptivePortName());
        logger.info("  Description: {}", targetPort.getPortDescription());

        // Try to open the port
        try {
            // Configure port settings
            targetPort.setBaudRate(9600);
            // Settings are applied before openPort: 9600 baud, 8 data bits, 1 stop bit, no parity.
            targetPort.setNumDataBits(8);
            targetPort.setNumStopBits(1);
            targetPort.setParity(SerialPort.NO_PARITY);

            // Try to open
            boolean opened = targetPort.openPort();
            if (opened) {
                logger.info("✅ Port opened successfully");

                // Send test data
                OutputStream outputStream = targetPort.getOutputStream();

                // The three trailing newlines advance the output by three lines after the text.
                String testData = "TEST PRINT FROM DEBUG TOOL\n\n\n";

                // The text is plain ASCII, so UTF-8 gives one byte per character.
                outputStream.write(testData.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();

                logger.info("✅ Test data sent to printer");

                // Wait a bit
                Thread.sleep(2000);

                // Close port
                targetPort.closePort();
                // Closing happens only after the two-second sleep, which keeps the port open for
                // that long after the flush.
                logger.info("✅ Port closed");

            } else {
                // Nothing was opened on this branch, so nothing is closed.
                logger.info("❌ Could not open port {}", portName);
            }
        } catch (Exception e) {
            logger.error("❌ Error testing port: {}", e.getMessage(), e);
            // Runs for any failure after the lookup, including an InterruptedException from the
            // sleep, and closes the port whether or not it was opened.
            targetPort.closePort();
        }
    }

    /**
     * Test with system printer
     */
    private static void testSystemPrinter() {
        logger.info("\n📋 TESTING SYSTEM PRINTER");
        logger.info("=========================");

        // A fresh lookup, independent of the one in checkSystemPrinters.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);

        if (printServices.length == 0) {
            logger.info("❌ No system printers available");
            return;
        }

        // Try to use the first available printer
        PrintService firstService = printServices[0];
        // The printer used is whichever service the lookup returned first, not necessarily the
        // system default.
        logger.info("🎯 Testing printer: {}", firstService.getName());

        try {
            DocPrintJob printJob = firstService.createPrintJob();

            // Create test content
            String testContent = "DEBUG TEST PRINT\n" +
                    "================\n" +
                    "Time: " + new Date() + "\n" +
                    "Printer: " + firstService.getName() + "\n" +
                    "Status: Testing...\n\n\n";

            // The content is turned into raw bytes, which the stream below hands to the service.
            byte[] bytes = testContent.getBytes(StandardCharsets.UTF_8);


            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            // AUTOSENSE leaves format detection to the print service; a service that rejects it
            // throws, and that exception lands in the catch below.
            DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
            // Null means the document carries no attributes of its own.
            Doc document = new SimpleDoc(inputStream, flavor, null);

            // An empty attribute set leaves copies, media and similar options at the service
            // defaults.
            PrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet();

            // print only submits the job; returning normally does not confirm that paper came out.
            printJob.print(document, attributeSet);
            logger.info("✅ Print job sent to system printer");

        } catch (Exception e) {
            logger.error("❌ Error printing: {}", e.getMessage(), e);
        }
    }
    
}
