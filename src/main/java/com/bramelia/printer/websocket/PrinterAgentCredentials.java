package com.bramelia.printer.websocket;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This PC's signed identity for the cloud print WebSocket.
 *
 * <p>The config file carries the agent id, the licence number and a 256-bit key
 * (64 hex characters). The file is produced per machine by
 * {@code provision-printer-agent.ps1}.</p>
 */
public final class PrinterAgentCredentials {

    /** Purpose string that prefixes the signed message. */
    static final String PURPOSE = "printer-ws";

    /**
     * One shared generator for all nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String agentId;
    private final String licenseNumber;
    private final String keyHex;
    private final String source;

    /**
     * keyHex is expected to be 64 lowercase hex characters, as load guarantees.
     */
    PrinterAgentCredentials(String agentId, String licenseNumber, String keyHex, String source) {
        this.agentId = agentId;
        this.licenseNumber = licenseNumber;
        this.keyHex = keyHex;
        this.source = source;
    }

    public String agentId() { return agentId; }
    public String licenseNumber() { return licenseNumber; }
    public String source() { return source; }

    /** First 12 hex chars of SHA-256 over the hex key text. */
    public String fingerprint() {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(keyHex.getBytes(StandardCharsets.UTF_8));
            // The 32-byte digest gives 64 hex characters. The first 12 are enough to compare keys
            // in logs without exposing the key.
            return hex(d).substring(0, 12);
        } catch (GeneralSecurityException e) {
            // SHA-256 is required on every Java platform, so this is not expected in practice.
            return "unavailable";
        }
    }

    /**
     * Loads credentials from the first file path that exists. Only accepts a real file on
     * disk.
     *
     * @return the credentials, or {@code null} when no file is present.
     * @throws IllegalStateException when a file exists but is unreadable or incomplete.
     */
    public static PrinterAgentCredentials load(String... candidatePaths) {
        // Earlier paths take precedence. A broken file throws instead of moving on to the next
        // path.
        for (String path : candidatePaths) {
            if (path == null || path.isBlank()) continue;
            File f = new File(path.trim());
            // A missing path or a directory is skipped.
            if (!f.isFile()) continue;
            try {
                JsonNode n = new ObjectMapper().readTree(f);
                String agentId = text(n, "agentId");
                String license = text(n, "licenseNumber");
                String key = text(n, "key");
                if (agentId == null || license == null || key == null) {
                    throw new IllegalStateException(f.getAbsolutePath() + " must contain agentId, licenseNumber and key");
                }
                if (!key.matches("[0-9a-fA-F]{64}")) {
                    throw new IllegalStateException(f.getAbsolutePath() + ": key must be 64 hex characters");
                }
                // Lowercased so the fingerprint is the same whatever case the file uses.
                return new PrinterAgentCredentials(agentId, license, key.toLowerCase(), f.getAbsolutePath());
            } catch (IllegalStateException e) {
                // Rethrown as is so the specific message is not wrapped as "Cannot read".
                throw e; // already carries a specific message
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + f.getAbsolutePath() + ": " + e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Builds the signed handshake headers for ONE connection.
     *
     * <p>The nonce and timestamp are fresh on every call, so these headers must be built
     * immediately before connecting, never cached.</p>
     */
    public Map<String, String> handshakeHeaders() {
        // 16 random bytes give a 32-character hex nonce.
        byte[] nonceBytes = new byte[16];
        RANDOM.nextBytes(nonceBytes);
        String nonce = hex(nonceBytes);
        String ts = Long.toString(System.currentTimeMillis());
        // LinkedHashMap keeps the header order as inserted.
        Map<String, String> h = new LinkedHashMap<>();
        h.put("X-Agent-Id", agentId);
        h.put("X-Agent-Nonce", nonce);
        h.put("X-Agent-Timestamp", ts);
        h.put("X-Agent-Signature", sign(keyHex, nonce, ts, agentId));
        return h;
    }

    /** {@code HMAC-SHA256(key, purpose ":" nonce ":" timestamp ":" agentId)} as hex. */
    static String sign(String keyHex, String nonce, String timestamp, String agentId) {
        try {
            // Decodes the 64 hex characters into 32 raw bytes. The bytes, not the hex text, are
            // the HMAC key. A shorter keyHex throws StringIndexOutOfBoundsException.
            byte[] key = new byte[32];
            for (int i = 0; i < 32; i++) {
                key[i] = (byte) Integer.parseInt(keyHex.substring(i * 2, i * 2 + 2), 16);
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // The message is "printer-ws:<nonce>:<ts>:<agentId>". Field order and separators must
            // match on the verifying side.
            return hex(mac.doFinal((PURPOSE + ":" + nonce + ":" + timestamp + ":" + agentId)
                    .getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(JsonNode n, String f) {
        JsonNode v = n.get(f);
        // A missing field, JSON null or blank text all return null, so load reports the field as
        // missing.
        if (v == null || v.isNull()) return null;
        String s = v.asText().trim();
        return s.isEmpty() ? null : s;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Two lowercase digits per byte, so the output is twice the input length.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
