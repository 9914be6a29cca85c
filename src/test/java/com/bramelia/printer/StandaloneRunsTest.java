/*
 * Runs the two command-line entry points, the sample receipt print and the debug test page,
 * against virtual printers writing into a temporary folder. Each test then checks which printer
 * file was written and what text it holds.
 */
package com.bramelia.printer;

import static org.assertj.core.api.Assertions.assertThat;

import com.bramelia.printer.debug.PrinterDebugTool;
import com.bramelia.printer.runner.PrintTest;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandaloneRunsTest {

    @Test
    void printTestSendsItsSampleReceiptToTheDefaultPrinter(@TempDir Path folder) {
        // The list names two printers, and the test expects only the first listed one, Office
        // Laser, to receive a file.
        TestPrinters.use(folder, "Office Laser,POS-80 Thermal");
        PrintTest.main(new String[0]);
        // Files are named printer plus job count, so one job on a printer gives "-1.prn".
        assertThat(TestPrinters.printed()).containsOnlyKeys("Office Laser-1.prn");
        assertThat(TestPrinters.printed().get("Office Laser-1.prn")).contains("DEMO STORE", "Invoice No: INV/001",
                "GST @18% (item):             270", "GST @12% (item):              60", "Grand Total:                2645");
    }

    @Test
    void debugToolSendsItsTestPageWithRealNewlinesToTheFirstPrinter(@TempDir Path folder) {
        // Passing null clears the printer list, so the virtual printers use their own default
        // list, whose first entry the test expects to be POS-80 Thermal.
        TestPrinters.use(folder, null);
        PrinterDebugTool.main(new String[0]);
        assertThat(TestPrinters.printed()).containsOnlyKeys("POS-80 Thermal-1.prn");
        // The doesNotContain check looks for a literal backslash followed by n, which would mean
        // escape sequences were printed as text instead of line breaks.
        assertThat(TestPrinters.printed().get("POS-80 Thermal-1.prn"))
                .startsWith("DEBUG TEST PRINT\n================\n").contains("Printer: POS-80 Thermal\n")
                .doesNotContain("\\n");
    }
}
