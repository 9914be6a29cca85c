package com.bramelia.printer.websocket;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.bramelia.printer.TestPrinters;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import stubs.cloud.CloudPrintServerStub;

/** The agent inside the started service, against the stand-in cloud print server on a free port. */
@SpringBootTest
@AutoConfigureMockMvc
@TestPropertySource(locations = "classpath:test.properties", properties = "cloud.websocket.enabled=true")
class CloudAgentTest {

    static final String KEY = PrinterAgentCredentialsTest.KEY;
    static final String KEY_FILE = "target/cloud-agent-test/agent.json";
    static final String BROKEN_KEY_FILE = "target/cloud-agent-test/broken.json";
    static final int PORT = freePort();
    static final ObjectMapper JSON = new ObjectMapper();

    /** Request path and headers of each agent connection, and each message the agents sent. */
    static final List<Map<String, String>> handshakes = new CopyOnWriteArrayList<>();
    static final List<JsonNode> received = new CopyOnWriteArrayList<>();
    static CloudPrintServerStub server = startServer();

    static {
        try {
            Files.createDirectories(Path.of(KEY_FILE).getParent());
            Files.writeString(Path.of(KEY_FILE),
                    "{\"agentId\":\"agent-7\",\"licenseNumber\":\"LIC-7777-8888\",\"key\":\"" + KEY + "\"}");
            Files.writeString(Path.of(BROKEN_KEY_FILE), "{\"agentId\":\"agent-7\",\"licenseNumber\":\"LIC-7777-8888\"}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void cloudUrl(DynamicPropertyRegistry registry) {
        registry.add("cloud.websocket.url", () -> "ws://localhost:" + PORT + "/ws/printer");
    }

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static CloudPrintServerStub startServer() {
        CountDownLatch listening = new CountDownLatch(1);
        CloudPrintServerStub stub = new CloudPrintServerStub(PORT) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                Map<String, String> seen = new HashMap<>();
                handshake.iterateHttpFields().forEachRemaining(name -> seen.put(name, handshake.getFieldValue(name)));
                seen.put("path", handshake.getResourceDescriptor());
                handshakes.add(seen);
                super.onOpen(conn, handshake);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                try {
                    received.add(JSON.readTree(message));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                super.onMessage(conn, message);
            }

            @Override
            public void onStart() {
                super.onStart();
                listening.countDown();
            }
        };
        stub.start();
        try {
            listening.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return stub;
    }

    static Map<String, String> lastHandshake() {
        return handshakes.get(handshakes.size() - 1);
    }

    static long sent(String type, String license) {
        return received.stream().filter(m -> m.path("type").asText().equals(type)
                && m.path("license").asText().equals(license)).count();
    }

    @Nested
    @DirtiesContext
    @TestPropertySource(properties = {"ffl.agent.config=" + KEY_FILE, "cloud.license=LIC-0000-0000"})
    class WithKeyFile {

        @Autowired
        MockMvc mvc;

        @Autowired
        CloudPrintWebSocketClient client;

        @BeforeEach
        void connected(@TempDir Path folder) {
            TestPrinters.use(folder, null);
            await().atMost(Duration.ofSeconds(20)).until(client::isConnected);
        }

        int attempts() {
            return (Integer) client.getConnectionInfo().get("reconnectAttempts");
        }

        /** The file's text once the whole job is in it (each job ends with a cut). */
        String printedJob(String file) {
            String text = TestPrinters.printed().getOrDefault(file, "");
            return text.endsWith("\u001dV\u0001") ? text : null;
        }

        @Test
        void connectsWithSignedHeadersRegistersAndReportsItsPrinters() throws Exception {
            await().until(() -> sent("printer_info", "LIC-7777-8888") > 0);
            Map<String, String> handshake = lastHandshake();
            assertThat(handshake.get("path")).isEqualTo("/ws/printer?license=LIC-7777-8888");
            assertThat(handshake.get("X-Agent-Id")).isEqualTo("agent-7");
            assertThat(handshake.get("X-Agent-Signature")).isEqualTo(PrinterAgentCredentials.sign(KEY,
                    handshake.get("X-Agent-Nonce"), handshake.get("X-Agent-Timestamp"), "agent-7"));
            assertThat(sent("register", "LIC-7777-8888")).isPositive();
            JsonNode info = received.stream().filter(m -> m.path("type").asText().equals("printer_info"))
                    .reduce((a, b) -> b).orElseThrow();
            assertThat(info.path("thermalPrinters").toString()).isEqualTo("[\"POS-80 Thermal\",\"POS-58 Receipt\"]");

            long before = sent("printer_info", "LIC-7777-8888");
            server.broadcast("{\"type\":\"get_printer_info\"}");
            await().until(() -> sent("printer_info", "LIC-7777-8888") == before + 1);
            mvc.perform(get("/api/printer/cloud-status")).andExpect(jsonPath("$.status").value("CONNECTED"))
                    .andExpect(jsonPath("$.license").value("LIC-7777-8888"));
        }

        @Test
        void reconnectsAfterTheServerClosesOnceItIsBack() throws Exception {
            int before = handshakes.size();
            server.stop(1000);
            await().until(() -> attempts() == 1);
            assertThat(client.isConnected()).isFalse();
            server = startServer();
            await().atMost(Duration.ofSeconds(20))
                    .until(() -> client.isConnected() && handshakes.size() > before && attempts() == 0);
            assertThat(lastHandshake().get("X-Agent-Nonce")).isNotEqualTo(handshakes.get(before - 1).get("X-Agent-Nonce"));
        }

        @Test
        void printJobPrintsOnTheOptimalPrinterOrWithPrintToAllOnEveryThermalPrinter() {
            server.broadcast("""
                    {"type":"print_job","license":"LIC-7777-8888","data":{"_jobId":"j1","storeName":"Cloud Cafe",
                     "headerMessage":"Hello","items":[{"name":"Latte","quantity":2,"price":120,"taxRate":5}]}}""");
            assertThat(await().until(() -> printedJob("POS-80 Thermal-1.prn"), Objects::nonNull))
                    .contains("\u001b@Hello\n", "Cloud Cafe", "Latte", "Visit Again!\n");

            server.broadcast("{\"type\":\"print_job\",\"data\":{\"printToAll\":true,\"storeName\":\"Cloud Cafe\",\"items\":[]}}");
            await().until(() -> TestPrinters.printed().size() == 3);
            assertThat(TestPrinters.printed()).containsOnlyKeys("POS-80 Thermal-1.prn", "POS-80 Thermal-2.prn",
                    "POS-58 Receipt-1.prn");
        }

        @Test
        void themePassesJobPrintsOnTheNamedPrinterElseOnEveryThermalPrinter() {
            String job = """
                    {"type":"theme_passes_job","data":{%s"venue":{"name":"Fun Park"},
                     "passes":[{"token":"PASS_0123456789-abc","visitorCount":1}]}}""";
            server.broadcast(job.formatted("\"printerName\":\"Office Laser\","));
            assertThat(await().until(() -> printedJob("Office Laser-1.prn"), Objects::nonNull))
                    .containsSubsequence("Fun Park", "THEME PASS", "\u001dv0\u0000", "PASS_0123456789-abc");

            server.broadcast(job.formatted(""));
            await().until(() -> TestPrinters.printed().size() == 3);
            assertThat(TestPrinters.printed()).containsOnlyKeys("Office Laser-1.prn", "POS-80 Thermal-1.prn",
                    "POS-58 Receipt-1.prn");
        }
    }

    @Nested
    @DirtiesContext
    @TestPropertySource(properties = {"ffl.agent.config=target/cloud-agent-test/none.json",
            "cloud.auth.token=token-123", "cloud.license=LIC-5555-6666"})
    class WithBearerToken {

        @Test
        void connectsWithTheTokenAndRegistersItsLicence() {
            await().atMost(Duration.ofSeconds(10)).until(() -> sent("printer_info", "LIC-5555-6666") > 0);
            assertThat(lastHandshake()).containsEntry("Authorization", "Bearer token-123")
                    .containsEntry("path", "/ws/printer?license=LIC-5555-6666").doesNotContainKey("X-Agent-Id");
            assertThat(sent("register", "LIC-5555-6666")).isEqualTo(1);
        }
    }

    @Nested
    @DirtiesContext
    @TestPropertySource(properties = {"ffl.agent.config=" + BROKEN_KEY_FILE,
            "cloud.auth.token=token-123", "cloud.license=LIC-5555-6666"})
    class WithABrokenKeyFile {

        @Autowired
        MockMvc mvc;

        @Test
        void doesNotConnectNorFallBackToTheToken() throws Exception {
            int before = handshakes.size();
            await().during(Duration.ofSeconds(2)).atMost(Duration.ofSeconds(3)).until(() -> handshakes.size() == before);
            mvc.perform(get("/api/printer/cloud-status")).andExpect(jsonPath("$.status").value("DISCONNECTED"))
                    .andExpect(jsonPath("$.reconnectAttempts").value(0));
        }
    }
}
