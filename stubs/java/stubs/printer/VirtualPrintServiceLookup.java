/*
 * STAND-IN for the printer device: virtual printers for machines with no printer attached.
 * Registered through META-INF/services on the test classpath only. The system property
 * virtual.printers names them (comma-separated; the first is the default printer), and each job's
 * bytes go to a new file in the folder named by virtual.printers.dir. Both are read at each call.
 */
package stubs.printer;

import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/**
 * Builds new VirtualPrinter objects from the property on every call, so two lookups never share
 * printer instances.
 */
public class VirtualPrintServiceLookup extends PrintServiceLookup {

    static final String DEFAULT_PRINTERS = "POS-80 Thermal,POS-58 Receipt,Office Laser";

    /**
     * The flavor and attributes are ignored, unlike the public contract, which returns only
     * services that support them.
     */
    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return getPrintServices();
    }

    @Override
    public PrintService[] getPrintServices() {
        List<PrintService> printers = new ArrayList<>();
        for (String name : System.getProperty("virtual.printers", DEFAULT_PRINTERS).split(",")) {
            if (!name.isBlank()) {
                printers.add(new VirtualPrinter(name.trim()));
            }
        }
        return printers.toArray(new PrintService[0]);
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        PrintService[] printers = getPrintServices();
        return printers.length > 0 ? printers[0] : null;
    }
}
