/*
 * STAND-IN for a printer device: one virtual printer of VirtualPrintServiceLookup. Its jobs write
 * the document's bytes to a new file "<printer name>-<n>.prn" in virtual.printers.dir
 * (default target/virtual-printers).
 */
package stubs.printer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Reports no attributes, not even its own name, and keeps no listeners, so the only trace a job
 * leaves is the file it writes.
 */
public class VirtualPrinter implements PrintService {

    private static final DocFlavor[] FLAVORS = {DocFlavor.BYTE_ARRAY.AUTOSENSE, DocFlavor.INPUT_STREAM.AUTOSENSE};

    private final String name;

    VirtualPrinter(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DocPrintJob createPrintJob() {
        return new DocPrintJob() {
            @Override
            public PrintService getPrintService() {
                return VirtualPrinter.this;
            }

            // The request attributes, such as copies, are ignored, and print data that is neither
            // a byte array nor an InputStream fails with a PrintException.
            @Override
            public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
                try {
                    Object data = doc.getPrintData();
                    byte[] bytes = data instanceof byte[] b ? b : ((InputStream) data).readAllBytes();
                    Path dir = Path.of(System.getProperty("virtual.printers.dir", "target/virtual-printers"));
                    Files.createDirectories(dir);
                    for (int n = 1; ; n++) {
                        try {
                            Files.write(dir.resolve(name + "-" + n + ".prn"), bytes, StandardOpenOption.CREATE_NEW);
                            return;
                        } catch (FileAlreadyExistsException taken) {
                            // next number
                        }
                    }
                } catch (IOException | ClassCastException e) {
                    throw new PrintException(e);
                }
            }

            @Override
            public PrintJobAttributeSet getAttributes() {
                return null;
            }

            // Listeners are dropped, so no job events such as completion are ever sent, unlike a
            // real print job.
            @Override
            public void addPrintJobListener(PrintJobListener listener) { }

            @Override
            public void removePrintJobListener(PrintJobListener listener) { }

            @Override
            public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) { }

            @Override
            public void removePrintJobAttributeListener(PrintJobAttributeListener listener) { }
        };
    }

    @Override
    public DocFlavor[] getSupportedDocFlavors() {
        return FLAVORS.clone();
    }

    @Override
    public boolean isDocFlavorSupported(DocFlavor flavor) {
        return flavor != null && (flavor.equals(FLAVORS[0]) || flavor.equals(FLAVORS[1]));
    }

    @Override
    public PrintServiceAttributeSet getAttributes() {
        return new HashPrintServiceAttributeSet();
    }

    @Override
    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return null;
    }

    @Override
    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[0];
    }

    @Override
    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return false;
    }

    @Override
    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return null;
    }

    @Override
    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor,
            AttributeSet attributes) {
        return null;
    }

    @Override
    public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
        return false;
    }

    @Override
    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    @Override
    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }

    @Override
    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) { }

    @Override
    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) { }
}
