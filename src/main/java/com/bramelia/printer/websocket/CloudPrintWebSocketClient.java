/*
 * Connects this print agent to a cloud WebSocket once Spring reports the application ready. It
 * authenticates with signed per-connection headers from a PrinterAgentCredentials key file, or
 * with a bearer token when no file exists, and passes the licence as a query parameter. Incoming
 * JSON messages are dispatched on their "type" field: a registration confirmation or an info
 * request triggers a printer_info reply, and print jobs are printed through ThermalPrinterService
 * on one printer or on every thermal printer. After a close or a failed connect, a single-thread
 * scheduler retries with a growing delay until cleanup clears shouldReconnect.
 */
package com.bramelia.printer.websocket;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.bramelia.printer.dto.InvoiceData;
import com.bramelia.printer.dto.InvoiceItem;
import com.bramelia.printer.service.ThermalPrinterService;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class CloudPrintWebSocketClient {
    private static final Logger logger = LoggerFactory.getLogger(CloudPrintWebSocketClient.class);

    @Autowired private ThermalPrinterService thermalPrinterService;

    @Value("${cloud.websocket.url:wss://app.printhub.example/ws/printer}")
    private String cloudWebSocketUrl;

    @Value("${cloud.websocket.enabled:true}")
    private boolean cloudEnabled;

    /**
     * Empty by default. When a key file loads, its licence overwrites this value, and this value
     * is only compared with the file's licence to log a warning.
     */
    @Value("${cloud.license:}")
    private String licenseNumber;

    /**
     * Fallback bearer token, used only when no per-agent key file is present in
     * {@link #agentConfigPath}.
     */
    @Value("${cloud.auth.token:${FFL_PRINTER_TOKEN:}}")
    private String authToken;

    /**
     * Per-agent key file produced by {@code provision-printer-agent.ps1}, resolved against the
     * working directory.
     */
    @Value("${ffl.agent.config:printer-agent-config.json}")
    private String agentConfigPath;

    /** The loaded per-agent key, or null when using the bearer token. */
    private PrinterAgentCredentials agentCredentials;

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * A new client replaces this on every connect attempt, so isConnected, sendPrinterInfoToCloud
     * and cleanup only ever see the latest instance.
     */
    private WebSocketClient webSocketClient;
    /**
     * Reconnect attempts run connectToCloud on this thread, not on the thread that delivered
     * ApplicationReadyEvent.
     */
    private final ScheduledExecutorService reconnectScheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Volatile because cleanup clears it on the shutdown thread, while WebSocket callbacks and
     * scheduled tasks read it on other threads.
     */
    private volatile boolean shouldReconnect = true;

    /**
     * Counts failed tries since the last successful open. scheduleReconnect increments it before
     * computing the delay, and onOpen resets it.
     */
    private int reconnectAttempts = 0;
    private static final int MAX_RECONNECT_DELAY_SECONDS = 60;

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        // When disabled, no connection is made and no reconnect is ever scheduled.
        if (cloudEnabled) {
            logger.info("🌐 Cloud printing enabled - connecting to WebSocket...");
            connectToCloud();
        } else {
            logger.info("☁️ Cloud printing disabled - running in local-only mode");
        }
    }

    public void connectToCloud() {
        try {
            // The key file is read once. Later reconnects reuse the loaded key and licence, but
            // while no file is found the load is retried on each attempt.
            if (agentCredentials == null) {
                try {
                    agentCredentials = PrinterAgentCredentials.load(agentConfigPath);
                } catch (IllegalStateException broken) {
                    logger.error("❌ Printer agent config is unusable: {}. Re-run provision-printer-agent.ps1. Not connecting.",
                            broken.getMessage());
                    return;
                }
                if (agentCredentials != null) {
                    // The comparison trims the configured value and ignores case. A blank
                    // cloud.license skips the warning and simply takes the file's licence.
                    if (licenseNumber != null && !licenseNumber.isBlank()
                            && !licenseNumber.trim().equalsIgnoreCase(agentCredentials.licenseNumber())) {
                        logger.warn("⚠️ cloud.license={} disagrees with {} (licence {}) - using the file.",
                                licenseNumber, agentCredentials.source(), agentCredentials.licenseNumber());
                    }
                    licenseNumber = agentCredentials.licenseNumber();
                    logger.info("🔑 Printer agent '{}' for licence {} (key fingerprint {}, from {})",
                            agentCredentials.agentId(), licenseNumber, agentCredentials.fingerprint(),
                            agentCredentials.source());
                }
            }

            // Like the licence check below, this returns without scheduling a reconnect, so the
            // agent stays offline until it is restarted.
            if (agentCredentials == null && (authToken == null || authToken.isBlank())) {
                logger.error("❌ Cloud printing is enabled but this PC has no printer key ({} not found). "
                        + "Run provision-printer-agent.ps1 beside the jar, then restart. Not connecting.",
                        new File(agentConfigPath).getAbsolutePath());
                return;
            }
            if (licenseNumber == null || licenseNumber.isBlank()) {
                logger.error("❌ Cloud printing is enabled but cloud.license is not set. Not connecting.");
                return;
            }

            // The licence is appended as-is with no URL encoding, for example licence ABC123 gives
            // "<url>?license=ABC123".
            String wsUrl = cloudWebSocketUrl + "?license=" + licenseNumber;
            logger.info("🔌 Connecting to cloud WebSocket: {}", wsUrl);

            // Signed headers are minted per connection - the nonce must be fresh every time.
            Map<String, String> handshakeHeaders = agentCredentials != null
                    ? agentCredentials.handshakeHeaders()
                    : Map.of("Authorization", "Bearer " + authToken.trim());
            // The header map is sent with the HTTP upgrade request. The anonymous callbacks below
            // run on the WebSocket library's own thread.
            webSocketClient = new WebSocketClient(new URI(wsUrl), handshakeHeaders) {

                @Override
                public void onOpen(ServerHandshake handshake) {
                    logger.info("✅ Connected to cloud print server!");
                    // Resetting here makes the next outage start again from the shortest 5-second
                    // delay.
                    reconnectAttempts = 0;
                    try {
                        // Registration is the first message sent. The server's "registered" reply
                        // is what makes handleCloudMessage send the printer list.
                        String registerMsg = objectMapper.writeValueAsString(Map.of(
                                "type", "register",
                                "license", licenseNumber,
                                "agentType", "printer",
                                "version", "1.1.9"
                        ));
                        send(registerMsg);
                        logger.info("📋 Registered with license: {}", licenseNumber);
                    } catch (Exception e) {
                        logger.error("❌ Failed to send registration: {}", e.getMessage());
                    }
                }

                @Override
                public void onMessage(String message) {
                    handleCloudMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    logger.warn("🔌 WebSocket closed: {} (code: {}, remote: {})", reason, code, remote);
                    // Auth refusal is detected only by substrings in the close reason. It is
                    // logged, but a reconnect is still scheduled if shouldReconnect is set.
                    if (reason != null && (reason.contains("401") || reason.contains("403")
                            || reason.toLowerCase().contains("unauthenticated")
                            || reason.toLowerCase().contains("licence mismatch"))) {
                        logger.error("❌ The cloud REFUSED this agent's identity for licence '{}'. "
                                        + "Key fingerprint {}: if the server's key differs, re-run provision-printer-agent.ps1; "
                                        + "if it matches, the key was revoked.",
                                licenseNumber,
                                agentCredentials != null ? agentCredentials.fingerprint() : "none");
                    }
                    if (shouldReconnect) {
                        scheduleReconnect();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    logger.error("❌ WebSocket error: {}", ex.getMessage());
                }
            };
            // connect() does not wait for the handshake. Later failures arrive through onError and
            // onClose, not through the catch below.
            webSocketClient.connect();
        } catch (Exception e) {
            // Reached for a malformed URL or a failure while building the signed headers. These
            // cases do schedule a retry.
            logger.error("❌ Failed to connect to cloud: {}", e.getMessage());
            if (shouldReconnect) {
                scheduleReconnect();
            }
        }
    }

    private void handleCloudMessage(String message) {
        try {
            logger.debug("📨 Received cloud message: {}", message);
            JsonNode node = objectMapper.readTree(message);
            // A missing "type" reads as an empty string and falls through to the default branch.
            String type = node.path("type").asText();

            switch (type) {
                case "connection" -> logger.info("✅ Cloud connection confirmed: {}", node.path("message").asText());
                case "registered" -> {
                    logger.info("✅ Registration confirmed for license: {}", node.path("license").asText());
                    sendPrinterInfoToCloud();
                }
                case "print_job" -> handlePrintJob(node);
                case "theme_passes_job" -> handleThemePassesJob(node);
                case "get_printer_info" -> {
                    logger.info("📊 Printer info request received from cloud");
                    sendPrinterInfoToCloud();
                }
                default -> logger.debug("Unknown message type: {}", type);
            }
        } catch (Exception e) {
            // Unparseable or failing messages are only logged. Nothing is reported back to the
            // cloud.
            logger.error("❌ Failed to process cloud message: {}", e.getMessage());
        }
    }

    /**
     * Handles a cloud-dispatched theme-pass job. If the payload carries a {@code printerName}
     * the job goes to that printer, otherwise it is printed on every thermal printer.
     */
    @SuppressWarnings("unchecked")
    private void handleThemePassesJob(JsonNode jobNode) {
        try {
            // The whole data object, including printerName and _jobId, is handed to the service as
            // a Map.
            Map<String, Object> data = objectMapper.convertValue(jobNode.path("data"), Map.class);
            // asText(null) keeps an absent field as null, so the check below can tell "not given"
            // apart from a named printer.
            String printerName = jobNode.path("data").path("printerName").asText(null);
            String jobId = jobNode.path("data").path("_jobId").asText();

            if (printerName != null && !printerName.isBlank()) {
                boolean ok = thermalPrinterService.printThemePasses(data, printerName);
                logger.info("Theme passes job {}: {}", jobId, ok ? "printed" : "FAILED");
                return;
            }

            // No printer named: send to every installed thermal printer.
            List<String> printers = thermalPrinterService.getAllThermalPrinterNames();
            if (printers.isEmpty()) {
                // No thermal printer found: let the service pick the printer.
                boolean ok = thermalPrinterService.printThemePasses(data, null);
                logger.info("Theme passes job {}: {} (no thermal printer found, used the default)", jobId, ok ? "printed" : "FAILED");
                return;
            }
            // Each printer is tried independently. A failure on one does not stop the rest, so the
            // log can read "2/3".
            int done = 0;
            for (String name : printers) {
                if (thermalPrinterService.printThemePasses(data, name)) done++;
            }
            logger.info("Theme passes job {}: printed on {}/{} printers {}", jobId, done, printers.size(), printers);
        } catch (Exception e) {
            logger.error("Theme passes job failed: {}", e.getMessage());
        }
    }

    private void handlePrintJob(JsonNode jobNode) {
        try {
            // The job id comes from data._jobId, while the licence is taken from the top level and
            // used only for logging.
            String jobId = jobNode.path("data").path("_jobId").asText();
            String license = jobNode.path("license").asText();

            logger.info("🖨️ PRINT JOB RECEIVED - ID: {}, License: {}", jobId, license);

            JsonNode data = jobNode.path("data");
            // An absent or non-boolean flag means single-printer mode.
            boolean printToAll = data.path("printToAll").asBoolean(false);

            // This instance is printed only in single-printer mode. The all-printers loop converts
            // a fresh copy per printer, so no InvoiceData is shared between printReceipt calls.
            InvoiceData invoiceData = convertToInvoiceData(data);

            // If no thermal printer is found, the loop prints nothing, logs 0/0, and the job is
            // still logged as completed.
            if (printToAll) {
                // Get ALL thermal printers
                List<String> allPrinters = thermalPrinterService.getAllThermalPrinterNames();
                logger.info("🖨️ PRINT TO ALL MODE: Found {} thermal printers: {}", allPrinters.size(), allPrinters);

                int successCount = 0;
                for (String printerName : allPrinters) {
                    // Fresh invoice object for each printer
                    InvoiceData printerInvoice = convertToInvoiceData(data);
                    logger.info("🖨️ Printing to: {}", printerName);

                    boolean success = thermalPrinterService.printReceipt(printerInvoice, printerName);
                    if (success) {
                        successCount++;
                        logger.info("✅ Print successful: {}", printerName);
                    } else {
                        logger.error("❌ Print failed: {}", printerName);
                    }
                }

                logger.info("📊 PRINT TO ALL COMPLETED: {}/{} printers successful", successCount, allPrinters.size());
            } else {
                // Normal single printer mode
                logger.info("🖨️ Sending to single thermal printer...");
                // The service's result is not checked here, so completion is logged even when
                // printing fails.
                thermalPrinterService.printReceipt(invoiceData);
            }

            logger.info("✅ PRINT JOB COMPLETED - ID: {}", jobId);

        } catch (Exception e) {
            logger.error("❌ Failed to process print job: {}", e.getMessage(), e);
        }
    }

    /**
     * Converts JSON data to InvoiceData object
     */
    private InvoiceData convertToInvoiceData(JsonNode data) {
        // Most fields try a primary key, then an alternative key, then a default. For example
        // {"invoiceNo":"A1"} has no invoiceNumber, so A1 is used; with neither key present,
        // orderNumber and then "" are tried.
        InvoiceData invoice = new InvoiceData();

        // Basic info
        invoice.setStoreName(data.path("storeName").asText("Sample Store"));
        invoice.setGstin(data.path("gstin").asText(""));
        invoice.setAddressLine1(data.path("addressLine1").asText(""));
        invoice.setAddressLine2(data.path("addressLine2").asText(""));
        invoice.setMobile(data.path("mobile").asText(data.path("phoneNo").asText("")));
        invoice.setHeaderMsg(data.path("headerMessage").asText(data.path("headerMsg").asText("Thank You!")));
        invoice.setFooterMsg(data.path("footerMessage").asText(data.path("footerMsg").asText("Visit Again!")));

        // Invoice details
        invoice.setInvoiceNo(data.path("invoiceNumber").asText(data.path("invoiceNo").asText(data.path("orderNumber").asText(""))));
        // The printed time is local time at conversion, not a value from the payload. In
        // all-printers mode each copy gets its own timestamp.
        invoice.setDateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")));
        invoice.setPrintedBy(data.path("printedBy").asText(data.path("_username").asText("System")));
        // paperWidthMm wins over paperWidth, and 0 is used when neither is present.
        int paperWidth = data.path("paperWidthMm").asInt(data.path("paperWidth").asInt(0));
        invoice.setPaperWidthMm(paperWidth);

        // Process items
        JsonNode itemsNode = data.path("items");
        // When "items" is missing or not an array, setItems is never called and the invoice keeps
        // whatever item list InvoiceData starts with.
        if (itemsNode.isArray()) {
            List<InvoiceItem> items = new ArrayList<>();
            int serialNo = 1;

            for (JsonNode item : itemsNode) {
                InvoiceItem invoiceItem = new InvoiceItem();
                // Serial numbers count from 1 in array order, whatever the payload sends.
                invoiceItem.setSerialNo(serialNo++);
                invoiceItem.setItemName(item.path("itemName").asText(item.path("name").asText("Item")));
                invoiceItem.setQty(item.path("qty").asInt(item.path("quantity").asInt(1)));
                invoiceItem.setRate(item.path("rate").asDouble(item.path("price").asDouble(0.0)));
                // The rate is read as a double and truncated, so 12.5 becomes 12. It defaults to 5
                // only when both gstPercent and taxRate are absent.
                invoiceItem.setGstPercent((int) item.path("gstPercent").asDouble(item.path("taxRate").asDouble(5.0)));
                invoiceItem.setCategoryLabel(item.path("categoryLabel").asText(item.path("type").asText("")));
                items.add(invoiceItem);
            }

            invoice.setItems(items);
        }

        return invoice;
    }

    private void scheduleReconnect() {
        reconnectAttempts++;
        // Linear backoff capped at 60 seconds: attempt 1 waits 5 s, attempt 3 waits 15 s, and
        // attempt 12 and later wait 60 s.
        int delay = Math.min(reconnectAttempts * 5, MAX_RECONNECT_DELAY_SECONDS);
        logger.info("🔄 Scheduling reconnect in {} seconds (attempt #{})", delay, reconnectAttempts);
        // The task checks the flag again when it fires, so a cleanup that happens during the wait
        // prevents the reconnect.
        reconnectScheduler.schedule(() -> {
            if (shouldReconnect) {
                connectToCloud();
            }
        }, delay, TimeUnit.SECONDS);
    }

    public boolean isConnected() {
        // Reflects only the latest client, so it is false between a close and the next successful
        // open.
        return webSocketClient != null && webSocketClient.isOpen();
    }

    /**
     * Sends the printer details and the list of installed thermal printers to the cloud
     * as a {@code printer_info} message.
     */
    private void sendPrinterInfoToCloud() {
        try {
            // A request that arrives while not connected is dropped, not queued. The next
            // "registered" reply sends the info again.
            if (webSocketClient == null || !webSocketClient.isOpen()) {
                logger.warn("⚠️ Cannot send printer info - not connected");
                return;
            }

            String printerInfo = thermalPrinterService.getPrinterInfo();
            List<String> thermalPrinters = thermalPrinterService.getAllThermalPrinterNames();

            // Built with objectMapper so the nested printer-details string is escaped correctly.
            ObjectNode infoNode = objectMapper.createObjectNode()
                    .put("type", "printer_info")
                    .put("license", licenseNumber)
                    .put("timestamp", System.currentTimeMillis())
                    .put("printerDetails", printerInfo)
                    .put("thermalPrinterCount", thermalPrinters.size());
            // The printer names are sent as a JSON array, alongside thermalPrinterCount holding
            // the same number.
            ArrayNode printersArray = objectMapper.createArrayNode();
            for (String p : thermalPrinters) printersArray.add(p);
            infoNode.set("thermalPrinters", printersArray);

            webSocketClient.send(infoNode.toString());
            logger.info("📊 Sent printer info to cloud: {} thermal printers", thermalPrinters.size());

        } catch (Exception e) {
            logger.error("❌ Failed to send printer info: {}", e.getMessage());
        }
    }

    public Map<String, Object> getConnectionInfo() {
        // Map.of rejects null values, so a null URL or licence here would throw
        // NullPointerException instead of returning a map.
        return Map.of(
                "connected", isConnected(),
                "cloudUrl", cloudWebSocketUrl,
                "license", licenseNumber,
                "cloudEnabled", cloudEnabled,
                "reconnectAttempts", reconnectAttempts
        );
    }

    @PreDestroy
    public void cleanup() {
        // The flag is cleared before closing, so the onClose that close() triggers does not
        // schedule another reconnect.
        shouldReconnect = false;
        if (webSocketClient != null) {
            webSocketClient.close();
        }
        // Any delayed reconnect already queued sees the cleared flag when it runs and does
        // nothing.
        reconnectScheduler.shutdown();
        logger.info("🔌 Cloud WebSocket client shutdown");
    }
}
