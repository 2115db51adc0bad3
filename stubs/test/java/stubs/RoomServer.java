/*
 * Stand-in for the video room server, which cannot be had here: a small working replacement on
 * 127.0.0.1. Its address reaches the app only as joinRoom's URL.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /v1/roomservice/call with a Bearer JWT issues a new access id and the room assigned to that
 * caller (the same room on each call of the same caller); without a token, or with one that is no
 * JWT or has expired, it answers 401. While serverErrors is above 0, a call with a valid JWT takes
 * one off and is answered 500.
 */
public class RoomServer extends LocalServer {
    private final Map<String, String> roomOfCaller = new ConcurrentHashMap<>();
    /** Every access id issued, with its room. */
    public final Map<String, String> issued = new ConcurrentHashMap<>();
    /** The Authorization header of each call, "" when there was none. */
    public final List<String> authorizations = new CopyOnWriteArrayList<>();
    /** How many of the next calls fail with 500. */
    public volatile int serverErrors;

    public RoomServer() throws IOException {
        server.createContext("/v1/roomservice/call", this::call);
        server.start();
    }

    public String url() {
        return url("");
    }

    private void call(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        authorizations.add(auth == null ? "" : auth);
        if (!"GET".equals(exchange.getRequestMethod())) {
            sendJson(exchange, 405, "{\"error\":\"method not allowed\"}");
        } else if (auth == null || !auth.startsWith("Bearer ") || !isValidJwt(auth.substring("Bearer ".length()))) {
            sendJson(exchange, 401, "{\"error\":\"unauthorized\",\"errorCode\":\"401\"}");
        } else if (serverErrors > 0) {
            serverErrors--;
            sendJson(exchange, 500, "{\"error\":\"server error\",\"errorCode\":\"500\"}");
        } else {
            String caller = auth.substring("Bearer ".length());
            String roomId = roomOfCaller.computeIfAbsent(caller, c -> "room-" + UUID.randomUUID());
            String accessId = "access-" + UUID.randomUUID();
            issued.put(accessId, roomId);
            sendJson(exchange, 200, "{\"accessId\":\"" + accessId + "\",\"roomId\":\"" + roomId + "\"}");
        }
    }

    private static boolean isValidJwt(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        try {
            String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            Matcher exp = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)").matcher(claims);
            return !exp.find() || Long.parseLong(exp.group(1)) * 1000 > System.currentTimeMillis();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
