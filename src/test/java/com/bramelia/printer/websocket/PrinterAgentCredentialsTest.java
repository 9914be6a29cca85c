/*
 * Tests PrinterAgentCredentials in three areas: how it finds and validates an agent key file among
 * several candidate paths, the pinned handshake signature for fixed inputs, and the fresh nonce
 * each call to handshakeHeaders makes. CloudAgentTest reuses KEY, so both tests sign with the same
 * 64-hex-character key.
 */
package com.bramelia.printer.websocket;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrinterAgentCredentialsTest {

    static final String KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    @TempDir
    Path folder;

    /**
     * Writes the JSON into the per-test temporary folder and returns its path as a string, the
     * form that load takes.
     */
    private String file(String name, String json) throws IOException {
        return Files.writeString(folder.resolve(name), json).toString();
    }

    @Test
    void loadSkipsAbsentPathsAndTakesTheFirstFileThatExists() throws IOException {
        // Null, a blank string, a missing file and a directory are all skipped, and with nothing
        // usable left, load returns null.
        assertThat(PrinterAgentCredentials.load(null, " ", folder.resolve("none.json").toString(), folder.toString()))
                .isNull();
        // The key is written upper-case to show that load accepts hex in either case.
        String upper = file("a.json", "{\"agentId\":\"agent-7\",\"licenseNumber\":\"LIC-1111-2222\",\"key\":\""
                + KEY.toUpperCase() + "\"}");
        String other = file("b.json", "{\"agentId\":\"other\",\"licenseNumber\":\"LIC-3333-4444\",\"key\":\"" + KEY + "\"}");

        // The missing first path is skipped, the second one exists and is used, and the third is
        // never read.
        PrinterAgentCredentials credentials = PrinterAgentCredentials.load("missing.json", upper, other);
        assertThat(credentials.agentId()).isEqualTo("agent-7");
        assertThat(credentials.licenseNumber()).isEqualTo("LIC-1111-2222");
        // The fingerprint is pinned to a fixed 12-character hex string, so any change in how it is
        // derived from the key fails here.
        assertThat(credentials.fingerprint()).isEqualTo("2a8abfa8cb99");
    }

    @Test
    void aFileThatExistsButIsBrokenIsAnError() throws IOException {
        String missingKey = file("m.json", "{\"agentId\":\"a\",\"licenseNumber\":\"LIC-1111-2222\",\"key\":\" \"}");
        String shortKey = file("s.json", "{\"agentId\":\"a\",\"licenseNumber\":\"LIC-1111-2222\",\"key\":\"abc\"}");
        String notJson = file("n.json", "{agentId");
        String good = file("g.json", "{\"agentId\":\"a\",\"licenseNumber\":\"L\",\"key\":\"" + KEY + "\"}");

        // A good file comes after the broken one, yet load throws. The first existing file
        // decides, and a broken one does not fall through to the next.
        assertThatThrownBy(() -> PrinterAgentCredentials.load(missingKey, good))
                .isInstanceOf(IllegalStateException.class).hasMessageEndingWith("must contain agentId, licenseNumber and key");
        assertThatThrownBy(() -> PrinterAgentCredentials.load(shortKey))
                .isInstanceOf(IllegalStateException.class).hasMessageEndingWith("key must be 64 hex characters");
        // Unparseable JSON fails while reading, with a message starting "Cannot read " rather than
        // a field check message.
        assertThatThrownBy(() -> PrinterAgentCredentials.load(notJson))
                .isInstanceOf(IllegalStateException.class).hasMessageStartingWith("Cannot read ");
    }

    @Test
    void theSignatureIsHmacSha256OfPurposeNonceTimestampAndAgentUnderTheKeyBytes() {
        // The expected hex string is pinned, so any change to the signing inputs or their order
        // fails here.
        assertThat(PrinterAgentCredentials.sign(KEY, "nonce-1", "1700000000000", "agent-7"))
                .isEqualTo("004f199ee51d380b62fb2f3c1f415cf26d54d4fddbf6219bb1d039e039f8cee2");

        PrinterAgentCredentials credentials = new PrinterAgentCredentials("agent-7", "L", KEY, "test");
        // The headers carry their own nonce and timestamp, and feeding those back into sign must
        // reproduce the signature.
        Map<String, String> first = credentials.handshakeHeaders();
        assertThat(first.get("X-Agent-Signature")).isEqualTo(PrinterAgentCredentials.sign(KEY,
                first.get("X-Agent-Nonce"), first.get("X-Agent-Timestamp"), "agent-7"));
        // Each call makes a new 32-character lower-case hex nonce, so two handshakes never repeat
        // one.
        assertThat(credentials.handshakeHeaders().get("X-Agent-Nonce")).matches("[0-9a-f]{32}")
                .isNotEqualTo(first.get("X-Agent-Nonce"));
    }
}
