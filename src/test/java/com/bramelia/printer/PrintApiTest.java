package com.bramelia.printer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramelia.printer.dto.InvoiceData;
import com.bramelia.printer.dto.InvoiceItem;
import com.bramelia.printer.service.ReceiptService_Simple;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
@TestPropertySource("classpath:test.properties")
class PrintApiTest {

    static final String RECEIPT = """
            {"storeName":"Demo Store","headerMsg":"Welcome!","footerMsg":"Visit again","invoiceNo":"INV-1","paperWidthMm":80,%s
             "items":[{"itemName":"Tea","qty":2,"rate":50,"gstPercent":5,"categoryLabel":"food"},
                      {"itemName":"Mug","qty":1,"rate":200,"gstPercent":18}]}""";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ApplicationContext context;

    @BeforeEach
    void printers(@TempDir Path folder) {
        TestPrinters.use(folder, null);
    }

    private ResultActions print(String user, String tenant, String modeJson) throws Exception {
        var request = post("/api/printer/print-receipt").contentType(MediaType.APPLICATION_JSON)
                .content(RECEIPT.formatted(modeJson));
        if (user != null) request.header("X-Username", user);
        if (tenant != null) request.header("X-Tenant-ID", tenant);
        return mvc.perform(request);
    }

    private static String body(ResultActions result) throws Exception {
        return result.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void printsAReceiptOnTheOptimalPrinterANamedOneAListAndAllThermalPrinters() throws Exception {
        assertThat(body(print("alice", "LIC-1111-2222", "").andExpect(status().isOk())
                .andExpect(header().string("X-Printers-Used", "1")))).contains("printed successfully");
        String receipt = TestPrinters.printed().get("POS-80 Thermal-1.prn");
        assertThat(receipt).startsWith("\u001b@Welcome!\n").endsWith("Visit again\n\u001bd\u0004\u001dV\u0001")
                .contains("Demo Store", "GST @5% (food):                5", "Grand Total:                 341");

        print("alice", "LIC-1111-2222", "\"printerName\":\"Office Laser\",").andExpect(status().isOk());
        assertThat(body(print("alice", "LIC-1111-2222", "\"printerNames\":[\"POS-58 Receipt\",\"Office Laser\"],")))
                .contains("Summary: 2/2 successful");
        print("alice", "LIC-1111-2222", "\"printToAll\":true,").andExpect(header().string("X-Printers-Used", "2"));

        assertThat(TestPrinters.printed()).containsOnlyKeys("POS-80 Thermal-1.prn", "POS-80 Thermal-2.prn",
                "POS-58 Receipt-1.prn", "POS-58 Receipt-2.prn", "Office Laser-1.prn", "Office Laser-2.prn");
    }

    @Test
    void printingToAnUnknownPrinterAnswersTheFailureText() throws Exception {
        assertThat(body(print("alice", "LIC-1111-2222", "\"printerName\":\"Nope\",")
                .andExpect(status().isInternalServerError()).andExpect(header().string("X-Print-Status", "FAILED"))))
                .isEqualTo("\u274c Failed to print receipt to Nope");
        print("root", "LIC-9999-0000", "\"printerNames\":[\"Nope\"],").andExpect(status().isInternalServerError());
        assertThat(TestPrinters.printed()).isEmpty();
    }

    @Test
    void printReceiptChecksTheTenant() throws Exception {
        print(null, "LIC-1111-2222", "").andExpect(status().isUnauthorized())
                .andExpect(header().string("X-Error", "MISSING_USERNAME"));
        print("alice", null, "").andExpect(status().isUnauthorized())
                .andExpect(header().string("X-Error", "MISSING_TENANT_ID"));
        print("bob", "not-a-licence", "").andExpect(status().isUnauthorized())
                .andExpect(header().string("X-Error", "INVALID_CREDENTIALS"));
        print("alice", "LIC-3333-4444", "").andExpect(status().isForbidden())
                .andExpect(header().string("X-Error", "CROSS_TENANT_ACCESS_DENIED"));
        assertThat(TestPrinters.printed()).isEmpty();

        // An unmapped user with a well-formed licence prints for it; a super admin for any tenant, on the chosen printer.
        print("bob", "LIC-5555-6666", "").andExpect(status().isOk())
                .andExpect(header().string("X-Tenant-ID", "LIC-5555-6666"));
        print("root", "LIC-9999-0000", "\"printerName\":\"POS-58 Receipt\",").andExpect(status().isOk())
                .andExpect(header().string("X-Access-Type", "SUPER_ADMIN"));
        assertThat(TestPrinters.printed()).containsOnlyKeys("POS-80 Thermal-1.prn", "POS-58 Receipt-1.prn");
    }

    @Test
    void printerStatusAndInfoNameTheTenantAndThePrinters() throws Exception {
        assertThat(body(mvc.perform(get("/api/printer/printer-status").header("X-Username", "alice")
                .header("X-Tenant-ID", "LIC-1111-2222")))).endsWith("available (tenant: LIC-1111-2222)");
        assertThat(body(mvc.perform(get("/api/printer/printer-info").header("X-Username", "carol")
                .header("X-Tenant-ID", "LIC-3333-4444")))).isEqualTo(
                "Printer: POS-80 Thermal | Thermal printers (2): [POS-80 Thermal, POS-58 Receipt] (tenant: LIC-3333-4444)");
    }

    @Test
    void testPrintUsesEightyMillimetresForAnEightyPrinterElseFiftyEight() throws Exception {
        assertThat(body(mvc.perform(post("/api/printer/test-print").param("printerName", "POS-80 Thermal")
                .header("X-Username", "alice")).andExpect(status().isOk()))).contains("sent to POS-80 Thermal");
        mvc.perform(post("/api/printer/test-print").header("X-Username", "alice")).andExpect(status().isOk());
        mvc.perform(post("/api/printer/test-print")).andExpect(status().isForbidden());
        mvc.perform(post("/api/printer/test-print").header("X-Username", "bob")).andExpect(status().isForbidden());
        assertThat(TestPrinters.printed()).hasSize(2);

        assertThat(TestPrinters.printed().get("POS-80 Thermal-1.prn")).contains("=== TEST PRINT ===", "\n" + "-".repeat(48) + "\n");
        assertThat(TestPrinters.printed().get("POS-80 Thermal-2.prn")).contains("\n" + "-".repeat(32) + "\n")
                .doesNotContain("-".repeat(33));
    }

    @Test
    void receiptPreviewIsTheReceiptTextAndPrintsNothing() throws Exception {
        String preview = body(mvc.perform(post("/api/printer/test-receipt-format").header("X-Username", "alice")
                .contentType(MediaType.APPLICATION_JSON).content(RECEIPT.formatted(""))));
        assertThat(preview).contains("Demo Store", "Invoice No: INV-1", "Sub Total:                   300",
                "GST @5% (food):                5", "Payable Amount:              341");
        assertThat(TestPrinters.printed()).isEmpty();
    }

    @Test
    void healthEndpointsAnswer() throws Exception {
        mvc.perform(get("/api/health")).andExpect(jsonPath("$.status").value("UP"))
                .andExpect(jsonPath("$.service").value("Printer Service"))
                .andExpect(jsonPath("$.mainTenantTable").value("print_jobs"))
                .andExpect(jsonPath("$.capabilities[0]").value("receipt_printing"));
        mvc.perform(get("/api/printer/health")).andExpect(jsonPath("$.status").value("UP"))
                .andExpect(jsonPath("$.cloud.connected").value(false));
        mvc.perform(get("/api/printer/cloud-status")).andExpect(jsonPath("$.status").value("DISCONNECTED"))
                .andExpect(jsonPath("$.cloudEnabled").value(false));
    }

    @Test
    void simpleReceiptServiceBeanGivesThePlainReceipt() {
        InvoiceItem tea = new InvoiceItem();
        tea.setSerialNo(1);
        tea.setItemName("Masala Tea Large");
        tea.setQty(3);
        tea.setRate(40);
        tea.setGstPercent(5);
        InvoiceData invoice = new InvoiceData();
        invoice.setStoreName("Demo Store");
        invoice.setPaperWidthMm(58);
        invoice.setItems(List.of(tea));

        String text = context.getBean("simpleReceiptService", ReceiptService_Simple.class).generateReceipt(invoice);
        assertThat(text).contains("           DEMO STORE\n", "TAX INVOICE", "Printed By: System",
                "1   Masala Tea   3     40      120", "GST @5%:                       6", "Grand Total:                 126");
    }
}
