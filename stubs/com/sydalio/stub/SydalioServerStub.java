/*
 * Stand-in for the Sydalio server, which cannot be had here. It serves the three calls that the
 * SDK makes under /v3/mobile-apps/sdk/{appId}/: POST createJiraIssue, GET screenTags and
 * POST uploadScreenshot, each signed with the headers timestamp and
 * hmac = HmacSHA256(timestamp + body + timestamp, secret), where timestamp is the sender's time in
 * milliseconds. It answers 404 for an unknown app or call, 401 for a bad hmac or a timestamp more
 * than five minutes from its own clock, and 400 for createJiraIssue when no Jira project key is set.
 * Run alone: SydalioServerStub PORT APP_ID SECRET [JIRA_KEY|-] [PNG_DIR|-] [TAG...]
 */
package com.sydalio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class SydalioServerStub {

    /** One uploaded screenshot, decoded. */
    public static class Upload {
        public final JSONObject request;
        public final BufferedImage image;

        Upload(JSONObject request, BufferedImage image) {
            this.request = request;
            this.image = image;
        }
    }

    private static final long MAX_CLOCK_SKEW_MS = 5 * 60 * 1000;

    private final HttpServer server;
    private final String appId;
    private final String secret;
    private final String jiraKey;
    private final File pngDir;
    public final List<String> screenTags;
    public final List<JSONObject> issues = Collections.synchronizedList(new ArrayList<>());
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());

    public SydalioServerStub(int port, String appId, String secret, String jiraKey, List<String> screenTags,
            File pngDir) throws IOException {
        this.appId = appId;
        this.secret = secret;
        this.jiraKey = jiraKey;
        this.pngDir = pngDir;
        this.screenTags = Collections.synchronizedList(new ArrayList<>(screenTags));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v3/mobile-apps/sdk/", this::handle);
        server.start();
        System.out.println("Sydalio server stub listening on 127.0.0.1:" + port + " for app " + appId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (parts.length != 6 || !parts[4].equals(appId)) {
                reply(exchange, 404, "{\"error\":\"unknown app\"}");
                return;
            }
            String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
            String hmac = exchange.getRequestHeaders().getFirst("hmac");
            if (timestamp == null || !sign(timestamp + body + timestamp).equals(hmac)) {
                reply(exchange, 401, "{\"error\":\"bad hmac\"}");
                return;
            }
            if (Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) > MAX_CLOCK_SKEW_MS) {
                reply(exchange, 401, "{\"error\":\"stale timestamp\"}");
                return;
            }
            String method = exchange.getRequestMethod() + " " + parts[5];
            switch (method) {
                case "POST createJiraIssue":
                    createJiraIssue(exchange, new JSONObject(body));
                    break;
                case "GET screenTags":
                    reply(exchange, 200, new JSONArray(screenTags).toString());
                    break;
                case "POST uploadScreenshot":
                    uploadScreenshot(exchange, new JSONObject(body));
                    break;
                default:
                    reply(exchange, 404, "{\"error\":\"unknown call\"}");
            }
        } catch (Exception e) {
            reply(exchange, 400, JSONObject.quote(String.valueOf(e)));
        }
    }

    private void createJiraIssue(HttpExchange exchange, JSONObject request) throws Exception {
        if (jiraKey == null) {
            reply(exchange, 400, "{\"error\":\"jira not connected\"}");
            return;
        }
        String issue;
        synchronized (issues) {
            issues.add(request);
            issue = jiraKey + "-" + issues.size();
        }
        String tag = "issue-" + issue;
        screenTags.add(tag);
        System.out.println("Created " + issue + " (tag " + tag + "): " + request.optString("summary")
                + " / " + request.optString("description") + ", language " + request.optString("languageName"));
        reply(exchange, 200, new JSONObject().put("tag", tag).put("jiraIssue", issue).toString());
    }

    private void uploadScreenshot(HttpExchange exchange, JSONObject request) throws Exception {
        byte[] png = Base64.getDecoder().decode(request.getString("screenshot"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) {
            reply(exchange, 400, "{\"error\":\"not an image\"}");
            return;
        }
        uploads.add(new Upload(request, image));
        String tag = request.optString("tag");
        String saved = "";
        if (pngDir != null) {
            File file = new File(pngDir, tag + "-" + uploads.size() + ".png");
            Files.write(file.toPath(), png);
            saved = ", saved to " + file;
        }
        System.out.println("Received screenshot for tag " + tag + ": " + image.getWidth() + "x" + image.getHeight()
                + " PNG, " + png.length + " bytes" + saved);
        reply(exchange, 200, "{}");
    }

    private String sign(String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: SydalioServerStub PORT APP_ID SECRET [JIRA_KEY|-] [PNG_DIR|-] [TAG...]");
            System.exit(2);
        }
        String jiraKey = args.length > 3 && !args[3].equals("-") ? args[3] : null;
        File pngDir = args.length > 4 && !args[4].equals("-") ? new File(args[4]) : null;
        List<String> tags = args.length > 5 ? Arrays.asList(args).subList(5, args.length) : List.of();
        new SydalioServerStub(Integer.parseInt(args[0]), args[1], args[2], jiraKey, tags, pngDir);
    }
}
