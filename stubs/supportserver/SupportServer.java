/*
 * Stand-in for the support server that the SDK talks to, which can't be had here. It is a small
 * HTTPS server on port 443 of this machine (the SDK takes the bare host "localhost" as its domain),
 * started in-process by the example and the tests. Its key comes from the JVM's default SSLContext,
 * that is from the javax.net.ssl.keyStore that the build makes. It keeps each player's replies and
 * questions, the settings it was given and the retention records it received.
 */
package supportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class SupportServer {
    public static final int PORT = 443;
    /** The poll interval that every events response asks for. */
    public static final double NEXT_POLL_SECONDS = 600.0;

    private final String orgToken;
    private final Map<String, Player> players = new HashMap<>();
    private final List<Map<String, String>> eventsRequests = new ArrayList<>();
    private final List<Map<String, String>> retentionRecords = new ArrayList<>();
    private JSONObject settings = new JSONObject();
    private HttpsServer server;

    private static class Player {
        /** Each reply as {title, text}. Replies stay unread, as no page of the stand-in reads them. */
        final List<String[]> replies = new ArrayList<>();
        /** How many replies have been sent as notifications. */
        int delivered = 0;
        int unansweredQuestions = 0;
    }

    /**
     * @param orgToken The only organisation token that the server accepts
     */
    public SupportServer(String orgToken) {
        this.orgToken = orgToken;
    }

    public void start() throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/sdk/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A support reply to the player: unread, and sent once as a notification. */
    public synchronized void addReply(String playerId, String title, String text) {
        player(playerId).replies.add(new String[] {title, text});
    }

    /** A question of the player that support has not answered yet. */
    public synchronized void addQuestion(String playerId) {
        player(playerId).unansweredQuestions++;
    }

    /** The body that GET /api/sdk/settings answers from now on. */
    public synchronized void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    /** The query parameters of each events request with the right token. */
    public synchronized List<Map<String, String>> getEventsRequests() {
        return new ArrayList<>(eventsRequests);
    }

    /** The query parameters (deviceId, unsignedPlayerId, ...) of each retention record. */
    public synchronized List<Map<String, String>> getRetentionRecords() {
        return new ArrayList<>(retentionRecords);
    }

    private Player player(String id) {
        return players.computeIfAbsent(id, key -> new Player());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }

        int status = 200;
        String body;
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        try {
            if (!orgToken.equals(query.get("token"))) {
                status = 401;
                body = "{\"error\":\"invalid token\"}";
            } else if (route.equals("GET /api/sdk/events")) {
                eventsRequests.add(query);
                body = events(query).toString();
            } else if (route.equals("GET /api/sdk/settings")) {
                body = settings.toString();
            } else if (route.equals("POST /api/sdk/retention")) {
                retentionRecords.add(query);
                body = "{}";
            } else {
                status = 404;
                body = "{\"error\":\"not found\"}";
            }
        } catch (JSONException e) {
            status = 500;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject events(Map<String, String> query) throws JSONException {
        String playerId = query.containsKey("unsignedPlayerId") ? query.get("unsignedPlayerId") : query.get("deviceId");
        Player player = player(playerId);
        JSONArray notifications = new JSONArray();
        if ("false".equals(query.get("notificationsPaused"))) {
            for (String[] reply : player.replies.subList(player.delivered, player.replies.size())) {
                notifications.put(new JSONObject().put("title", reply[0]).put("text", reply[1]));
            }
            player.delivered = player.replies.size();
        }
        return new JSONObject()
                .put("nextPollSeconds", NEXT_POLL_SECONDS)
                .put("unreadMessageCount", player.replies.size())
                .put("unansweredMessageCount", player.unansweredQuestions)
                .put("notifications", notifications);
    }
}
