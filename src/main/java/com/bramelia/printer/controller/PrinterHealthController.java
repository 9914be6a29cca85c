/*
 * Adds printer-specific health endpoints on top of StandardHealthController, and supplies the
 * service name, capability list and tenant table that the base class requests through the
 * overridden hooks. Both endpoints report the cloud print WebSocket connection when a
 * CloudPrintWebSocketClient bean exists, and both still answer when it does not.
 */
package com.bramelia.printer.controller;

import com.bramelia.common.tenant.health.StandardHealthController;
import com.bramelia.printer.websocket.CloudPrintWebSocketClient;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Printer Service Health Controller
 * Extends StandardHealthController
 */
@RestController
@RequestMapping("/api")
public class PrinterHealthController extends StandardHealthController {

    /**
     * This bean is optional: when no CloudPrintWebSocketClient exists the field stays null, and
     * both endpoints check for that before use.
     */
    @Autowired(required = false)
    private CloudPrintWebSocketClient cloudPrintWebSocketClient;

    /**
     * Additional Printer-specific health endpoint
     * Shows cloud connection status when cloud printing is configured
     */
    @GetMapping("/printer/health")
    public ResponseEntity<Map<String, Object>> printerHealth() {
        Map<String, Object> response = new HashMap<>();
        // status is always UP here; cloud connectivity is nested under the cloud key and never
        // changes it.
        response.put("status", "UP");
        response.put("service", getServiceName());
        response.put("timestamp", LocalDateTime.now());
        
        if (cloudPrintWebSocketClient != null) {
            response.put("cloud", cloudPrintWebSocketClient.getConnectionInfo());
        }
        
        return ResponseEntity.ok(response);
    }

    /**
     * Health endpoint that shows just cloud connection status
     */
    @GetMapping("/printer/cloud-status")
    public ResponseEntity<Map<String, Object>> cloudStatus() {
        Map<String, Object> response = new HashMap<>();
        
        if (cloudPrintWebSocketClient != null) {
            // Connection info is copied first, so the status and timestamp written afterwards
            // replace any keys of the same name that it contains.
            response.putAll(cloudPrintWebSocketClient.getConnectionInfo());
            response.put("status", cloudPrintWebSocketClient.isConnected() ? "CONNECTED" : "DISCONNECTED");
        } else {
            // DISABLED separates a service without a cloud client from one whose client is
            // configured but disconnected.
            response.put("status", "DISABLED");
            response.put("message", "Cloud printing not configured");
        }
        
        response.put("timestamp", LocalDateTime.now());
        
        return ResponseEntity.ok(response);
    }

    @Override
    protected String getServiceName() {
        // Also reported as the service value by printerHealth.
        return "Printer Service";
    }

    @Override
    protected List<String> getServiceCapabilities() {
        return Arrays.asList(
            "receipt_printing", "document_generation", "printer_management",
            "print_queue_handling", "template_processing", "print_job_tracking",
            "printer_diagnostics", "format_customization", "print_analytics", "hardware_integration"
        );
    }

    @Override
    protected String getMainTenantTable() {
        return "print_jobs"; // Print jobs are tenant-aware
    }
}
