/*
 * Stand-in for a JIRA server with Zephyr (Cloud or Server form), which can't be had here. It
 * listens on loopback, keeps everything it is sent in memory, and answers the REST calls that
 * ZephyrClientImpl makes: projects, versions, issues, test steps, cycles, folders, executions,
 * step results and attachments. Point a zephyr:cloud: connection at it with
 * jiraInstanceUrl=<url> and zephyrBaseUrl=<url>, a zephyr:server: one with jiraInstanceUrl=<url>.
 * Start: java stubs.jira.JiraZephyrServer PORT PROJECTKEY VERSION [TESTKEY STEP...]
 */
package stubs.jira;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves a subset of the JIRA and Zephyr REST paths from in-memory maps on a loopback HttpServer.
 * One synchronized handler sends each request to jira or zapi according to its path, and a single
 * counter gives out every id.
 */
public class JiraZephyrServer {

    private final HttpServer server;
    private final AtomicInteger ids = new AtomicInteger(10000);
    private final JsonObject project = new JsonObject();
    public final Map<String, JsonObject> issues = new LinkedHashMap<>();          // by key
    public final Map<String, JsonArray> teststeps = new LinkedHashMap<>();        // by issue id
    public final Map<String, JsonObject> cycles = new LinkedHashMap<>();          // by id
    public final Map<String, JsonObject> folders = new LinkedHashMap<>();         // by id
    public final Map<String, JsonObject> executions = new LinkedHashMap<>();      // by id
    public final Map<String, JsonObject> stepResults = new LinkedHashMap<>();     // by id
    public final Map<String, byte[]> attachments = new LinkedHashMap<>();         // by execution id

    public JiraZephyrServer(int port, String projectKey, String... versionNames) throws IOException {
        project.addProperty("id", ids.incrementAndGet());
        project.addProperty("key", projectKey);
        JsonArray versions = new JsonArray();
        for (String name : versionNames) {
            JsonObject version = new JsonObject();
            version.addProperty("id", ids.incrementAndGet());
            version.addProperty("name", name);
            versions.add(version);
        }
        project.add("versions", versions);
        JsonArray issueTypes = new JsonArray();
        JsonObject testType = new JsonObject();
        testType.addProperty("id", String.valueOf(ids.incrementAndGet()));
        testType.addProperty("name", "Test");
        issueTypes.add(testType);
        project.add("issueTypes", issueTypes);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a test issue with its steps, as a JIRA user would, and returns its key. */
    public synchronized String addTestIssue(String key, String summary, String... steps) {
        JsonObject issue = new JsonObject();
        String id = String.valueOf(ids.incrementAndGet());
        issue.addProperty("id", id);
        issue.addProperty("key", key);
        JsonObject fields = new JsonObject();
        fields.addProperty("summary", summary);
        issue.add("fields", fields);
        issues.put(key, issue);
        JsonArray stepArray = new JsonArray();
        for (String step : steps) {
            JsonObject teststep = new JsonObject();
            teststep.addProperty("id", String.valueOf(ids.incrementAndGet()));
            teststep.addProperty("step", step);
            stepArray.add(teststep);
        }
        teststeps.put(id, stepArray);
        return key;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            Map<String, String> query = query(uri.getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the scheme of the Authorization header is checked, so any user, password or
            // token is accepted, whereas real JIRA answers wrong credentials with 401.
            if (auth == null || !(auth.startsWith("Basic ") || auth.startsWith("JWT "))) {
                send(exchange, 401, "{\"clientMessage\":\"no credentials\"}");
                return;
            }
            boolean cloud = path.startsWith("/public/rest/api/1.0");
            String jira = path.replaceFirst("^/rest/api/(3|latest)", "");
            String zapi = path.replaceFirst("^/public/rest/api/1\\.0|^/rest/zapi/latest", "");
            JsonElement result = jira.equals(path) ? zapi(method, zapi, query, body, cloud) : jira(method, jira, body);
            if (result == null) {
                send(exchange, 404, "");
            } else {
                send(exchange, 200, result.toString());
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"clientMessage\":\"" + e + "\"}");
        }
    }

    private JsonElement jira(String method, String path, byte[] body) {
        String key = project.get("key").getAsString();
        if (method.equals("GET") && path.equals("/project/" + key)) {
            return project;
        }
        if (method.equals("GET") && path.equals("/project/" + key + "/versions")) {
            return project.get("versions");
        }
        if (method.equals("GET") && path.startsWith("/issue/")) {
            return issues.get(path.substring("/issue/".length()));
        }
        // Search ignores the JQL and the paging parameters and returns every stored issue at once
        // with maxResults fixed at 100, whereas real JIRA filters by the jql parameter and pages
        // with startAt and maxResults.
        if (method.equals("GET") && path.equals("/search")) {
            JsonObject response = new JsonObject();
            JsonArray found = new JsonArray();
            issues.values().forEach(found::add);
            response.add("issues", found);
            response.addProperty("total", found.size());
            response.addProperty("maxResults", 100);
            return response;
        }
        if (method.equals("POST") && path.equals("/issue")) {
            JsonObject fields = json(body).getAsJsonObject("fields");
            // The new key is the project key plus the issue count plus one, and the project and
            // issue type in the request fields are ignored, so an issue is always filed under the
            // one configured project. Real JIRA checks both and answers a create with only id, key
            // and self rather than the whole issue.
            String newKey = key + "-" + (issues.size() + 1);
            addTestIssue(newKey, fields.get("summary").getAsString());
            return issues.get(newKey);
        }
        return null;
    }

    private JsonElement zapi(String method, String path, Map<String, String> query, byte[] body, boolean cloud) {
        if (method.equals("GET") && path.startsWith("/teststep/")) {
            return teststeps.get(path.substring("/teststep/".length()));
        }
        if (method.equals("GET") && (path.equals("/cycles/search") || path.equals("/cycle"))) {
            JsonArray list = new JsonArray();
            JsonObject map = new JsonObject();
            for (Map.Entry<String, JsonObject> cycle : cycles.entrySet()) {
                if (query.get("versionId").equals(cycle.getValue().get("versionId").getAsString())) {
                    list.add(cycle.getValue());
                    map.add(cycle.getKey(), cycle.getValue());
                }
            }
            map.addProperty("recordsCount", list.size());
            return cloud ? list : map;
        }
        if (method.equals("POST") && path.equals("/cycle")) {
            return store(cycles, json(body));
        }
        if (method.equals("GET") && (path.equals("/folders") || path.matches("/cycle/[^/]+/folders"))) {
            String cycleId = cloud ? query.get("cycleId") : path.split("/")[2];
            JsonArray list = new JsonArray();
            folders.values().stream().filter(f -> cycleId.equals(f.get("cycleId").getAsString())).forEach(list::add);
            return list;
        }
        if (method.equals("POST") && (path.equals("/folder") || path.equals("/folder/create"))) {
            return store(folders, json(body));
        }
        if (method.equals("POST") && path.equals("/execution")) {
            JsonObject execution = store(executions, json(body));
            String issueId = execution.get("issueId").getAsString();
            for (JsonElement step : teststeps.getOrDefault(issueId, new JsonArray())) {
                JsonObject stepResult = new JsonObject();
                stepResult.addProperty("executionId", execution.get("id").getAsString());
                stepResult.addProperty("stepId", step.getAsJsonObject().get("id").getAsString());
                if (cloud) {
                    JsonObject status = new JsonObject();
                    status.addProperty("id", -1);
                    stepResult.add("status", status);
                } else {
                    stepResult.addProperty("status", "-1");
                }
                store(stepResults, stepResult);
            }
            JsonObject response = new JsonObject();
            response.add(cloud ? "execution" : execution.get("id").getAsString(), execution);
            return response;
        }
        if (method.equals("PUT") && path.matches("/execution/[^/]+(/execute)?")) {
            JsonObject execution = executions.get(path.split("/")[2]);
            JsonObject update = json(body);
            JsonElement status = update.get("status");
            if (status.isJsonPrimitive()) {
                JsonObject statusObject = new JsonObject();
                statusObject.addProperty("id", status.getAsInt());
                status = statusObject;
            }
            execution.add("status", status);
            if (update.has("comment")) {
                execution.add("comment", update.get("comment"));
            }
            return execution;
        }
        if (method.equals("GET") && (path.equals("/stepresult/search") || path.equals("/stepResult"))) {
            JsonArray list = new JsonArray();
            stepResults.values().stream().filter(r -> query.get("executionId").equals(r.get("executionId").getAsString()))
                    .forEach(list::add);
            if (!cloud) {
                return list;
            }
            JsonObject response = new JsonObject();
            response.addProperty("totalCount", list.size());
            response.add("stepResults", list);
            return response;
        }
        if (method.equals("PUT") && path.matches("/(stepresult|stepResult)/[^/]+")) {
            JsonObject stepResult = stepResults.get(path.split("/")[2]);
            JsonObject update = json(body);
            stepResult.add("status", update.get("status"));
            if (update.has("comment")) {
                stepResult.add("comment", update.get("comment"));
            }
            return stepResult;
        }
        if (method.equals("POST") && path.equals("/attachment")) {
            attachments.put(query.get("entityId"), filePart(body));
            return new JsonObject();
        }
        return null;
    }

    private JsonObject store(Map<String, JsonObject> map, JsonObject item) {
        String id = String.valueOf(ids.incrementAndGet());
        item.addProperty("id", id);
        map.put(id, item);
        return item;
    }

    /** The content of the first multipart part that carries a file name. */
    private static byte[] filePart(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = text.substring(0, text.indexOf("\r\n"));
        int part = text.indexOf("filename=");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                result.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        JiraZephyrServer server = new JiraZephyrServer(Integer.parseInt(args[0]), args[1], args[2]);
        if (args.length > 3) {
            List<String> steps = new ArrayList<>(List.of(args).subList(4, args.length));
            server.addTestIssue(args[3], args[3], steps.toArray(new String[0]));
        }
        System.out.println("JIRA/Zephyr stand-in listening on " + server.getUrl());
    }
}
