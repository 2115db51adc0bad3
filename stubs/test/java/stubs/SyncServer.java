/*
 * Stand-in for the sync server, which cannot be had here: a small working replacement on
 * 127.0.0.1. Its URLs reach the app only through the configuration the caller passes.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /sync takes a request body {"m": envelope, "req": [...]} signed in its TrialMaxAppAuth
 * header (HMAC-SHA256 over the body and the header's parameters, with the key of the key id) and
 * answers {"resp": [...]}, one entry per "req" entry: saveRecording gives recordingSaved with an id
 * and an upload token it issues, completeFileTransfer of an id it issued gives
 * fileTransferCompleted, anything else error, as is an entry of a type in refused.
 * PUT /upload/<trial>/<file> stores the file when it carries the Bearer token issued for a
 * recording of that file name. A bad signature or token gives 401; a status set in answerStatus
 * is given to every request instead.
 */
public class SyncServer extends LocalServer {
    private static final Pattern AUTH = Pattern.compile(
            "TrialMaxAppAuth (tmauth_version=\"[^\"]*\", tmauth_keytype=\"[^\"]*\", tmauth_keyid=\"([^\"]*)\", "
                    + "tmauth_signature_method=\"HMAC-SHA256\", tmauth_timestamp=\"\\d+\"), tmauth_signature=\"([^\"]+)\"");

    private final Map<String, String> keys;
    private final Map<String, String> recordingOfToken = new ConcurrentHashMap<>();
    /** Recording ids issued, with the file name of each. */
    public final Map<String, String> recordings = new ConcurrentHashMap<>();
    /** The body of every accepted POST, in order. */
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    /** Files uploaded, by file name. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Recording ids whose transfer was completed. */
    public final List<String> completed = new CopyOnWriteArrayList<>();
    /** Entry types answered with error, as a server refusing them does. */
    public final Set<String> refused = ConcurrentHashMap.newKeySet();
    /** When not 0, every request is answered with this status and nothing is kept. */
    public volatile int answerStatus;

    /** keys: the signing key (URL-safe Base64) of each key id. */
    public SyncServer(Map<String, String> keys) throws IOException {
        this.keys = keys;
        server.createContext("/sync", this::sync);
        server.createContext("/upload/", this::upload);
        server.start();
    }

    private void sync(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (answerStatus != 0) {
            sendJson(exchange, answerStatus, "{}");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !signedWell(body, exchange.getRequestHeaders().getFirst("Authorization"))) {
            sendJson(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        bodies.add(body);
        JSONArray resp = new JSONArray();
        try {
            JSONArray req = new JSONObject(body).getJSONArray("req");
            for (int i = 0; i < req.length(); i++) {
                JSONObject entry = req.getJSONObject(i);
                JSONObject rec = entry.optJSONObject("rec");
                String type = entry.optString("r");
                if (refused.contains(type)) {
                    resp.put(new JSONObject().put("r", "error"));
                } else if (type.equals("saveRecording") && rec != null) {
                    String id = "rec-" + UUID.randomUUID();
                    String token = UUID.randomUUID().toString();
                    recordings.put(id, rec.optString("name"));
                    recordingOfToken.put(token, id);
                    resp.put(new JSONObject().put("r", "recordingSaved").put("id", id).put("token", token));
                } else if (type.equals("completeFileTransfer") && rec != null && recordings.containsKey(rec.optString("id"))) {
                    completed.add(rec.getString("id"));
                    resp.put(new JSONObject().put("r", "fileTransferCompleted"));
                } else {
                    resp.put(new JSONObject().put("r", "error"));
                }
            }
            sendJson(exchange, 200, new JSONObject().put("resp", resp).toString());
        } catch (JSONException e) {
            sendJson(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (answerStatus != 0) {
            sendJson(exchange, answerStatus, "{}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String recording = auth != null && auth.startsWith("Bearer ") ? recordingOfToken.get(auth.substring(7)) : null;
        if (!"PUT".equals(exchange.getRequestMethod()) || recording == null || !fileName.equals(recordings.get(recording))) {
            sendJson(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        uploads.put(fileName, bytes);
        sendJson(exchange, 200, "{\"stored\":\"" + fileName + "\"}");
    }

    private boolean signedWell(String body, String auth) {
        Matcher m = auth == null ? null : AUTH.matcher(auth);
        if (m == null || !m.matches() || !keys.containsKey(m.group(2))) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getUrlDecoder().decode(keys.get(m.group(2))), "HmacSHA256"));
            byte[] expected = mac.doFinal((body + m.group(1)).getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(m.group(3)));
        } catch (Exception e) {
            return false;
        }
    }
}
