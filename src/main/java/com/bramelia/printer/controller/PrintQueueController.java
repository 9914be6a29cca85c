/*
 * Exposes a per-tenant receipt print queue over REST, backed by PrintJob rows in
 * PrintJobRepository. A client submits an InvoiceData, which is serialized to JSON and stored as a
 * PENDING job. A printer agent then polls for PENDING jobs, claims one through the repository's
 * conditional update (moving it to PROCESSING) and reports back through completeJob, which sets
 * COMPLETED or FAILED. processJobLocally runs claim, print and complete in a single call using
 * ThermalPrinterService. Tenant identity comes from the X-Username and X-Tenant-ID headers via
 * extractTenantId: super admins choose a tenant explicitly, while other users are mapped through
 * TenantMappingService.
 */
package com.bramelia.printer.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bramelia.common.tenant.TenantMappingService;
import com.bramelia.printer.dto.InvoiceData;
import com.bramelia.printer.entity.PrintJob;
import com.bramelia.printer.repository.PrintJobRepository;
import com.bramelia.printer.service.ThermalPrinterService;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Active in every profile except agent, so a process started with the agent profile does not serve
 * this queue API; cross-origin browser calls are accepted only from the single configured origin.
 */
@RestController
@RequestMapping("/api/printer/queue")
@CrossOrigin(origins = "https://app.receiptdesk.example")
@Profile("!agent") // Exclude from agent deployment
public class PrintQueueController {
    private static final Logger logger = LoggerFactory.getLogger(PrintQueueController.class);
    
    /**
     * Stores jobs and provides the claimJob and completeJob updates, whose returned row counts
     * decide between success, 409 and 404 below.
     */
    @Autowired
    private PrintJobRepository printJobRepository;
    
    /**
     * Used only by processJobLocally, to print on the host running this service.
     */
    @Autowired
    private ThermalPrinterService thermalPrinterService;
    
    /**
     * Writes InvoiceData into the job payload on submit and reads it back in processJobLocally, so
     * both ends depend on the same InvoiceData JSON shape.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Resolves usernames to tenant license numbers and answers every super-admin check in this
     * controller.
     */
    @Autowired
    private TenantMappingService tenantMappingService;
    
    /**
     * Submit a print job to the queue
     */
    @PostMapping("/submit")
    public ResponseEntity<?> submitPrintJob(@RequestBody InvoiceData invoiceData, HttpServletRequest request) {
        try {
            String tenantId = extractTenantId(request);
            String username = request.getHeader("X-Username");
            
            // A null tenant covers a missing X-Username header, a user the mapping service cannot
            // place, and a super admin who sent no X-Tenant-ID; past this check username is
            // therefore always non-null.
            if (tenantId == null) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(Map.of("success", false, "message", "Tenant ID required"));
            }
            
            logger.info("📤 QUEUE: Submitting print job for tenant '{}' by user '{}'", tenantId, username);
            
            // Serialize invoice data
            String payload = objectMapper.writeValueAsString(invoiceData);
            
            // Create print job
            PrintJob job = new PrintJob();
            // The tenant ID is stored in the licenseNumber column, which every tenant-scoped query
            // in this controller filters on.
            job.setLicenseNumber(tenantId);
            // Only RECEIPT jobs are created here, and processJobLocally always reads a payload
            // back as InvoiceData.
            job.setJobType("RECEIPT");
            job.setPayload(payload);
            job.setCreatedBy(username);
            // PENDING makes the job visible to pollForJobs and counted in getQueueStatus until an
            // agent claims it.
            job.setStatus(PrintJob.PrintJobStatus.PENDING);
            
            // The instance returned by save carries the generated id that is reported back as
            // jobId.
            PrintJob savedJob = printJobRepository.save(job);
            
            logger.info("✅ QUEUE: Print job #{} submitted successfully for tenant '{}'", savedJob.getId(), tenantId);
            
            // Map.of rejects null values, so every entry here must be non-null; the id comes from
            // the save above.
            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "message", "Print job queued successfully",
                    "jobId", savedJob.getId(),
                    "status", "PENDING",
                    "info", "The receipt will be printed when the local printer agent picks up this job."
            ));
            
        } catch (Exception e) {
            // Any failure, whether in serialization or persistence, is logged with its stack trace
            // and reported as a generic 500 that does not include the exception text.
            logger.error("❌ QUEUE: Failed to submit print job: {}", e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("success", false, "message", "Failed to queue print job"));
        }
    }
    
    /**
     * Get print queue status for tenant
     */
    @GetMapping("/status")
    public ResponseEntity<?> getQueueStatus(HttpServletRequest request) {
        try {
            String tenantId = extractTenantId(request);
            
            if (tenantId == null) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(Map.of("success", false, "message", "Tenant ID required"));
            }
            
            // The count covers all PENDING jobs of the tenant, while the list holds only the 10
            // newest jobs of any status. With 15 pending jobs, pendingJobs reads 15 but at most 10
            // appear.
            long pendingCount = printJobRepository.countByLicenseNumberAndStatus(tenantId, PrintJob.PrintJobStatus.PENDING);
            List<PrintJob> recentJobs = printJobRepository.findTop10ByLicenseNumberOrderByCreatedAtDesc(tenantId);
            
            List<Map<String, Object>> jobsList = new ArrayList<>();
            for (PrintJob job : recentJobs) {
                Map<String, Object> jobMap = new HashMap<>();
                jobMap.put("id", job.getId());
                jobMap.put("type", job.getJobType());
                // getStatus and getCreatedAt are dereferenced directly, so a job missing either
                // throws and the whole request becomes a 500.
                jobMap.put("status", job.getStatus().toString());
                jobMap.put("createdAt", job.getCreatedAt().toString());
                jobMap.put("completedAt", job.getCompletedAt() != null ? job.getCompletedAt().toString() : null);
                jobMap.put("printerName", job.getPrinterName());
                jobMap.put("error", job.getErrorMessage());
                jobsList.add(jobMap);
            }
            
            // Map.of is usable for the outer body because pendingCount is a primitive and jobsList
            // is never null.
            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "pendingJobs", pendingCount,
                    "recentJobs", jobsList
            ));
            
        } catch (Exception e) {
            logger.error("❌ Failed to get queue status", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("success", false, "message", "Failed to retrieve queue status"));
        }
    }
    
    /**
     * Get detailed status of a specific print job
     */
    @GetMapping("/job/{jobId}")
    public ResponseEntity<?> getJobStatus(@PathVariable Long jobId, HttpServletRequest request) {
        try {
            String tenantId = extractTenantId(request);
            // The job is loaded by id alone, so an unknown id gives 404 before any tenant check
            // runs.
            Optional<PrintJob> jobOpt = printJobRepository.findById(jobId);
            
            if (jobOpt.isEmpty()) {
                return ResponseEntity.notFound().build();
            }
            
            // Access needs the job's tenant to equal the caller's resolved tenant, or the caller
            // to be a super admin. A null tenantId never equals a stored license number, so a
            // caller with no resolved tenant passes only through the super-admin check.
            PrintJob job = jobOpt.get();
            
            // Check tenant access
            if (!job.getLicenseNumber().equals(tenantId) &&
                !isSuperAdmin(request.getHeader("X-Username"))) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(Map.of("success", false, "message", "Access denied"));
            }
            
            // HashMap, since several of these values may be null
            Map<String, Object> jobMap = new HashMap<>();
            jobMap.put("id", job.getId());
            jobMap.put("status", job.getStatus().toString());
            jobMap.put("type", job.getJobType());
            jobMap.put("createdAt", job.getCreatedAt().toString());
            // Unlike the queue-status list, this view also reports processedAt.
            jobMap.put("processedAt", job.getProcessedAt() != null ? job.getProcessedAt().toString() : null);
            jobMap.put("completedAt", job.getCompletedAt() != null ? job.getCompletedAt().toString() : null);
            jobMap.put("printerName", job.getPrinterName());
            jobMap.put("error", job.getErrorMessage());
            
            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "job", jobMap
            ));
            
        } catch (Exception e) {
            logger.error("❌ Failed to get job status", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("success", false, "message", "Failed to retrieve job status"));
        }
    }
    
    /**
     * Polling endpoint for printer agent
     * Returns pending jobs immediately, or an empty list if there are none
     */
    @GetMapping("/poll")
    public ResponseEntity<?> pollForJobs(@RequestParam(required = false) String licenseNumber, 
                                        @RequestParam(required = false) String agentId,
                                        HttpServletRequest request) {
        try {
            // Extract tenant ID from request or use provided licenseNumber
            String tenantId = licenseNumber != null ? licenseNumber : extractTenantId(request);
            
            // The tenant comes from the licenseNumber query parameter when present, and from the
            // headers as in the other endpoints otherwise.
            logger.debug("🔍 POLL: Agent '{}' polling for jobs (tenant: {})", agentId, tenantId);

            // Only a super admin may poll without a tenant
            if (tenantId == null && !isSuperAdmin(request.getHeader("X-Username"))) {
                // Reached only when neither the parameter nor the headers produced a tenant and
                // the caller is not a super admin.
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(Map.of("success", false, "message", "Tenant ID required"));
            }
            
            // Check for pending jobs
            List<PrintJob> pendingJobs;
            // With a tenant, only that tenant's PENDING jobs are returned; without one (super
            // admin only), the PENDING jobs of all tenants are returned. Both lists are sorted
            // oldest first, so agents receive jobs in submission order.
            if (tenantId != null) {
                pendingJobs = printJobRepository.findByLicenseNumberAndStatusOrderByCreatedAtAsc(tenantId, PrintJob.PrintJobStatus.PENDING);
            } else {
                // A super admin without a tenant polls all tenants
                pendingJobs = printJobRepository.findByStatusOrderByCreatedAtAsc(PrintJob.PrintJobStatus.PENDING);
            }
            
            // If jobs available, return immediately
            if (!pendingJobs.isEmpty()) {
                // Each entry carries licenseNumber, so an all-tenant poll can tell jobs apart, and
                // carries the full payload, so the agent needs no further fetch to print.
                List<Map<String, Object>> jobsList = new ArrayList<>();
                for (PrintJob job : pendingJobs) {
                    Map<String, Object> jobMap = new HashMap<>();
                    jobMap.put("id", job.getId());
                    jobMap.put("licenseNumber", job.getLicenseNumber());
                    jobMap.put("type", job.getJobType());
                    jobMap.put("payload", job.getPayload());
                    jobMap.put("createdAt", job.getCreatedAt().toString());
                    jobMap.put("createdBy", job.getCreatedBy());
                    jobsList.add(jobMap);
                }
                
                // Polling does not change job status, so the same jobs come back on every poll
                // until each one is claimed.
                logger.info("📥 POLL: Returning {} pending jobs for tenant '{}'", pendingJobs.size(), tenantId);
                // count appears only in this branch; the empty response omits it.
                return ResponseEntity.ok(Map.of(
                        "success", true,
                        "hasJobs", true,
                        "count", pendingJobs.size(),
                        "jobs", jobsList
                ));
            }
            
            // No jobs available - return empty response
            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "hasJobs", false,
                    "jobs", Collections.emptyList()
            ));
            
        } catch (Exception e) {
            logger.error("❌ POLL: Failed to poll for jobs", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("success", false, "message", "Failed to poll for print jobs"));
        }
    }
    
    /**
     * Claim a print job for processing (called by printer agent)
     * Atomically marks job as PROCESSING to prevent duplicate processing
     */
    @PostMapping("/claim/{jobId}")
    public ResponseEntity<?> claimJob(@PathVariable Long jobId, 
                                     @RequestParam(required = false) String agentId,
                                     HttpServletRequest request) {
        try {
            // Without agentId, the caller's remote address is recorded as the claimant.
            String agent = agentId != null ? agentId : request.getRemoteAddr();
            
            // Atomically claim job
            int updated = printJobRepository.claimJob(jobId, PrintJob.PrintJobStatus.PROCESSING, LocalDateTime.now(), agent);
            
            // An update count of 0 is reported as a 409 whether the job was already claimed or
            // never existed; the response does not tell the two apart.
            if (updated == 0) {
                // Job already claimed or doesn't exist
                logger.warn("⚠️ CLAIM: Job #{} already claimed or not found", jobId);
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(Map.of("success", false, "message", "Job already claimed or not found"));
            }
            
            // Fetch the claimed job to return details
            Optional<PrintJob> jobOpt = printJobRepository.findById(jobId);
            // If the row cannot be read back after a successful claim, the code falls through to a
            // bare success response without job details.
            if (jobOpt.isPresent()) {
                PrintJob job = jobOpt.get();
                logger.info("🔒 CLAIM: Agent '{}' claimed job #{} for tenant '{}'", agent, jobId, job.getLicenseNumber());
                
                // Map.of rejects nulls, so a job with a null type, payload or license number turns
                // this into a 500 after the status has already become PROCESSING.
                return ResponseEntity.ok(Map.of(
                        "success", true,
                        "message", "Job claimed successfully",
                        "job", Map.of(
                                "id", job.getId(),
                                "type", job.getJobType(),
                                "payload", job.getPayload(),
                                "licenseNumber", job.getLicenseNumber()
                        )
                ));
            }
            
            return ResponseEntity.ok(Map.of("success", true, "message", "Job claimed"));
            
        } catch (Exception e) {
            logger.error("❌ CLAIM: Failed to claim job", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("success", false, "message", "Failed to claim print job"));
        }
    }
    
    /**
     * Mark a print job as completed or failed (called by printer agent after printing)
     */
    @PostMapping("/complete/{jobId}")
    public ResponseEntity<?> completeJob(@PathVariable Long jobId, 
                                        @RequestBody Map<String, Object> result,
                                        HttpServletRequest request) {
        try {
            // Only a JSON boolean true counts as success. A missing key, false, or the string
            // "true" all mark the job FAILED.
            boolean success = Boolean.TRUE.equals(result.get("success"));
            // Both values are cast directly, so a non-string printerName or error throws
            // ClassCastException and yields a 500.
            String printerName = (String) result.get("printerName");
            String errorMessage = (String) result.get("error");
            
            PrintJob.PrintJobStatus status = success ? PrintJob.PrintJobStatus.COMPLETED : PrintJob.PrintJobStatus.FAILED;
            
            int updated = printJobRepository.completeJob(jobId, status, LocalDateTime.now(), printerName, errorMessage);
            
            // 0 updated rows is reported as 404; the handler sets the status from the body alone
            // and does not look at the job's current status.
            if (updated == 0) {
                logger.warn("⚠️ COMPLETE: Job #{} not found", jobId);
                return ResponseEntity.notFound().build();
            }
            
            logger.info("✅ COMPLETE: Job #{} marked as {} (printer: {})", jobId, status, printerName);
            
            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "message", "Job marked as " + status,
                    "jobId", jobId
            ));
            
        } catch (Exception e) {
            logger.error("❌ COMPLETE: Failed to complete job", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("success", false, "message", "Failed to complete print job"));
        }
    }

    /**
     * Process a queued receipt job locally on this service host.
     * - Atomically claim the job as PROCESSING
     * - Deserialize payload into InvoiceData
     * - Use ThermalPrinterService to print the receipt
     * - Mark job COMPLETED or FAILED accordingly
     */
    @PostMapping("/process/{jobId}")
    public ResponseEntity<?> processJobLocally(@PathVariable Long jobId,
                                              @RequestParam(required = false) String agentId,
                                              HttpServletRequest request) {
        try {
            // This uses the same repository claim as claimJob, so a job already claimed makes this
            // return 409 and nothing is printed.
            String agent = agentId != null ? agentId : "local-agent";

            // Claim job atomically
            int claimed = printJobRepository.claimJob(jobId, PrintJob.PrintJobStatus.PROCESSING, LocalDateTime.now(), agent);
            if (claimed == 0) {
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(Map.of("success", false, "message", "Job already claimed or not found"));
            }

            Optional<PrintJob> jobOpt = printJobRepository.findById(jobId);
            // This 404 follows a successful claim that could not be read back, and it returns
            // without completing the job, which is left PROCESSING.
            if (jobOpt.isEmpty()) {
                return ResponseEntity.notFound().build();
            }
            // The payload is parsed as InvoiceData regardless of job type; a parse failure lands
            // in the catch, which marks the job FAILED.
            PrintJob job = jobOpt.get();

            logger.info("🖨️ PROCESS: Processing job #{} for tenant '{}'", jobId, job.getLicenseNumber());

            // Deserialize invoice data
            InvoiceData invoiceData = objectMapper.readValue(job.getPayload(), InvoiceData.class);

            // Print via existing local printer service
            boolean success = thermalPrinterService.printReceipt(invoiceData);

            // Complete job
            String printerName = "thermal-printer";
            // A false result from printReceipt is recorded with this fixed message; no reason from
            // the printer service reaches the job.
            String errorMessage = success ? null : "Print operation failed";
            PrintJob.PrintJobStatus status = success ? PrintJob.PrintJobStatus.COMPLETED : PrintJob.PrintJobStatus.FAILED;
            // The update count is ignored here, because the claim above already established that
            // the row exists.
            printJobRepository.completeJob(jobId, status, LocalDateTime.now(), printerName, errorMessage);

            logger.info("✅ PROCESS: Job #{} completed with status {}", jobId, status);

            // A failed print still returns HTTP 200, with the outcome given in success; only
            // exceptions produce a 500.
            return ResponseEntity.ok(Map.of(
                    "success", success,
                    "message", success ? "Receipt printed successfully" : "Print failed: " + errorMessage,
                    "jobId", jobId,
                    "printer", printerName
            ));
        } catch (Exception e) {
            logger.error("❌ PROCESS: Failed to process job: {}", e.getMessage(), e);
            // Any exception after the claim, including from deserialization, printing or the
            // completion update, marks the job FAILED with the exception message, so it does not
            // stay PROCESSING. This also runs when the claim itself threw. If this update fails
            // too, the failure is only logged.
            try {
                printJobRepository.completeJob(jobId, PrintJob.PrintJobStatus.FAILED, LocalDateTime.now(), null, e.getMessage());
            } catch (Exception ex) {
                logger.error("Failed to mark job as failed: {}", ex.getMessage());
            }
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("success", false, "message", "Failed to process print job"));
        }
    }
    
    /**
     * Extract tenant ID from request headers
     */
    private String extractTenantId(HttpServletRequest request) {
        // Resolution order: a super admin gets X-Tenant-ID exactly as sent, or null if it is
        // absent. Any other named user gets the mapped license, and the X-Tenant-ID header is
        // ignored. A request with no X-Username gets null. For example, a non-admin user sending
        // X-Tenant-ID T9 still receives mapUserToLicense of their own name.
        String username = request.getHeader("X-Username");
        String providedTenantId = request.getHeader("X-Tenant-ID");
        
        // For super admin, use provided tenant ID directly
        if (username != null && isSuperAdmin(username)) {
            return providedTenantId;
        }
        
        // For regular users, map username to tenant; an unmapped or missing user has none
        if (username != null) {
            // Whatever the mapping returns, including null, is passed up; callers treat null as no
            // tenant.
            return tenantMappingService.mapUserToLicense(username);
        }

        return null;
    }
    
    /**
     * Check if user is super admin
     */
    private boolean isSuperAdmin(String username) {
        // Every super-admin decision in this controller goes through this delegate, including
        // calls where the X-Username header was absent.
        return tenantMappingService.isSuperAdmin(username);
    }
}
