/*
 * Stand-in for the identity server behind POST /api/verify/identity_apply, which can't be had here.
 * It does the server's real checks on the app's multipart form and answers {"code":..,"msg":..,"data":..}:
 * an empty _token is not_logged, an unknown one logged_expired, a wrong _sign (MD5 of the other
 * fields' values in key order plus the app's salt) or a missing photo fail, else success with a new id.
 * Start: java stubs/server/identity/IdentityServer.java PORT TOKEN...   (the tokens are signed-in sessions)
 */
package identity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class IdentityServer {

    static final String SALT = "SIGN_SALT_PLACEHOLDER";
    static final String[] PHOTOS = {"idcard_front_photo", "idcard_back_photo", "living_photo"};

    public static void main(String[] args) throws IOException {
        // The first argument is the port and any further arguments are the signed-in tokens, so
        // starting with no arguments fails before the server is created.
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("identity server on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, String... tokens) throws IOException {
        // Set.of throws on a repeated token, so the same session given twice on the command line
        // stops startup.
        Set<String> sessions = Set.of(tokens);
        // Ids start at 1 and grow only on a successful application; a rejected request does not
        // use up a number.
        AtomicInteger applications = new AtomicInteger();
        // The server binds to the loopback address only, and a backlog of 0 leaves the queue
        // length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/verify/identity_apply", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            // A TreeMap keeps the fields sorted by name, which gives the key order the signature
            // check joins the values in; _sign is removed first so it is not part of its own text,
            // while _token stays in.
            Map<String, String> fields = new TreeMap<>();
            Map<String, Integer> photos = new HashMap<>();
            parse(exchange, fields, photos);
            String token = fields.getOrDefault("_token", "");
            String sign = fields.remove("_sign");
            // This finds the first photo, taken in the order of PHOTOS, that has no file part or
            // an empty one.
            String missing = Arrays.stream(PHOTOS).filter(p -> photos.getOrDefault(p, 0) == 0).findFirst().orElse(null);
            // The checks run in a fixed order: login, then session, then signature, then photos,
            // so a request failing several of them gets only the first failure.
            if (token.isEmpty()) {
                answer(exchange, "not_logged", "not logged in", "null");
            } else if (!sessions.contains(token)) {
                answer(exchange, "logged_expired", "login expired", "null");
            } else if (!md5(String.join("", fields.values()) + SALT).equals(sign)) {
                answer(exchange, "fail", "bad signature", "null");
            } else if (missing != null) {
                answer(exchange, "fail", "missing photo " + missing, "null");
            } else {
                answer(exchange, "success", "application received", "{\"id\":" + applications.incrementAndGet() + "}");
            }
        });
        server.start();
        return server;
    }

    // Fields go to fields as text, file parts to photos as their sizes in bytes.
    static void parse(HttpExchange exchange, Map<String, String> fields, Map<String, Integer> photos) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so lengths count bytes and the text can be turned
        // back into the same bytes.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(boundary)) {
            // A usable part has headers, a blank line and content ending in CRLF; the preamble and
            // the closing "--" piece lack this and are skipped.
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String head = part.substring(0, end);
            // The last two chars dropped are the CRLF that sits before the next boundary.
            String content = part.substring(end + 4, part.length() - 2);
            String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                photos.put(name, content.length());
            } else {
                // The field's bytes are decoded again as UTF-8, so non-Latin text in a field comes
                // back as it was sent.
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    static void answer(HttpExchange exchange, String code, String msg, String data) throws IOException {
        byte[] json = ("{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The HTTP status is 200 for every outcome; the result is carried in the code field.
        exchange.sendResponseHeaders(200, json.length);
        exchange.getResponseBody().write(json);
        exchange.close();
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // %032x pads with leading zeros, so a digest whose first byte is 0 still gives 32 hex
            // digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
