/*
 * Checks VoiceTransport's rules and the chat screen's session rules. Some tests use the
 * KitchenServer's own voice session. Others install a dispatcher that answers /v1/voice with a
 * fixed status, or upgrades to a WebSocket peer the test scripts, and records each attempt's
 * looper time. Covered are buffering before connect, how text events build replies, the reconnect
 * backoff schedule, and the hidden-image marker and how image events match their request.
 */
package com.sybezo.android;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;

/** VoiceTransport's and the screen's session rules, with a crafted /v1/voice peer where a rule needs one. */
public class SessionRulesTest extends Harness {
    /**
     * Synchronized lists, because the listener and the server dispatcher append from threads other
     * than the test's.
     */
    final List<String> replies = Collections.synchronizedList(new ArrayList<>());
    final List<Long> attempts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set in onOpen on the server's thread; volatile so await on the test thread sees it.
     */
    volatile WebSocket peer;

    /** /v1/voice answers with the given status, or (0) upgrades to a crafted peer that sends ready. */
    void voicePeer(int status) {
        stub.server().setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                if (!r.getPath().startsWith("/v1/voice")) return stub.dispatch(r);
                // Robolectric's uptimeMillis follows the looper clock, so gaps between attempts
                // can be compared with the backoff schedule.
                attempts.add(SystemClock.uptimeMillis());
                // A positive status answers with that HTTP error; 0 upgrades and at once sends
                // ready with its input and output rates.
                return status > 0 ? new MockResponse().setResponseCode(status) : new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override public void onOpen(WebSocket ws, Response response) { ws.send("{\"type\":\"ready\",\"inputRate\":16000,\"outputRate\":24000}"); peer = ws; }
                });
            }
        });
    }
    void send(String type, Object... pairs) throws Exception {
        JSONObject event = new JSONObject().put("type", type);
        // The pairs alternate key and value, so an odd count runs past the array.
        for (int i = 0; i < pairs.length; i += 2) event.put((String) pairs[i], pairs[i + 1]);
        peer.send(event.toString()); idle();
    }
    VoiceTransport transport() {
        // Only reply is recorded; the other callbacks are ignored.
        return new VoiceTransport(context(), false, new VoiceTransport.Listener() {
            public void state(String state, String message) { }
            public void reply(String text) { replies.add(text); }
            public void taskUpdated() { }
            public void image(JSONObject event) { }
        });
    }

    @Test public void fiveMessagesWaitForReady() throws Exception {
        String token = signIn(); long taskId = task(token);
        VoiceTransport transport = transport();
        // Five texts are queued before any connection; a sixth is refused.
        for (int i = 1; i <= 5; i++) assertTrue(transport.sendText("第" + i + "句"));
        assertFalse(transport.sendText("第6句"));
        transport.connect(new ApiClient(url, token), taskId, "openai");
        // The queued texts must reach the session in order once it is up.
        await("flushed", () -> !stub.sessions().isEmpty() && stub.sessions().get(0).received("text").size() == 5);
        List<String> texts = new ArrayList<>();
        for (JSONObject text : stub.sessions().get(0).received("text")) texts.add(text.optString("text"));
        assertEquals(List.of("第1句", "第2句", "第3句", "第4句", "第5句"), texts);
        transport.stop();
        // Once stopped, the transport refuses text.
        assertFalse(transport.sendText("晚了"));
    }

    @Test public void replyAssembly() throws Exception {
        String token = signIn(); long taskId = task(token); voicePeer(0);
        transport().connect(new ApiClient(url, token), taskId, "openai");
        await("peer", () -> peer != null);
        // Each delta reports the whole reply so far: "番", then "番茄". turnComplete ends the reply,
        // so the next delta starts a new one.
        send("textDelta", "text", "番"); send("textDelta", "text", "茄"); send("turnComplete");
        // A transcript replaces the text built so far and later deltas append to it; an
        // assistantMessage replaces everything. This yields "新", "整句", "整句！", "重来".
        send("textDelta", "text", "新"); send("transcript", "text", "整句"); send("textDelta", "text", "！"); send("assistantMessage", "text", "重来");
        await("replies", () -> replies.size() == 6);
        assertEquals(List.of("番", "番茄", "新", "整句", "整句！", "重来"), replies);
    }

    /** Runs what is due without moving the host's clock, while the network works. */
    static void settle(java.util.function.BooleanSupplier done) {
        // idle() runs only tasks already due without moving the clock, so a scheduled retry waits
        // for runToNextTask. Up to 500 rounds with 10 ms sleeps, about 5 s of real time.
        for (int k = 0; k < 500 && !done.getAsBoolean(); k++) { shadowOf(Looper.getMainLooper()).idle(); try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); } }
    }

    @Test public void reconnectBacksOffThenStops() throws Exception {
        signIn(); voicePeer(503); launch(); tap("打开或收起文字输入");
        type("给 Tavi 的消息", "你好"); tap("发送文字消息");
        settle(() -> screen().contains("正在连接 Tavi…"));
        List<Long> starts = new ArrayList<>(), failed = new ArrayList<>();
        // While the connecting text shows, the looper time is noted at the start and at the
        // failure. Otherwise the clock jumps to the next scheduled task, which is the next retry.
        for (int i = 0; i < 400 && !screen().contains("网络仍未恢复，点声波重试。"); i++) {
            if (screen().contains("正在连接 Tavi…")) { starts.add(SystemClock.uptimeMillis()); settle(() -> !screen().contains("正在连接 Tavi…")); failed.add(SystemClock.uptimeMillis()); }
            else shadowOf(Looper.getMainLooper()).runToNextTask();
        }
        assertTrue(screen().contains("网络仍未恢复，点声波重试。"));
        // Nine attempts: the first, then eight retries.
        assertEquals(9, attempts.size());
        // Waits double from 1 s up to a 30 s cap. After the ninth attempt fails, the screen asks
        // for a tap.
        long[] expected = {1000, 2000, 4000, 8000, 16000, 30000, 30000, 30000};
        assertEquals(expected.length + 1, starts.size());
        // The host's clock also moves a little while the network works, hence the margin.
        for (int i = 0; i < expected.length; i++) {
            // Measured from when one attempt failed to when the next one began.
            long waited = starts.get(i + 1) - failed.get(i);
            assertTrue("attempt " + (i + 2) + " waited " + waited, waited >= expected[i] - 250 && waited <= expected[i] + 250);
        }
    }

    @Test public void imageEventsMatchTheirRequestAndTheHiddenMarkerOnlyGrows() throws Exception {
        String token = signIn(); long taskId = task(token); voicePeer(0);
        // The marker is seeded at 100 before launch; the image added next must stay hidden under
        // it.
        prefs().edit().putLong("hiddenReference/" + taskId, 100).commit();
        stub.addImage(taskId, new byte[]{1}, new JSONObject().put("caption", "旧图"));
        launch(); tap("打开或收起文字输入"); type("给 Tavi 的消息", "看图"); tap("发送文字消息");
        await("peer", () -> peer != null);
        assertTrue("an image at or below the marker stays hidden", find("旧图").isEmpty());
        // Request key A is now the one awaited; events for other keys must be dropped.
        send("imageLoading", "requestKey", "A", "caption", "找番茄");
        awaitText("正在找图…");
        // An image and an error for key B arrive while A is pending, and neither may show.
        send("image", "image", new JSONObject().put("asset_id", 7).put("requestKey", "B").put("caption", "别的图"));
        send("imageError", "requestKey", "B", "message", "别的错误");
        send("imageError", "requestKey", "A", "message", "没有合适的图");
        awaitText("没有合适的图");
        assertFalse("an image or error for another request is dropped", screen().contains("别的错误"));
        // Image 60 answers A with an ackKey. Its tile appears with the load-failure text, and
        // acknowledging it clears the marker.
        send("image", "image", new JSONObject().put("asset_id", 60).put("requestKey", "A").put("ackKey", "k60").put("caption", "番茄"));
        awaitText("加载失败，点此重试");
        assertFalse("an acknowledged image clears the marker", prefs().contains("hiddenReference/" + taskId));
        // The negative button hides the image and stores its asset id, 60, as the marker.
        tap("图片详情和操作"); press(BUTTON_NEGATIVE);
        assertEquals(60, prefs().getLong("hiddenReference/" + taskId, 0));
        send("imageLoading", "requestKey", "C");
        // Hiding the older image 40 leaves the marker at 60, because the marker only grows.
        send("image", "image", new JSONObject().put("asset_id", 40).put("requestKey", "C").put("caption", "更早的图"));
        awaitText("加载失败，点此重试");
        tap("图片详情和操作"); press(BUTTON_NEGATIVE);
        assertEquals(60, prefs().getLong("hiddenReference/" + taskId, 0));
    }
}
