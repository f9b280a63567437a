/*
 * Stand-in for the AiChef kitchen API, written from the app's calls (ApiClient, MainActivity,
 * VoiceTransport). It serves HTTPS on localhost through OkHttp's MockWebServer and keeps its
 * state in memory for the life of the process. Sign-in is a plain stand-in: accounts come from
 * stubs/accounts.properties. The /v1/voice session is the plain stand-in in VoiceSession.
 */
package com.sybezo.stub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KitchenServer extends Dispatcher {
    static final Path ROOT = Path.of(System.getProperty("stub.root", "."));
    private final javax.net.ssl.SSLSocketFactory tls;
    private MockWebServer server;
    public synchronized MockWebServer server() { return server; }
    final Properties accounts = new Properties();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Long, Task> tasks = new LinkedHashMap<>();
    private final Map<Long, Photo> photos = new HashMap<>();
    private final Map<String, MockResponse> answered = new HashMap<>();
    private final Map<String, Long> created = new HashMap<>();
    private final List<JSONObject> commands = new ArrayList<>();
    final List<VoiceSession> sessions = new ArrayList<>();
    private long nextId = 1;

    static final class Task {
        final long id; final String owner, title; long version = 1;
        final List<JSONObject> steps = new ArrayList<>(), timers = new ArrayList<>(), shopping = new ArrayList<>(), images = new ArrayList<>();
        Task(long id, String owner, String title) { this.id = id; this.owner = owner; this.title = title; }
    }
    record Photo(String owner, byte[] bytes) {}

    public static void main(String[] args) throws Exception {
        KitchenServer stub = new KitchenServer();
        String url = stub.start(Integer.getInteger("stub.port", 8443));
        System.out.println("Stand-in kitchen server: " + url);
        stub.accounts.forEach((name, password) -> System.out.println("account: " + name + " / " + password));
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        Thread.currentThread().join();
    }

    public KitchenServer() throws Exception {
        try (InputStream in = Files.newInputStream(ROOT.resolve("stubs/accounts.properties"))) { accounts.load(in); }
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("stub.password", "aichef-stub").toCharArray();
        try (InputStream in = new FileInputStream(ROOT.resolve("stubs/localhost.p12").toFile())) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS"); context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
    }

    /** Starts on the port (0 for a free one) and returns the https base URL. After stop it
     * may start again, keeping its state. */
    public synchronized String start(int port) throws Exception {
        server = new MockWebServer(); server.useHttps(tls, false); server.setDispatcher(this);
        server.start(port);
        return "https://localhost:" + server.getPort();
    }

    /** Tells open sessions that the link closes, then stops serving. */
    public void stop() {
        synchronized (this) { for (VoiceSession session : List.copyOf(sessions)) session.closing(); }
        try { server().shutdown(); } catch (Exception ignored) {}
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        try { synchronized (this) { return route(request); } }
        catch (Exception e) { return status(400); }
    }

    private MockResponse route(RecordedRequest request) throws Exception {
        String method = request.getMethod(), path = request.getRequestUrl().encodedPath();
        String[] parts = path.split("/");
        if (method.equals("POST") && path.equals("/v1/auth/login")) {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            String name = body.optString("username");
            if (!accounts.containsKey(name) || !accounts.getProperty(name).equals(body.optString("password"))) return status(401);
            String token = UUID.randomUUID().toString(); tokens.put(token, name);
            return json(new JSONObject().put("token", token));
        }
        String user = user(request);
        if (user == null) return status(401);
        if (method.equals("POST") && path.equals("/v1/auth/logout")) { tokens.remove(request.getHeader("Authorization").substring(7)); return json(new JSONObject()); }
        if (path.equals("/v1/voice")) return VoiceSession.upgrade(this, request, user);
        if (path.equals("/v1/tasks")) {
            if (method.equals("GET")) {
                JSONArray list = new JSONArray();
                for (Task task : tasks.values()) if (task.owner.equals(user)) list.put(new JSONObject().put("id", task.id).put("title", task.title));
                return json(reversed(list));
            }
            String key = user + "/" + request.getHeader("Idempotency-Key");
            Long known = created.get(key);
            if (known != null) return json(view(tasks.get(known)));
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            Task task = new Task(nextId++, user, body.optString("title", "厨房交流"));
            tasks.put(task.id, task); created.put(key, task.id);
            return json(view(task));
        }
        if (parts.length >= 4 && parts[2].equals("tasks")) {
            Task task = task(Long.parseLong(parts[3]), user);
            if (task == null) return status(404);
            if (parts.length == 4 && method.equals("GET")) return json(view(task));
            if (parts.length == 5 && parts[4].equals("commands") && method.equals("POST")) return command(task, request, user);
        }
        if (parts.length == 4 && parts[2].equals("photos")) {
            long id = Long.parseLong(parts[3]); Photo photo = photos.get(id);
            if (photo == null || !photo.owner.equals(user)) return status(404);
            if (method.equals("GET")) return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(photo.bytes));
            if (method.equals("DELETE")) {
                photos.remove(id);
                for (Task task : tasks.values()) if (task.images.removeIf(image -> image.optLong("asset_id") == id)) task.version++;
                return json(new JSONObject());
            }
        }
        if (parts.length == 6 && path.startsWith("/v1/recipes/tomato-eggs/media/") && parts[5].matches("[a-z-]+\\.(jpg|mp4)")) {
            Path file = ROOT.resolve("stubs/media").resolve(parts[5]);
            if (Files.isRegularFile(file)) return new MockResponse().setHeader("Content-Type", parts[5].endsWith(".jpg") ? "image/jpeg" : "video/mp4").setBody(new Buffer().write(Files.readAllBytes(file)));
        }
        return status(404);
    }

    private MockResponse command(Task task, RecordedRequest request, String user) throws Exception {
        String key = user + "/" + request.getHeader("Idempotency-Key");
        if (answered.containsKey(key)) return answered.get(key);
        String match = request.getHeader("If-Match");
        if (match != null && Long.parseLong(match) != task.version) return status(409);
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        long now = System.currentTimeMillis();
        switch (body.optString("type")) {
            case "recipe.start" -> {
                if (!body.optString("recipeId").equals("tomato-eggs")) return status(400);
                if (task.steps.isEmpty()) {
                    JSONArray steps = new JSONObject(Files.readString(ROOT.resolve("src/main/assets/tomato-eggs.json"), StandardCharsets.UTF_8)).getJSONArray("steps");
                    for (int i = 0; i < steps.length(); i++) task.steps.add(new JSONObject().put("id", nextId++).put("step_code", steps.getJSONObject(i).getString("code"))
                            .put("status", "pending").put("instruction_snapshot", steps.getJSONObject(i).getString("text")));
                }
            }
            case "step.confirm" -> item(task.steps, body.optLong("stepId")).put("status", "completed");
            case "shopping.mark" -> {
                String status = body.optString("status");
                if (!status.equals("purchased") && !status.equals("needed")) return status(400);
                item(task.shopping, body.optLong("itemId")).put("status", status);
            }
            case "timer.pause" -> { JSONObject timer = item(task.timers, body.optLong("timerId")); timer.put("remaining_ms", remaining(timer, now)).put("status", "paused"); }
            case "timer.resume" -> { JSONObject timer = item(task.timers, body.optLong("timerId")); timer.put("due_at", Instant.ofEpochMilli(now + timer.optLong("remaining_ms")).toString()).put("status", "running"); }
            case "timer.cancel" -> item(task.timers, body.optLong("timerId")).put("status", "cancelled");
            default -> { return status(400); }
        }
        commands.add(body);
        task.version++;
        MockResponse answer = json(view(task));
        answered.put(key, answer);
        return answer;
    }

    private static JSONObject item(List<JSONObject> list, long id) {
        for (JSONObject item : list) if (item.optLong("id") == id) return item;
        throw new IllegalArgumentException("unknown item " + id);
    }

    private static JSONArray reversed(JSONArray list) {
        JSONArray out = new JSONArray();
        for (int i = list.length() - 1; i >= 0; i--) out.put(list.opt(i));
        return out;
    }

    private static long remaining(JSONObject timer, long now) {
        if (!timer.optString("status").equals("running")) return timer.optLong("remaining_ms");
        return Math.max(0, Instant.parse(timer.optString("due_at")).toEpochMilli() - now);
    }

    /** The task as the app reads it; a running timer past its due time reads as fired. */
    JSONObject view(Task task) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray timers = new JSONArray();
        for (JSONObject item : task.timers) {
            JSONObject timer = new JSONObject(item.toString());
            if (timer.getString("status").equals("running") && remaining(timer, now) == 0) timer.put("status", "fired");
            timers.put(timer);
        }
        return new JSONObject().put("id", task.id).put("title", task.title).put("version", task.version)
                .put("serverTime", Instant.ofEpochMilli(now).toString()).put("steps", new JSONArray(task.steps)).put("timers", timers)
                .put("shopping", new JSONArray(task.shopping)).put("images", reversed(new JSONArray(task.images)));
    }

    synchronized Task task(long id, String user) {
        Task task = tasks.get(id);
        return task == null || !task.owner.equals(user) ? null : task;
    }

    private synchronized String user(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        return header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7));
    }

    // The state the assistant changes during a session; tests prepare data through it too.
    public synchronized long addTimer(long taskId, String label, long milliseconds) throws Exception {
        Task task = tasks.get(taskId); long id = nextId++;
        task.timers.add(new JSONObject().put("id", id).put("label", label).put("status", "running")
                .put("due_at", Instant.ofEpochMilli(System.currentTimeMillis() + milliseconds).toString()).put("remaining_ms", milliseconds));
        task.version++; return id;
    }

    public synchronized long addShopping(long taskId, String label, String quantity, String unit) throws Exception {
        Task task = tasks.get(taskId); long id = nextId++;
        task.shopping.add(new JSONObject().put("id", id).put("label", label).put("quantity", quantity).put("unit_code", unit).put("status", "needed"));
        task.version++; return id;
    }

    /** Keeps the account's own copy of a photo and puts it first in the task's images. */
    public synchronized JSONObject addImage(long taskId, byte[] bytes, JSONObject credit) throws Exception {
        Task task = tasks.get(taskId); long id = nextId++;
        photos.put(id, new Photo(task.owner, bytes));
        JSONObject image = new JSONObject(credit.toString()).put("asset_id", id);
        task.images.add(image); task.version++;
        return image;
    }

    public synchronized List<VoiceSession> sessions() { return List.copyOf(sessions); }

    /** The commands applied so far, in order. */
    public synchronized List<JSONObject> commands() { return List.copyOf(commands); }

    public synchronized JSONObject taskState(long taskId) throws Exception { return view(tasks.get(taskId)); }

    static MockResponse status(int code) { return new MockResponse().setResponseCode(code); }
    static MockResponse json(Object value) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(value.toString());
    }
}
