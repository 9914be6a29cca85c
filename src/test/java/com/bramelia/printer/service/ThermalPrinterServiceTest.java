/*
 * Runs ThermalPrinterService inside a Spring context, with virtual printers pointed at a temporary
 * folder. It checks which printer names count as thermal and which printer a receipt goes to when
 * none or an empty name is given. It also checks that an unknown printer or an empty printer list
 * gives false and leaves no file.
 */
package com.bramelia.printer.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.bramelia.printer.TestPrinters;
import com.bramelia.printer.dto.InvoiceData;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;

@SpringBootTest
@TestPropertySource("classpath:test.properties")
class ThermalPrinterServiceTest {

    @Autowired
    private ThermalPrinterService service;

    @TempDir
    Path folder;

    /**
     * An empty item list is enough here, because only where the job lands is checked.
     */
    private static InvoiceData invoice() {
        InvoiceData invoice = new InvoiceData();
        invoice.setStoreName("Demo Store");
        invoice.setItems(List.of());
        return invoice;
    }

    @Test
    void thermalPrintersAreThoseNamedThermalReceiptOrPos() {
        // Deposit Slips is left out even though "pos" occurs inside "Deposit", and the kept names
        // stay in list order.
        TestPrinters.use(folder, "Receipt Star,Deposit Slips,EPSON TM-T20 thermal,POS58 Printer,Office Laser");
        assertThat(service.getAllThermalPrinterNames())
                .containsExactly("Receipt Star", "EPSON TM-T20 thermal", "POS58 Printer");
    }

    @Test
    void theOptimalPrinterIsTheFirstThermalOneElseTheSystemDefault() {
        // POS-58 Receipt wins over POS-80 Thermal only because it is listed first.
        TestPrinters.use(folder, "Office Laser,POS-58 Receipt,POS-80 Thermal");
        assertThat(service.printReceipt(invoice())).isTrue();
        TestPrinters.use(folder, "Office Laser,Label Writer");
        // An empty printer name is treated like no name: with no thermal printer listed, the job
        // goes to Office Laser, the first and default one.
        assertThat(service.printReceipt(invoice(), "")).isTrue();
        assertThat(TestPrinters.printed()).containsOnlyKeys("POS-58 Receipt-1.prn", "Office Laser-1.prn");
    }

    @Test
    void anUnknownPrinterOrNoPrinterAtAllGivesFalse() {
        TestPrinters.use(folder, "POS-80 Thermal");
        // A named printer that does not exist gives false instead of falling back to another
        // printer.
        assertThat(service.printReceipt(invoice(), "Nope")).isFalse();
        assertThat(service.printThemePasses(Map.of("passes", List.of()), "Nope")).isFalse();
        // An empty string leaves no printers at all, unlike null, which restores the default list.
        TestPrinters.use(folder, "");
        assertThat(service.printReceipt(invoice())).isFalse();
        assertThat(TestPrinters.printed()).isEmpty();
    }
}
