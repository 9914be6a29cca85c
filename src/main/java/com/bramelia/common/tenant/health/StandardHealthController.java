/*
 * Gives every service the same health response. A subclass supplies its name, its capabilities and
 * its main tenant table, and the inherited GET handler packs them with a fixed UP status and the
 * current time.
 */
package com.bramelia.common.tenant.health;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Base of each service's health controller: a GET "/health" under the subclass's mapping.
 */
public abstract class StandardHealthController {

    protected abstract String getServiceName();

    protected abstract List<String> getServiceCapabilities();

    /** The table that holds this service's tenant-aware rows. */
    protected abstract String getMainTenantTable();

    @GetMapping("/health")
    public ResponseEntity<Map<String, Object>> health() {
        // LinkedHashMap keeps the keys in insertion order, so the JSON body lists status first.
        Map<String, Object> response = new LinkedHashMap<>();
        // Reported unconditionally; no dependency is checked.
        response.put("status", "UP");
        response.put("service", getServiceName());
        response.put("capabilities", getServiceCapabilities());
        response.put("mainTenantTable", getMainTenantTable());
        response.put("timestamp", LocalDateTime.now());
        return ResponseEntity.ok(response);
    }
}
