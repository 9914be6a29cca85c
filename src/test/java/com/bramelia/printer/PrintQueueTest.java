/*
 * Drives the print queue through its HTTP endpoints and checks the stored PrintJob rows: submit,
 * status, agent poll, claim, completion, local processing and the repository queries. Each test
 * starts with an empty job table and a fresh printer folder. The tests treat alice and carol as
 * users of two licences, bob as unmapped and root as a super admin.
 */
package com.bramelia.printer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramelia.printer.entity.PrintJob;
import com.bramelia.printer.entity.PrintJob.PrintJobStatus;
import com.bramelia.printer.repository.PrintJobRepository;
import com.jayway.jsonpath.JsonPath;

import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
@TestPropertySource("classpath:test.properties")
class PrintQueueTest {

    /**
     * One 58 mm invoice with a single line, 2 x 50 at 5% GST, so its receipt totals 100 + 5 = 105.
     */
    static final String INVOICE = """
            {"storeName":"Queue Store","invoiceNo":"Q-1","dateTime":"16/12/26","paperWidthMm":58,"headerMsg":"Hi",
             "footerMsg":"Bye","items":[{"serialNo":1,"itemName":"Tea","qty":2,"rate":50,"gstPercent":5}]}""";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private PrintJobRepository repository;

    @BeforeEach
    void clean(@TempDir Path folder) {
        // Clears jobs left by earlier tests, so counts and oldest-job checks see only this test's
        // submissions.
        repository.deleteAll();
        // Uses a fresh temporary folder per test, so the printed files seen later come only from
        // this test.
        TestPrinters.use(folder, null);
    }

    private long submit(String user) throws Exception {
        String body = mvc.perform(post("/api/printer/queue/submit").header("X-Username", user)
                        .contentType(MediaType.APPLICATION_JSON).content(INVOICE))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // JsonPath may read the id as an Integer or a Long, so it goes through Number.
        return ((Number) JsonPath.read(body, "$.jobId")).longValue();
    }

    private void complete(long id, String result) throws Exception {
        mvc.perform(post("/api/printer/queue/complete/" + id).contentType(MediaType.APPLICATION_JSON).content(result))
                .andExpect(status().isOk());
    }

    @Test
    void submittedJobShowsInTheTenantsStatusAndItsOwnStatus() throws Exception {
        long id = submit("alice");
        // alice's tenant sees the job as pending and in its recent list; carol, on another
        // licence, sees none.
        mvc.perform(get("/api/printer/queue/status").header("X-Username", "alice"))
                .andExpect(jsonPath("$.pendingJobs").value(1))
                .andExpect(jsonPath("$.recentJobs[0].id").value(id));
        mvc.perform(get("/api/printer/queue/status").header("X-Username", "carol"))
                .andExpect(jsonPath("$.pendingJobs").value(0));
        mvc.perform(get("/api/printer/queue/job/" + id).header("X-Username", "alice"))
                .andExpect(jsonPath("$.job.status").value("PENDING"));

        // Another tenant is refused; a super admin and an unknown id are not.
        mvc.perform(get("/api/printer/queue/job/" + id).header("X-Username", "carol")).andExpect(status().isForbidden());
        // With no username the request is refused rather than answered as not found.
        mvc.perform(get("/api/printer/queue/job/" + id)).andExpect(status().isForbidden());
        // root is a super admin, so another tenant's job is visible.
        mvc.perform(get("/api/printer/queue/job/" + id).header("X-Username", "root")).andExpect(status().isOk());
        mvc.perform(get("/api/printer/queue/job/999999").header("X-Username", "alice")).andExpect(status().isNotFound());
    }

    @Test
    void submitWithoutAnyTenantIsRefused() throws Exception {
        // With neither a username nor a tenant the submit is refused, and nothing is saved.
        mvc.perform(post("/api/printer/queue/submit").contentType(MediaType.APPLICATION_JSON).content(INVOICE))
                .andExpect(status().isForbidden());
        // bob maps to no licence, and the test expects refusal even with a well-formed
        // X-Tenant-ID, whereas the print-receipt test lets bob print with one.
        mvc.perform(post("/api/printer/queue/submit").header("X-Username", "bob").header("X-Tenant-ID", "LIC-1111-2222")
                .contentType(MediaType.APPLICATION_JSON).content(INVOICE)).andExpect(status().isForbidden());
        assertThat(repository.count()).isZero();
    }

    @Test
    void agentPollsClaimsOnceAndCompletesOrFails() throws Exception {
        long first = submit("alice");
        long second = submit("alice");
        submit("carol");

        // Polling by licence number returns only alice's two jobs, oldest first, each with its
        // invoice JSON as payload.
        mvc.perform(get("/api/printer/queue/poll").param("licenseNumber", "LIC-1111-2222"))
                .andExpect(jsonPath("$.count").value(2))
                .andExpect(jsonPath("$.jobs[0].id").value(first))
                .andExpect(jsonPath("$.jobs[0].payload").value(containsString("Queue Store")));
        // A super admin without a licence sees all three jobs, carol's included.
        mvc.perform(get("/api/printer/queue/poll").header("X-Username", "root")).andExpect(jsonPath("$.count").value(3));
        mvc.perform(get("/api/printer/queue/poll")).andExpect(status().isForbidden());

        mvc.perform(post("/api/printer/queue/claim/" + first).param("agentId", "agent-1"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.job.licenseNumber").value("LIC-1111-2222"));
        // A job can be claimed once; a second agent gets 409.
        mvc.perform(post("/api/printer/queue/claim/" + first).param("agentId", "agent-2")).andExpect(status().isConflict());
        // The claimed job leaves the pending poll, so alice now sees only the second one.
        mvc.perform(get("/api/printer/queue/poll").header("X-Username", "alice")).andExpect(jsonPath("$.count").value(1));

        complete(first, "{\"success\":true,\"printerName\":\"POS-80 Thermal\"}");
        // The second job was never claimed, yet completion still records the failure and its error
        // text.
        complete(second, "{\"success\":false,\"error\":\"paper out\"}");
        PrintJob done = repository.findById(first).orElseThrow();
        assertThat(done.getStatus()).isEqualTo(PrintJobStatus.COMPLETED);
        assertThat(done.getAgentId()).isEqualTo("agent-1");
        assertThat(done.getPrinterName()).isEqualTo("POS-80 Thermal");
        PrintJob failed = repository.findById(second).orElseThrow();
        assertThat(failed.getStatus()).isEqualTo(PrintJobStatus.FAILED);
        assertThat(failed.getErrorMessage()).isEqualTo("paper out");
        mvc.perform(post("/api/printer/queue/complete/999999").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isNotFound());
    }

    @Test
    void processPrintsTheQueuedReceiptHereAndOnlyOnce() throws Exception {
        long id = submit("alice");
        // Processing prints the queued receipt in this service on the optimal printer, POS-80
        // Thermal here; a second attempt on the finished job gets 409.
        mvc.perform(post("/api/printer/queue/process/" + id)).andExpect(jsonPath("$.success").value(true));
        mvc.perform(post("/api/printer/queue/process/" + id)).andExpect(status().isConflict());

        assertThat(TestPrinters.printed()).containsOnlyKeys("POS-80 Thermal-1.prn");
        // The bytes start with ESC @ and the header, and carry the 105 total worked out for
        // INVOICE.
        assertThat(TestPrinters.printed().get("POS-80 Thermal-1.prn"))
                .contains("\u001b@Hi\n", "Queue Store", "Invoice No: Q-1", "Grand Total:                 105", "Bye\n");
        assertThat(repository.findById(id).orElseThrow().getStatus()).isEqualTo(PrintJobStatus.COMPLETED);
    }

    @Test
    void repositoryFindsTheOldestPendingJobAndDeletesOnlyOldFinishedOnes() throws Exception {
        long first = submit("alice");
        long second = submit("alice");
        long third = submit("alice");
        // With three pending jobs, the next pending one for the licence is the first submitted,
        // and another licence has none.
        assertThat(repository.findNextPendingJob("LIC-1111-2222")).get().extracting(PrintJob::getId).isEqualTo(first);
        assertThat(repository.findNextPendingJob("LIC-3333-4444")).isEmpty();

        complete(first, "{\"success\":true}");
        complete(second, "{\"success\":false}");
        // All jobs were created moments ago, so a cutoff one day back removes nothing.
        assertThat(repository.deleteOldJobs(LocalDateTime.now().minusDays(1))).isZero();
        // A cutoff just after now removes the completed and the failed job, keeps the still
        // pending third, and returns the count, 2.
        assertThat(repository.deleteOldJobs(LocalDateTime.now().plusSeconds(1))).isEqualTo(2);
        assertThat(repository.findAll()).extracting(PrintJob::getId).containsExactly(third);
    }
}
