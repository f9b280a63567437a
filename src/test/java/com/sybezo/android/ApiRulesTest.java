/*
 * Checks ApiClient's request rules and how MainActivity renders a task. Each test first queues
 * canned MockResponses on the KitchenServer's MockWebServer. It then asserts on thrown IOException
 * messages, on recorded request headers and bodies, and on the collected screen text. The display
 * test also seeds the token vault and the taskId preference before launch, so the app opens
 * straight onto the crafted task.
 */
package com.sybezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.time.Instant;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** ApiClient's rules and the task display rules, against crafted answers of the stand-in's TLS server. */
public class ApiRulesTest extends Harness {
    /**
     * A fresh QueueDispatcher replaces the server's own routing. Each later request then takes the
     * next enqueued response in FIFO order.
     */
    void answers(MockResponse... responses) {
        stub.server().setDispatcher(new QueueDispatcher());
        for (MockResponse response : responses) stub.server().enqueue(response);
    }

    @Test public void onlyAnHttpsOriginIsABase() {
        // Each address breaks one rule: plain http, user info, a query, a fragment, a path, or a
        // malformed authority. fail(bad) names whichever one was wrongly accepted.
        for (String bad : new String[]{"http://kitchen.test", "https://me@kitchen.test", "https://kitchen.test?a=1", "https://kitchen.test#x", "https://kitchen.test/v1", "https:/kitchen"})
            try { new ApiClient(bad, null); fail(bad); } catch (IllegalArgumentException expected) { }
        // A lone trailing slash is accepted and stripped from base.
        assertEquals("https://kitchen.test", new ApiClient("https://kitchen.test/", null).base);
    }

    @Test public void statusesMapToMessagesAndHeadersAreSent() throws Exception {
        // Six answers in order: four error statuses taken by the loop below, then an empty 200
        // body, then a one-element JSON array.
        answers(new MockResponse().setResponseCode(401), new MockResponse().setResponseCode(409), new MockResponse().setResponseCode(429),
                new MockResponse().setResponseCode(503), new MockResponse().setBody(""), new MockResponse().setBody("[1]"));
        ApiClient api = new ApiClient(url, "t0");
        // The messages pair with the queued statuses in order: 401, 409, 429, 503.
        for (String message : new String[]{"登录已过期，请重新登录", "进度已更新，请先刷新后重新确认", "尝试过于频繁，请稍后再试", "服务暂时无法完成请求（503）"})
            try { api.request("GET", "/v1/tasks", null, null, null); fail(message); } catch (IOException e) { assertEquals(message, e.getMessage()); }
        // An empty success body comes back as an empty JSONObject. The version is passed as the
        // long 7 and must arrive as the header text "7".
        assertEquals(0, ((JSONObject) api.request("POST", "/v1/tasks/1/commands", new JSONObject().put("a", 1), "key", 7L)).length());
        assertEquals(1, ((JSONArray) api.request("GET", "/v1/tasks", null, null, null)).length());
        // The four error-status requests are skipped, because takeRequest returns recorded
        // requests in arrival order; the fifth is the POST.
        for (int i = 0; i < 4; i++) stub.server().takeRequest();
        RecordedRequest command = stub.server().takeRequest();
        assertEquals("Bearer t0", command.getHeader("Authorization"));
        assertEquals("7", command.getHeader("If-Match")); assertEquals("key", command.getHeader("Idempotency-Key"));
        assertEquals("{\"a\":1}", command.getBody().readUtf8());
        // The last GET passed a null version, so it carries no If-Match header.
        assertEquals(null, stub.server().takeRequest().getHeader("If-Match"));
    }

    @Test public void responsesAreCappedAtTwoMebibytes() throws Exception {
        // The 2,097,150 characters plus two quotes make exactly 2,097,152 bytes (2 MiB) of JSON.
        // The second answer adds one space and goes one byte over.
        String fits = "\"" + "x".repeat(2_097_150) + "\"";
        answers(new MockResponse().setBody(fits), new MockResponse().setBody(fits + " "));
        ApiClient api = new ApiClient(url, "t0");
        assertEquals(2_097_150, ((String) api.request("GET", "/v1/tasks", null, null, null)).length());
        // A body one byte past the cap fails with the size message even though it is still valid
        // JSON.
        try { api.request("GET", "/v1/tasks", null, null, null); fail(); } catch (IOException e) { assertEquals("服务返回的数据过大", e.getMessage()); }
    }

    @Test public void activeStepAndTimerDisplay() throws Exception {
        Instant server = Instant.now().plusSeconds(3600);
        JSONArray steps = new JSONArray();
        // Steps 1 to 3 are finished in different ways and carry a plain snapshot. Steps 4 and 5
        // are pending with a JSON snapshot naming their position, so step 4 must be the one shown.
        for (String status : new String[]{"completed", "cancelled", "skipped", "pending", "pending"})
            steps.put(new JSONObject().put("id", steps.length() + 1).put("status", status).put("instruction_snapshot", status.equals("pending") ? new JSONObject().put("text", "第" + (steps.length() + 1) + "条").toString() : "旧步骤"));
        // The four timers are: paused with 65,000 ms left (01:05); running and due 90 s after the
        // server clock; cancelled (must be hidden); and running with an unparsable due_at.
        JSONArray timers = new JSONArray()
                .put(new JSONObject().put("id", 1).put("label", "蒸").put("status", "paused").put("remaining_ms", 65_000))
                .put(new JSONObject().put("id", 2).put("label", "煮").put("status", "running").put("due_at", server.plusSeconds(90).toString()))
                .put(new JSONObject().put("id", 3).put("label", "焯").put("status", "cancelled"))
                .put(new JSONObject().put("id", 4).put("label", "烤").put("status", "running").put("due_at", "later"));
        // serverTime is an hour ahead of the device clock. A countdown taken from the device clock
        // would read about 61:30 instead of 01:30.
        JSONObject task = new JSONObject().put("id", 5).put("title", "周末").put("version", 1).put("serverTime", server.toString()).put("steps", steps).put("timers", timers);
        answers(new MockResponse().setBody(task.toString()));
        new TokenVault(context()).save("t0"); prefs().edit().putLong("taskId", 5).commit();
        // Waiting for step 4's text ensures the task answer has been rendered before the screen is
        // read.
        launch(); awaitText("第4条");
        String shown = screen();
        assertFalse(shown.contains("旧步骤") || shown.contains("第5条") || shown.contains("焯"));
        // The paused timer must appear twice, once in each of the two formats.
        assertTrue(shown, shown.contains("蒸 · 01:05 · 已暂停") && shown.contains("蒸   01:05 · 已暂停"));
        // Either reading is accepted, because a second may pass between render and read while 90 s
        // counts down.
        assertTrue("the server clock counts", shown.contains("煮   01:29") || shown.contains("煮   01:30"));
        // An unparsable due_at shows the time-up text in place of a countdown.
        assertTrue(shown.contains("烤   时间到了，请检查食物状态") && shown.contains("周末"));
    }
}
