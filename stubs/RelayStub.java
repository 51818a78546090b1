/*
 * STAND-IN for the relay that both roles use, which can't be reached here. It enrols hosts
 * (POST /api/devices) and pairs one viewer with one online host over WebSockets at /socket,
 * passing their messages on; OkHttp's MockWebServer serves both on one port. Run it alone with
 * main(port), or start(0) it inside a test; point the app at origin() with -Dremote.origin.
 */
package com.jaltebex.trial;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.ByteString;

import org.json.JSONObject;

public final class RelayStub extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    /** Device id to {SHA-256 of the host token as hex, name}. */
    private final Map<String, String[]> devices = new HashMap<>();
    private final Map<String, Peer> hosts = new HashMap<>();

    public static void main(String[] args) throws IOException {
        System.out.println("relay at " + start(Integer.parseInt(args[0])).origin());
    }

    public static RelayStub start(int port) throws IOException {
        RelayStub relay = new RelayStub();
        relay.server.setDispatcher(relay);
        relay.server.start(port);
        return relay;
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getPort();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            if ("/socket".equals(request.getPath())) {
                return new MockResponse().withWebSocketUpgrade(new Peer());
            }
            if ("POST".equals(request.getMethod()) && "/api/devices".equals(request.getPath())) {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                String id;
                synchronized (this) {
                    do {
                        id = String.format("%09d", random.nextInt(1_000_000_000));
                    } while (devices.containsKey(id));
                    devices.put(id, new String[] {body.getString("hostKeyHash"),
                            body.optString("name")});
                }
                return new MockResponse().setHeader("Content-Type", "application/json")
                        .setBody(new JSONObject().put("device", id).toString());
            }
            return new MockResponse().setResponseCode(404);
        } catch (Exception error) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    /** One socket: a host, or a viewer of one; partner is the other side while they are paired. */
    private final class Peer extends WebSocketListener {
        WebSocket socket;
        String role = "", device, name, tag, resume;
        Peer partner;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (RelayStub.this) {
                try {
                    JSONObject message = new JSONObject(text);
                    if (role.isEmpty()) {
                        role = message.optString("role");
                        device = message.optString("device");
                        if (role.equals("host")) host(message);
                        else if (role.equals("viewer")) viewer(message);
                        else socket.close(4000, "role");
                    } else if (role.equals("viewer") && partner != null) {
                        partner.socket.send(text);
                    } else if (role.equals("host") && partner != null
                            && partner.tag.equals(message.optString("peer"))) {
                        partner.socket.send(text);
                    }
                } catch (Exception error) {
                    socket.close(4000, "message");
                }
            }
        }

        private void host(JSONObject message) throws Exception {
            String[] entry = devices.get(device);
            if (entry == null || !entry[0].equals(sha256(message.optString("token")))) {
                role = "refused";
                socket.close(4001, "token");
                return;
            }
            name = message.optString("name", entry[1]);
            Peer older = hosts.put(device, this);
            if (older != null) {
                older.role = "replaced";
                older.socket.close(1000, "replaced");
                if (older.partner != null) older.partner.drop(4003, "offline");
            }
            socket.send(new JSONObject().put("type", "ready").toString());
        }

        private void viewer(JSONObject message) throws Exception {
            Peer host = hosts.get(device);
            resume = message.optString("resume");
            if (host == null) {
                drop(4003, "offline");
                return;
            }
            if (host.partner != null) {
                // Only the same viewer, coming back with its resume token, may take the place.
                if (resume.isEmpty() || !resume.equals(host.partner.resume)) {
                    drop(4002, "busy");
                    return;
                }
                host.partner.drop(1000, "replaced");
            }
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            tag = WireSession.base(bytes);
            partner = host;
            host.partner = this;
            socket.send(new JSONObject().put("type", "ready").put("name", host.name)
                    .put("peer", tag).toString());
            host.socket.send(new JSONObject().put("type", "peer").put("peer", tag)
                    .put("connected", true).toString());
        }

        /** Closes this viewer without telling its host. */
        private void drop(int code, String reason) {
            role = "dropped";
            partner = null;
            socket.close(code, reason);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            synchronized (RelayStub.this) {
                if (partner != null && partner.partner == this) partner.socket.send(bytes);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, reason);
            left();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            left();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            left();
        }

        private void left() {
            synchronized (RelayStub.this) {
                if (role.equals("host") && hosts.get(device) == this) {
                    hosts.remove(device);
                    if (partner != null) partner.drop(4003, "offline");
                } else if (role.equals("viewer") && partner != null && partner.partner == this) {
                    partner.partner = null;
                    try {
                        partner.socket.send(new JSONObject().put("type", "peer").put("peer", tag)
                                .put("connected", false).toString());
                    } catch (Exception ignored) {
                    }
                }
                role = "gone";
                partner = null;
            }
        }
    }
}
