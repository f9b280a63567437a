/*
 * Plain stand-in for the kitchen API's session relay (/v1/voice). The real relay passes the
 * conversation to AI model providers; this one has no model, no speech recognition and no speech
 * synthesis. Its replies say back what it understood, and a few plain words do what the
 * assistant's tools do (timers, shopping, reference photos, the recipe panel), on the stand-in's
 * own state. Voice replies come with PCM16 audio of silence whose length follows the reply.
 */
package com.sybezo.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VoiceSession extends WebSocketListener {
    private static final Pattern TIMER = Pattern.compile("计时\\s*(\\d+)\\s*(分钟|秒)\\s*(\\S*)");
    private static final Pattern SHOPPING = Pattern.compile("买\\s*(\\S+?)\\s*(\\d+)\\s*(\\S*)");
    private static final Pattern PHOTO = Pattern.compile("找图\\s*(\\S+)");
    private static final Pattern NUMBER = Pattern.compile("第\\s*(\\d+)\\s*(张图|步)");
    private final KitchenServer server;
    public final String user, provider; public final long taskId; public final boolean voice, resume;
    /** What the app sent: text and control messages as received, and the audio's byte count. */
    public final List<JSONObject> received = new ArrayList<>();
    public volatile long audioBytes;
    private WebSocket socket;

    private VoiceSession(KitchenServer server, RecordedRequest request, String user) {
        this.server = server; this.user = user;
        provider = String.valueOf(request.getRequestUrl().queryParameter("provider"));
        taskId = Long.parseLong(String.valueOf(request.getRequestUrl().queryParameter("task")).replaceAll("\\D", "0"));
        voice = "voice".equals(request.getRequestUrl().queryParameter("mode"));
        resume = "true".equals(request.getRequestUrl().queryParameter("resume"));
    }

    static MockResponse upgrade(KitchenServer server, RecordedRequest request, String user) {
        VoiceSession session = new VoiceSession(server, request, user);
        server.sessions.add(session);
        return new MockResponse().withWebSocketUpgrade(session);
    }

    @Override public void onOpen(WebSocket ws, Response response) {
        socket = ws;
        if (server.task(taskId, user) == null) refuse("找不到这次交流，请在记录中重新选择。");
        else if (!Set.of("openai", "dashscope", "doubao", "gemini").contains(provider)) refuse("暂不支持这条语音线路。");
        else send(json("type", "ready", "inputRate", 16000, "outputRate", 24000));
    }

    private void refuse(String message) {
        send(json("type", "closed", "retryable", false, "message", message));
        socket.close(1000, "refused");
    }

    /** Sent when the stand-in shuts down: the app may come back. */
    void closing() {
        if (socket == null) return;
        send(json("type", "closed", "retryable", true));
        socket.close(1001, "server stopping");
    }

    @Override public void onMessage(WebSocket ws, String text) {
        JSONObject event = parse(text);
        synchronized (this) { received.add(event); }
        if (event.optString("type").equals("text")) answer(event.optString("text"));
    }

    @Override public void onMessage(WebSocket ws, ByteString bytes) { audioBytes += bytes.size(); }
    @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }
    @Override public void onClosed(WebSocket ws, int code, String reason) { forget(); }
    @Override public void onFailure(WebSocket ws, Throwable t, Response response) { forget(); }
    private void forget() { synchronized (server) { server.sessions.remove(this); } }

    /** The messages of one type that the app sent. */
    public synchronized List<JSONObject> received(String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : received) if (event.optString("type").equals(type)) found.add(event);
        return found;
    }

    private void answer(String text) {
        String reply;
        try { reply = act(text); } catch (Exception e) { reply = "这件事我暂时没办成，请再说一次。"; }
        if (voice) {
            send(json("type", "transcript", "text", reply));
            socket.send(ByteString.of(new byte[reply.length() * 2400]));
        } else for (int i = 0; i < reply.length(); i += 6)
            send(json("type", "textDelta", "text", reply.substring(i, Math.min(reply.length(), i + 6))));
        send(json("type", "turnComplete"));
    }

    /** Does what the plain words ask for and says back what it understood. */
    private String act(String text) throws Exception {
        Matcher m;
        if ((m = TIMER.matcher(text)).find()) {
            String label = m.group(3).isEmpty() ? "计时" : m.group(3);
            server.addTimer(taskId, label, Long.parseLong(m.group(1)) * (m.group(2).equals("秒") ? 1000 : 60000));
            send(json("type", "taskUpdated"));
            return "好的，" + label + "计时 " + m.group(1) + " " + m.group(2) + "。";
        }
        if ((m = SHOPPING.matcher(text)).find()) {
            server.addShopping(taskId, m.group(1), m.group(2), m.group(3));
            send(json("type", "taskUpdated"));
            return "记下了：" + m.group(1) + " " + m.group(2) + m.group(3) + "。";
        }
        if ((m = PHOTO.matcher(text)).find()) return photo(m.group(1));
        if (text.contains("关闭图片") || text.contains("放大图片")) {
            String action = text.contains("关闭图片") ? "close" : "zoom";
            send(json("type", "imageControl", "action", action, "ackKey", UUID.randomUUID().toString()));
            return action.equals("close") ? "图片已关上。" : "放大给你看。";
        }
        String action = null; int index = 0;
        if ((m = NUMBER.matcher(text)).find()) {
            index = Integer.parseInt(m.group(1));
            action = m.group(2).equals("张图") ? "image" : text.contains("演示") ? "video" : "step";
        } else for (String[] word : new String[][]{{"打开菜谱", "recipe"}, {"图集", "gallery"}, {"对比", "compare"}, {"标注", "annotated"},
                {"下一张", "next_image"}, {"上一张", "previous_image"}, {"暂停", "pause"}, {"重播", "replay"}, {"慢放", "slow"}, {"播放", "play"}, {"关闭菜谱", "close"}})
            if (text.contains(word[0])) { action = word[1]; break; }
        if (action != null) {
            send(json("type", "recipeMedia", "action", action, "index", index, "ackKey", UUID.randomUUID().toString()));
            return "好的，菜谱面板：" + action + (index > 0 ? " " + index : "") + "。";
        }
        if (text.contains("问候")) return "你好，我是 Tavi。今天想做点什么？";
        return "我听到了：" + text;
    }

    /** Finds a placeholder photo by keyword in stubs/photos/index.json and keeps a copy for the account. */
    private String photo(String keyword) throws Exception {
        String requestKey = UUID.randomUUID().toString();
        send(json("type", "imageLoading", "requestKey", requestKey, "caption", keyword + "参考图"));
        Path folder = KitchenServer.ROOT.resolve("stubs/photos");
        JSONArray index = new JSONArray(Files.readString(folder.resolve("index.json"), StandardCharsets.UTF_8));
        for (int i = 0; i < index.length(); i++) {
            JSONObject entry = index.getJSONObject(i);
            if (!keyword.contains(entry.getString("keyword"))) continue;
            JSONObject credit = new JSONObject(entry.toString()); credit.remove("keyword"); credit.remove("file");
            JSONObject image = server.addImage(taskId, Files.readAllBytes(folder.resolve(entry.getString("file"))), credit);
            send(new JSONObject().put("type", "image").put("image", new JSONObject(image.toString())
                    .put("requestKey", requestKey).put("ackKey", UUID.randomUUID().toString())).toString());
            return "找到一张" + entry.getString("caption") + "。";
        }
        send(json("type", "imageError", "requestKey", requestKey, "message", "没有找到“" + keyword + "”的参考图。"));
        return "这次没找到合适的图。";
    }

    private void send(String text) { socket.send(text); }

    private static JSONObject parse(String text) {
        try { return new JSONObject(text); } catch (Exception e) { return new JSONObject(); }
    }

    private static String json(Object... pairs) {
        try {
            JSONObject value = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
            return value.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
