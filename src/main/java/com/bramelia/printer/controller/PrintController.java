package com.bramelia.printer.controller;

import com.bramelia.common.tenant.TenantMappingService;
import com.bramelia.printer.dto.InvoiceData;
import com.bramelia.printer.dto.InvoiceItem;
import com.bramelia.printer.dto.PrintRequest;
import com.bramelia.printer.service.PrinterService;
import com.bramelia.printer.service.ReceiptService;
import com.bramelia.printer.service.ThermalPrinterService;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/printer")
@CrossOrigin(origins = "https://app.printhub.example")
public class PrintController {

    private static final Logger logger = LoggerFactory.getLogger(PrintController.class);

    /**
     * Used only by testReceiptFormat, which renders the receipt as text and never touches a
     * printer.
     */
    @Autowired
    private ReceiptService receiptService;

    @Autowired
    private PrinterService printerService;

    /**
     * Does all printer discovery and every real print; each print method here reduces its boolean
     * result to a message string.
     */
    @Autowired
    private ThermalPrinterService thermalPrinterService;

    /**
     * Optional injection: when no bean is present this stays null, and isSuperAdmin and
     * mapUserToLicense then return false and null for every user.
     */
    @Autowired(required = false)
    private TenantMappingService tenantMappingService;

    /**
     * Check if a username is a super admin
     * @param username the username to check
     * @return true if user is super admin, false otherwise
     */
    private boolean isSuperAdmin(String username) {
        // Without a mapping service there is no super-admin list, so every user is treated as a
        // regular user.
        if (tenantMappingService == null) {
            return false;
        }
        return tenantMappingService.isSuperAdmin(username);
    }

    /**
     * Extract tenant ID from HTTP request headers
     * Requires X-Username header to be present and validates tenant access
     * Super admins can access any tenant
     */
    private String extractTenantId(HttpServletRequest request) {
        // Every failure path returns null (missing username, unmapped user or any exception), so
        // callers cannot tell denial from error by the return value alone.
        try {
            String username = request.getHeader("X-Username");
            String providedTenantId = request.getHeader("X-Tenant-ID");

            logger.info("\ud83d\udd0d DEBUG: extractTenantId called - Username: '{}', Provided Tenant: '{}'", username, providedTenantId);

            // Validate username is provided
            if (username == null || username.trim().isEmpty()) {
                logger.warn("\u26a0\ufe0f No username provided in X-Username header");
                return null;
            }

            // Trimmed once here so the super-admin check and the mapping lookup both see the same
            // form of the name that printReceipt uses.
            username = username.trim();

            // Check if user is super admin - they can access any tenant
            if (isSuperAdmin(username)) {
                // A super admin gets the trimmed header value back as is, or null when the header
                // is absent; no mapping lookup is made for them.
                logger.info("\ufffd Super admin {} - using provided tenant ID or allowing all access", username);
                // If super admin provided a specific tenant, use that
                // Otherwise, return null to indicate they can access all tenants
                return providedTenantId != null ? providedTenantId.trim() : null;
            }

            // Always use the secure mapping; the provided tenant ID is only compared against it
            String authorizedTenantId = mapUserToLicense(username);

            // A non-null mapping always wins over the header: a user mapped to tenant A who sends
            // B gets A back, and the mismatch is only logged.
            if (authorizedTenantId != null) {
                logger.info("\ufffd SECURE MAPPING: User '{}' mapped to authorized tenant: {}", username, authorizedTenantId);

                // SECURITY: Validate that user isn't trying to access a different tenant
                if (providedTenantId != null && !authorizedTenantId.equals(providedTenantId.trim())) {
                    logger.warn("\ud83d\udea8 SECURITY ALERT: User '{}' attempted to access tenant '{}' but only authorized for '{}'",
                               username, providedTenantId, authorizedTenantId);
                    // Continue with authorized tenant (security through correction)
                }

                logger.info("\ud83c\udfaf FINAL: Returning authorized tenant '{}' for user '{}'", authorizedTenantId, username);
                return authorizedTenantId;
            }

            // User not found in mapping - deny access for security
            logger.warn("\u26a0\ufe0f User '{}' not found in license mapping - access denied", username);
            // Returning null here means unmapped users reach the status and info endpoints with a
            // null tenant; testPrint rejects them explicitly.
            return null;

        } catch (Exception e) {
            logger.error("\u274c Error extracting tenant ID: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Map username to license ID using tenant mapping service
     */
    private String mapUserToLicense(String username) {
        // Same null-service rule as isSuperAdmin: with no service, no user has a license.
        if (tenantMappingService == null) {
            return null;
        }
        return tenantMappingService.mapUserToLicense(username);
    }

    /**
     * Validate tenant access - ensures user can only access their own tenant
     * Super admins can access any tenant
     */
    private boolean isValidTenantAccess(String tenantId, String username) {
        // Checks are ordered blank tenant, then super admin, then mapping lookup. A blank tenant
        // is rejected even for super admins, because that check runs before the super-admin
        // bypass.
        if (tenantId == null || tenantId.trim().isEmpty()) {
            logger.warn("\u274c Empty tenant ID provided");
            return false;
        }

        // Check if user is super admin - they can access any tenant
        if (isSuperAdmin(username)) {
            logger.info("\ud83d\udd11 Super admin {} bypasses tenant validation", username);
            return true;
        }

        // Get the license this user should have
        String userLicense = mapUserToLicense(username);

        // An unmapped user is denied here. printReceipt instead has its own format rule for
        // unmapped users and does not call this method.
        if (userLicense == null) {
            logger.warn("\u274c User {} has no valid license mapping", username);
            return false;
        }

        // Check if the provided tenant ID matches the user's license
        if (!userLicense.equals(tenantId)) {
            // The comparison is exact and case-sensitive, and tenantId is not trimmed here, so
            // "LIC-1234-5678 " would not match "LIC-1234-5678".
            logger.warn("\u274c CROSS-TENANT ACCESS BLOCKED: User {} (license: {}) attempted to access tenant: {}",
                       username, userLicense, tenantId);
            return false;
        }

        logger.info("\u2705 Valid tenant access: User {} correctly accessing license {}", username, tenantId);
        return true;
    }

    /**
     * Execute the actual print operation
     */
    private String executePrintReceipt(PrintRequest req) {
        // Prepare items
        List<InvoiceItem> itemList = new ArrayList<>();
        // Serial numbers start at 1 and follow request order. A null item list throws here, and
        // printReceipt turns that into a 500 "Print operation failed".
        int i = 1;
        for (PrintRequest.ItemInput input : req.getItems()) {
            // DEBUG: Log incoming item data
            logger.debug("\ud83d\udd0d PRINT CONTROLLER: Received item: {} | GST: {}% | Label: {}",
                input.getItemName(), input.getGstPercent(), input.getCategoryLabel());

            InvoiceItem item = new InvoiceItem();
            item.setSerialNo(i++);
            item.setItemCode(input.getItemCode());
            item.setItemName(input.getItemName());
            item.setQty(input.getQty());
            item.setRate(input.getRate());
            item.setGstPercent(input.getGstPercent()); // Set GST
            item.setCategoryLabel(input.getCategoryLabel());

            // DEBUG: Log created invoice item
            logger.debug("\ud83c\udfaf PRINT CONTROLLER: Set InvoiceItem: {} | GST: {}% | Label: {}",
                item.getItemName(), item.getGstPercent(), item.getCategoryLabel());

            itemList.add(item);
        }

        // Prepare invoice
        InvoiceData invoice = new InvoiceData();
        invoice.setStoreId(req.getStoreId());
        invoice.setStoreName(req.getStoreName());
        invoice.setAddressLine1(req.getAddressLine1());
        invoice.setAddressLine2(req.getAddressLine2());
        invoice.setGstin(req.getGstin());
        invoice.setMobile(req.getMobile());
        invoice.setHeaderMsg(req.getHeaderMsg());
        invoice.setFooterMsg(req.getFooterMsg());
        invoice.setPrintedBy(req.getPrintedBy());
        invoice.setInvoiceNo(req.getInvoiceNo());
        // The pattern gives a two-digit year, two spaces, then a 12-hour clock with an AM/PM
        // marker, stamped at the moment the invoice is built rather than taken from the request.
        invoice.setDateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yy  hh:mm a")));
        invoice.setPaperWidthMm(req.getPaperWidthMm());
        invoice.setItems(itemList);

        // Use the production thermal printer
        boolean success = thermalPrinterService.printReceipt(invoice);

        if (success) {
            return "\u2705 Receipt printed successfully using Production Thermal Printer!";
        } else {
            return "\u274c Failed to print receipt using Production Thermal Printer";
        }
    }

    /**
     * Execute print to all thermal printers
     */
    private String executePrintToAllThermalPrinters(PrintRequest req) {
        // Printer names come from a fresh query on every call, so the set reflects whatever the
        // service detects at that moment.
        List<String> allThermalPrinters = thermalPrinterService.getAllThermalPrinterNames();

        if (allThermalPrinters.isEmpty()) {
            logger.warn("\u274c No thermal printers detected for multi-print");
            return "\u274c No thermal printers detected";
        }

        logger.info("\ud83d\udda8\ufe0f Printing to {} thermal printers: {}", allThermalPrinters.size(), allThermalPrinters);

        int successCount = 0;
        StringBuilder result = new StringBuilder();
        result.append(String.format("\ud83d\udda8\ufe0f Multi-Printer Print Results (%d printers):\n\n", allThermalPrinters.size()));

        for (String printerName : allThermalPrinters) {
            // A new invoice is built for each printer, so each copy gets its own timestamp and its
            // own item list objects.
            InvoiceData invoice = buildInvoiceData(req);
            logger.info("\ud83d\udda8\ufe0f Printing to: {}", printerName);

            boolean success = thermalPrinterService.printReceipt(invoice, printerName);
            if (success) {
                successCount++;
                result.append(String.format("\u2705 %s: Success\n", printerName));
                logger.info("\u2705 Print successful: {}", printerName);
            } else {
                result.append(String.format("\u274c %s: Failed\n", printerName));
                logger.error("\u274c Print failed: {}", printerName);
            }
        }

        result.append(String.format("\n\ud83d\udcca Summary: %d/%d printers successful", successCount, allThermalPrinters.size()));
        logger.info("\ud83d\udcca Multi-printer print completed: {}/{} successful", successCount, allThermalPrinters.size());

        return result.toString();
    }

    /**
     * Execute print to multiple specific printers
     */
    private String executePrintToMultiplePrinters(PrintRequest req) {
        // Unlike the all-printers path, one invoice object is shared by every printer. Names are
        // not de-duplicated, so a name listed twice prints twice and counts twice in the summary.
        InvoiceData invoice = buildInvoiceData(req);
        List<String> printerNames = req.getPrinterNames();
        int successCount = 0;
        StringBuilder result = new StringBuilder();
        result.append(String.format("\ud83d\udda8\ufe0f Multi-Printer Print to %d printers:\n\n", printerNames.size()));

        for (String printerName : printerNames) {
            logger.info("\ud83d\udda8\ufe0f Printing to: {}", printerName);
            boolean success = thermalPrinterService.printReceipt(invoice, printerName);
            if (success) {
                successCount++;
                result.append(String.format("\u2705 %s: Success\n", printerName));
            } else {
                result.append(String.format("\u274c %s: Failed\n", printerName));
            }
        }

        // The denominator is the size of the requested list, including duplicates, not the number
        // of distinct printers.
        result.append(String.format("\n\ud83d\udcca Summary: %d/%d successful", successCount, printerNames.size()));
        return result.toString();
    }

    /**
     * Execute print to a specific printer
     */
    private String executePrintReceipt(PrintRequest req, String printerName) {
        InvoiceData invoice = buildInvoiceData(req);
        boolean success = thermalPrinterService.printReceipt(invoice, printerName);

        if (success) {
            return "\u2705 Receipt printed successfully to " + printerName + "!";
        } else {
            return "\u274c Failed to print receipt to " + printerName;
        }
    }

    /**
     * Count thermal printers available
     */
    private int countThermalPrinters() {
        // This queries the printers again, so after an all-printers print the reported count can
        // differ from the list actually used if printers appeared or vanished in between.
        return thermalPrinterService.getAllThermalPrinterNames().size();
    }

    /**
     * A print result marks each printer that printed with a check mark; without one, nothing was printed
     */
    private static boolean printedAny(String result) {
        // One successful printer among many makes the whole multi-printer result count as printed.
        return result.contains("\u2705");
    }

    /**
     * Build InvoiceData from PrintRequest (common logic)
     */
    private InvoiceData buildInvoiceData(PrintRequest req) {
        // Performs the same mapping as executePrintReceipt(req), but returns the invoice instead
        // of printing it. The named-printer and multi-printer helpers use this so every printed
        // copy has identical fields.
        List<InvoiceItem> itemList = new ArrayList<>();
        int i = 1;
        for (PrintRequest.ItemInput input : req.getItems()) {
            InvoiceItem item = new InvoiceItem();
            item.setSerialNo(i++);
            item.setItemCode(input.getItemCode());
            item.setItemName(input.getItemName());
            item.setQty(input.getQty());
            item.setRate(input.getRate());
            item.setGstPercent(input.getGstPercent());
            item.setCategoryLabel(input.getCategoryLabel());
            itemList.add(item);
        }

        InvoiceData invoice = new InvoiceData();
        invoice.setStoreId(req.getStoreId());
        invoice.setStoreName(req.getStoreName());
        invoice.setAddressLine1(req.getAddressLine1());
        invoice.setAddressLine2(req.getAddressLine2());
        invoice.setGstin(req.getGstin());
        invoice.setMobile(req.getMobile());
        invoice.setHeaderMsg(req.getHeaderMsg());
        invoice.setFooterMsg(req.getFooterMsg());
        invoice.setPrintedBy(req.getPrintedBy());
        invoice.setInvoiceNo(req.getInvoiceNo());
        invoice.setDateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yy  hh:mm a")));
        invoice.setPaperWidthMm(req.getPaperWidthMm());
        invoice.setItems(itemList);
        return invoice;
    }

    @PostMapping("/print-receipt")
    public ResponseEntity<String> printReceipt(@RequestBody PrintRequest req, HttpServletRequest request) {
        try {
            // The headers are checked in order: username, then tenant, then super admin, then
            // mapping or format, then a cross-tenant comparison. Each rejection returns before any
            // printer is touched.
            String username = request.getHeader("X-Username");
            String providedTenantId = request.getHeader("X-Tenant-ID");

            logger.info("\ud83d\udda8\ufe0f PRINT REQUEST: User '{}' requesting print for tenant '{}'", username, providedTenantId);

            // SECURITY: Validate headers
            if (username == null || username.trim().isEmpty()) {
                logger.warn("\u274c SECURITY: Missing username in request");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .header("X-Error", "MISSING_USERNAME")
                    .body("Unauthorized: Missing username header");
            }

            // A tenant header is required even for super admins, since this check precedes the
            // super-admin branch.
            if (providedTenantId == null || providedTenantId.trim().isEmpty()) {
                logger.warn("\u274c SECURITY: Missing tenant ID in request from user '{}'", username);
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .header("X-Error", "MISSING_TENANT_ID")
                    .body("Unauthorized: Missing tenant ID header");
            }

            // Both values are trimmed before any lookup, so " LIC-1234-5678" and "LIC-1234-5678"
            // are treated the same in the later comparison.
            username = username.trim();
            providedTenantId = providedTenantId.trim();

            // SUPER ADMIN EXEMPTION: Check if user is super admin - they can print for any tenant
            if (isSuperAdmin(username)) {
                logger.info("\ud83d\udd11 SUPER ADMIN ACCESS: {} printing receipt for tenant '{}' (bypassing tenant validation)",
                           username, providedTenantId);

                // Execute print operation with provided tenant ID, on the printers the request chooses
                String result = req.getPrintToAll() != null && req.getPrintToAll() ? executePrintToAllThermalPrinters(req)
                    : req.getPrinterNames() != null && !req.getPrinterNames().isEmpty() ? executePrintToMultiplePrinters(req)
                    : req.getPrinterName() != null && !req.getPrinterName().isEmpty() ? executePrintReceipt(req, req.getPrinterName())
                    : executePrintReceipt(req);
                // Mode precedence matches the tenant path below: printToAll, then the printerNames
                // list, then a single printerName, then automatic selection. No X-Printers-Used
                // header is sent on this path.
                boolean printed = printedAny(result);

                return ResponseEntity.status(printed ? HttpStatus.OK : HttpStatus.INTERNAL_SERVER_ERROR)
                    .header("X-Access-Type", "SUPER_ADMIN")
                    .header("X-Tenant-ID", providedTenantId)
                    .header("X-Print-Status", printed ? "SUCCESS" : "FAILED")
                    .body(result);
            }

            // SECURE MAPPING: Map user to their authorized tenant ID
            String authorizedTenantId = mapUserToLicense(username);

            // DIRECT CART ACCESS: If not in admin mapping but has valid tenant format, allow it for cart users
            if (authorizedTenantId == null) {
                // Check if providedTenantId is in valid format (LIC-NNNN-NNNN)
                if (providedTenantId.matches("LIC-\\d{4}-\\d{4}")) {
                    // Example: an unmapped user sending "LIC-1234-5678" matches and is accepted,
                    // while "LIC-12-5678" or a lowercase "lic-…" fails and gets 401. With no
                    // mapping service at all, every non-super user ends up here.
                    logger.info("\ud83d\udccb CART USER ACCESS: User '{}' not in admin mapping, accepting valid tenant format '{}'",
                               username, providedTenantId);
                    // Because the accepted value is the header itself, the cross-tenant check
                    // below always passes for these users.
                    authorizedTenantId = providedTenantId;
                } else {
                    logger.warn("\u274c SECURITY: User '{}' not found in mapping and invalid tenant format '{}'",
                               username, providedTenantId);
                    return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .header("X-Error", "INVALID_CREDENTIALS")
                        .body("Unauthorized: User not found or invalid tenant format");
                }
            }

            // VALIDATION: For admin users, prevent cross-tenant access
            if (!authorizedTenantId.equals(providedTenantId)) {
                logger.warn("\ud83d\udea8 SECURITY ALERT: User '{}' attempted cross-tenant access from '{}' to '{}'",
                           username, authorizedTenantId, providedTenantId);

                // Only a mapped user can reach this response: the mapped license must equal the
                // trimmed header exactly, otherwise the answer is 403 rather than 401.
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .header("X-Error", "CROSS_TENANT_ACCESS_DENIED")
                    .body("Forbidden: Cross-tenant access denied");
            }

            logger.info("\u2705 AUTHORIZED: User '{}' printing receipt for tenant '{}'", username, authorizedTenantId);

            // EXECUTE PRINT OPERATION
            String result;
            // Reported in X-Printers-Used. It counts printers attempted, not printers that
            // succeeded.
            int printersUsed = 0;

            // DETERMINE PRINT MODE: Single vs Multi-printer vs All-printers
            if (req.getPrintToAll() != null && req.getPrintToAll()) {
                // Print to ALL available thermal printers
                logger.info("\ud83d\udda8\ufe0f MULTI-PRINT MODE: Printing to all thermal printers");
                result = executePrintToAllThermalPrinters(req);
                // The count is taken after printing from a new query, not from the list the print
                // loop used.
                printersUsed = countThermalPrinters();
            } else if (req.getPrinterNames() != null && !req.getPrinterNames().isEmpty()) {
                // Print to SPECIFIC multiple printers
                logger.info("\ud83d\udda8\ufe0f MULTI-PRINT MODE: Printing to {} printers: {}",
                           req.getPrinterNames().size(), req.getPrinterNames());
                result = executePrintToMultiplePrinters(req);
                // Counts list entries, including duplicates, regardless of how many of them
                // failed.
                printersUsed = req.getPrinterNames().size();
            } else if (req.getPrinterName() != null && !req.getPrinterName().isEmpty()) {
                // Print to SINGLE specific printer
                logger.info("\ud83d\udda8\ufe0f SINGLE-PRINT MODE: Printing to printer '{}'", req.getPrinterName());
                result = executePrintReceipt(req, req.getPrinterName());
                // Both single-printer modes report 1 whether or not the print succeeded.
                printersUsed = 1;
            } else {
                // AUTO-DETECT: Use existing auto-detection logic
                logger.info("\ud83d\udda8\ufe0f AUTO-PRINT MODE: Using optimal printer selection");
                result = executePrintReceipt(req);
                printersUsed = 1;
            }

            boolean printed = printedAny(result);
            if (printed) {
                logger.info("\u2705 PRINT SUCCESS: Receipt printed by {} for tenant {} on {} printer(s)", username, authorizedTenantId, printersUsed);
            } else {
                logger.error("\u274c PRINT FAILED: Receipt by {} for tenant {} was not printed", username, authorizedTenantId);
            }

            // The tenant header echoes the authorized value, which by this point equals the
            // trimmed header the client sent.
            return ResponseEntity.status(printed ? HttpStatus.OK : HttpStatus.INTERNAL_SERVER_ERROR)
                .header("X-Access-Type", "TENANT")
                .header("X-Tenant-ID", authorizedTenantId)
                .header("X-Print-Status", printed ? "SUCCESS" : "FAILED")
                .header("X-Printers-Used", String.valueOf(printersUsed))
                .body(result);

        } catch (Exception e) {
            // Any exception, such as a null item list, becomes a 500 with a generic body. The
            // details go only to the log.
            logger.error("\u274c ERROR in printReceipt: {}", e.getMessage(), e);

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body("Print operation failed");
        }
    }

    /**
     * The cache key is built from the raw X-Tenant-ID header alone, so the username does not take
     * part in it. A null result is never cached, but this method always returns a non-null string.
     */
    @GetMapping("/printer-status")
    @Cacheable(value = "printerStatus", key = "#request.getHeader('X-Tenant-ID') + '_status'", unless = "#result == null")
    public String getPrinterStatus(HttpServletRequest request) {
        try {
            // extractTenantId catches its own exceptions and returns null on denial, so an
            // unmapped caller receives the status text with the tenant shown as null.
            String tenantId = extractTenantId(request);
            return "\ud83c\udfed PRODUCTION Printer Service is available (tenant: " + tenantId + ")";
        } catch (RuntimeException e) {
            logger.error("\u274c Printer status check failed", e);
            // Return error message instead of throwing exception
            if (e.getMessage() != null && e.getMessage().contains("tenant")) {
                return "\u274c Access denied: Invalid tenant access";
            }
            return "\u274c Printer status check failed";
        }
    }

    @GetMapping("/printer-info")
    @Cacheable(value = "printerStatus", key = "#request.getHeader('X-Tenant-ID') + '_info'", unless = "#result == null")
    public String getPrinterInfo(HttpServletRequest request) {
        try {
            String tenantId = extractTenantId(request);
            // The service's info text is appended with the resolved tenant. It is cached under the
            // same cache name as the status, but with an "_info" key suffix.
            return thermalPrinterService.getPrinterInfo() + " (tenant: " + tenantId + ")";
        } catch (RuntimeException e) {
            logger.error("\u274c Printer info retrieval failed", e);
            // Return error message instead of throwing exception
            if (e.getMessage() != null && e.getMessage().contains("tenant")) {
                return "\u274c Access denied: Invalid tenant access";
            }
            return "\u274c Printer info retrieval failed";
        }
    }

    @PostMapping("/test-print")
    public ResponseEntity<String> testPrint(
            @RequestParam(required = false) String printerName,
            HttpServletRequest request) {
        try {
            // The raw header is read again here, untrimmed, for the super-admin check and the
            // printedBy field.
            String tenantId = extractTenantId(request);
            String username = request.getHeader("X-Username");

            // Only a mapped user or a super admin may drive the printers
            if (tenantId == null && !isSuperAdmin(username)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body("\u274c Access denied: Invalid tenant access");
            }

            logger.info("\ud83e\uddea TEST PRINT requested by {} (tenant: {})", username, tenantId);

            // If printer name is specified, print to that specific printer
            if (printerName != null && !printerName.isEmpty()) {
                logger.info("\ud83c\udfaf Specific printer requested: {}", printerName);
            }

            // Create test invoice data
            InvoiceData testInvoice = new InvoiceData();
            testInvoice.setStoreId("TEST-STORE");
            testInvoice.setStoreName("TEST PRINT");
            testInvoice.setAddressLine1("Printer Test");
            testInvoice.setAddressLine2("Auto-Detection Verification");
            testInvoice.setGstin("TEST-GSTIN-123");
            testInvoice.setMobile("1234567890");
            testInvoice.setHeaderMsg("=== TEST PRINT ===");
            testInvoice.setFooterMsg("Thank you!");
            testInvoice.setPrintedBy(username);
            testInvoice.setInvoiceNo("TEST-" + System.currentTimeMillis());
            testInvoice.setDateTime(LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("dd/MM/yy hh:mm a")));

            // Set paper width - 80mm if printer name contains "80", otherwise default to 58mm
            if (printerName != null && printerName.toLowerCase().contains("80")) {
                testInvoice.setPaperWidthMm(80);
                logger.info("\ud83d\udccf Using 80mm paper width for printer: {}", printerName);
            } else {
                testInvoice.setPaperWidthMm(58);
                logger.info("\ud83d\udccf Using 58mm paper width (default)");
            }

            // Create test item
            List<InvoiceItem> items = new ArrayList<>();
            InvoiceItem item1 = new InvoiceItem();
            item1.setSerialNo(1);
            item1.setItemCode("TEST-001");
            item1.setItemName("Test Item 1");
            item1.setQty(1);
            item1.setRate(100.0);
            item1.setGstPercent(18);
            // A single item is enough to exercise the item table. This test item has no category
            // label.
            items.add(item1);

            testInvoice.setItems(items);

            // Print using printer name if specified, otherwise use optimal printer
            boolean success = thermalPrinterService.printReceipt(testInvoice, printerName);

            // The message mentions the printer only when a non-empty name was given.
            if (success) {
                String message = (printerName != null && !printerName.isEmpty()) ?
                    "\u2705 Test print sent to " + printerName + "! Check your printer." :
                    "\u2705 Test print sent successfully! Check your thermal printer.";
                logger.info("\u2705 TEST PRINT successful");
                return ResponseEntity.ok(message);
            } else {
                logger.error("\u274c TEST PRINT failed");
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("\u274c Test print failed. Check printer connection.");
            }

        } catch (RuntimeException e) {
            logger.error("\u274c TEST PRINT error", e);
            if (e.getMessage() != null && e.getMessage().contains("tenant")) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body("\u274c Access denied: Invalid tenant access");
            }
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body("\u274c Test print failed");
        }
    }

    @PostMapping("/test-receipt-format")
    public String testReceiptFormat(@RequestBody PrintRequest req, HttpServletRequest request) {
        try {
            // The returned tenant is discarded, so the receipt is rendered whatever
            // extractTenantId returns.
            extractTenantId(request);
            // Convert PrintRequest to InvoiceData
            List<InvoiceItem> itemList = new ArrayList<>();
            int i = 1;
            // Duplicates buildInvoiceData, including the timestamp pattern and serial numbering
            // from 1, so the preview matches what a print would contain.
            for (PrintRequest.ItemInput input : req.getItems()) {
                InvoiceItem item = new InvoiceItem();
                item.setSerialNo(i++);
                item.setItemCode(input.getItemCode());
                item.setItemName(input.getItemName());
                item.setQty(input.getQty());
                item.setRate(input.getRate());
                item.setGstPercent(input.getGstPercent());
                item.setCategoryLabel(input.getCategoryLabel());
                itemList.add(item);
            }

            InvoiceData invoice = new InvoiceData();
            invoice.setStoreId(req.getStoreId());
            invoice.setStoreName(req.getStoreName());
            invoice.setAddressLine1(req.getAddressLine1());
            invoice.setAddressLine2(req.getAddressLine2());
            invoice.setGstin(req.getGstin());
            invoice.setMobile(req.getMobile());
            invoice.setHeaderMsg(req.getHeaderMsg());
            invoice.setFooterMsg(req.getFooterMsg());
            invoice.setPrintedBy(req.getPrintedBy());
            invoice.setInvoiceNo(req.getInvoiceNo());
            invoice.setDateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yy  hh:mm a")));
            invoice.setPaperWidthMm(req.getPaperWidthMm());
            invoice.setItems(itemList);

            // Return only the formatted receipt content as plain text
            return receiptService.generateReceipt(invoice);

        } catch (RuntimeException e) {
            logger.error("\u274c Test receipt format generation failed", e);
            // Only exceptions whose message contains "tenant" get the access-denied text; all
            // others get the generic error.
            if (e.getMessage() != null && e.getMessage().contains("tenant")) {
                return "\u274c Access denied: Invalid tenant access";
            }
            return "\u274c Error generating test receipt";
        }
    }
}
