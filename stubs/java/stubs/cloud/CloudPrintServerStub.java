/*
 * STAND-IN for the cloud print server that sends print jobs to printer agents. Listens on
 * localhost only. It prints each agent's request path, handshake headers and messages, answers
 * "register" with "registered", and sends each line of its standard input to every agent.
 * Run: main [port] (default 8765).
 */
package stubs.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class CloudPrintServerStub extends WebSocketServer {

    private static final String[] HEADERS = {
            "X-Agent-Id", "X-Agent-Nonce", "X-Agent-Timestamp", "X-Agent-Signature", "Authorization"};

    private final ObjectMapper objectMapper = new ObjectMapper();

    public CloudPrintServerStub(int port) {
        super(new InetSocketAddress("localhost", port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("[cloud] agent connected: " + handshake.getResourceDescriptor());
        for (String header : HEADERS) {
            if (handshake.hasFieldValue(header)) {
                System.out.println("[cloud]   " + header + ": " + handshake.getFieldValue(header));
            }
        }
        conn.send(json(Map.of("type", "connection", "message", "Connected to cloud print server stand-in")));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("[cloud] received: " + message);
        try {
            JsonNode node = objectMapper.readTree(message);
            if ("register".equals(node.path("type").asText())) {
                conn.send(json(Map.of("type", "registered", "license", node.path("license").asText())));
            }
        } catch (Exception e) {
            System.out.println("[cloud] not JSON: " + e.getMessage());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("[cloud] agent disconnected (" + code + ")");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[cloud] error: " + ex.getMessage());
    }

    @Override
    public void onStart() {
        System.out.println("[cloud] listening on ws://localhost:" + getPort() + " - type a JSON line to send it to every agent");
    }

    private String json(Map<String, String> message) {
        try {
            return objectMapper.writeValueAsString(message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        CloudPrintServerStub server = new CloudPrintServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                server.broadcast(line);
            }
        }
        server.stop();
    }
}
