/*
 * Stand-in for the media server, which cannot be had here: a small working replacement on
 * 127.0.0.1. Its address reaches the app only as getMediaWithID's URL.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * GET /media/<id> with a Bearer token answers {"downloadUrl": ...}: a URL of this server for the
 * file, signed with a key of its own; 401 without a token, 404 for a media id it has no file for.
 * GET /download/<id>?sig=... streams the bytes of the file when the signature is its own, 403
 * otherwise. The files are those of the folder it is given.
 */
public class MediaServer extends LocalServer {
    private final File folder;
    private final byte[] key = new byte[32];
    /** The path of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The Authorization header of each media id request, "" when there was none. */
    public final List<String> authorizations = new CopyOnWriteArrayList<>();

    public MediaServer(File folder) throws IOException {
        this.folder = folder;
        new SecureRandom().nextBytes(key);
        server.createContext("/media/", this::media);
        server.createContext("/download/", this::download);
        server.start();
    }

    private void media(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        authorizations.add(auth == null ? "" : auth);
        String id = exchange.getRequestURI().getPath().substring("/media/".length());
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
            sendJson(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else if (fileOf(id) == null) {
            sendJson(exchange, 404, "{\"error\":\"no such media\"}");
        } else {
            String downloadUrl = url("/download/" + id + "?sig=" + URLEncoder.encode(sign(id), "UTF-8"));
            sendJson(exchange, 200, "{\"downloadUrl\":\"" + downloadUrl + "\"}");
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        String id = exchange.getRequestURI().getPath().substring("/download/".length());
        String query = exchange.getRequestURI().getQuery();
        String sig = query != null && query.startsWith("sig=") ? query.substring(4) : "";
        if (!MessageDigest.isEqual(sign(id).getBytes(StandardCharsets.UTF_8), sig.getBytes(StandardCharsets.UTF_8)) || fileOf(id) == null) {
            sendJson(exchange, 403, "{\"error\":\"forbidden\"}");
        } else {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(fileOf(id).toPath()));
        }
    }

    /** The file of a media id: one directly in the folder, or null. */
    private File fileOf(String id) {
        File file = new File(folder, id);
        return folder.equals(file.getParentFile()) && file.isFile() ? file : null;
    }

    private String sign(String id) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(id.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
