/*
 * Drives chat and voice sessions through the UI against the KitchenServer, whose VoiceSession
 * records what the app sent. Before each test a microphone source is installed and the stub
 * account is signed in. voice() confirms the notice dialog when it shows and answers the
 * permission request by hand. Tests cover text limits and session reuse, voice start, mute and
 * end, a refused microphone, resume after the server drops and returns, the choice of voice line,
 * timers and shopping said in chat, reference photos, and recipe media opened from chat.
 */
package com.sybezo.android;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import com.sybezo.stub.VoiceSession;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

public class SessionTest extends Harness {
    String token;

    @Before public void microphone() throws Exception {
        // The host's microphone: silence at the pace of a real device.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                // Sleeps size/32 ms, a pace of 32 bytes per millisecond: 640 bytes take 20 ms.
                try { Thread.sleep(size / 32); } catch (InterruptedException e) { return 0; }
                // Reports the whole request as read without writing any samples.
                return size;
            }
        });
        token = signIn();
    }

    /**
     * The last session in the list is taken as the newest.
     */
    VoiceSession session() { await("a session", () -> !stub.sessions().isEmpty()); return stub.sessions().get(stub.sessions().size() - 1); }
    void say(String text) { type("给 Tavi 的消息", text); tap("发送文字消息"); }
    void voice(boolean grant) {
        tap("开始和 Tavi 语音交流");
        // The notice dialog shows only the first time, so it is confirmed only when present.
        if (dialog() != null && dialog().isShowing()) press(BUTTON_POSITIVE);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric shows no permission prompt, so the result is delivered to the activity
        // directly.
        app.onRequestPermissionsResult(30, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    @Test public void textChat() throws Exception {
        launch(); tap("打开或收起文字输入");
        tap("发送文字消息"); awaitText("先写一句话吧。");
        // 2001 characters are refused on the phone, and the draft stays in the field.
        say("长".repeat(2001)); awaitText("这条消息有点长，请分成几句发送。");
        assertTrue(screen().contains("长".repeat(2001)));
        say("今晚做什么"); awaitText("我听到了：今晚做什么");
        VoiceSession session = session();
        assertFalse(session.voice);
        say("再来一个"); awaitText("我听到了：再来一个");
        // Both texts went through one session, and the account still has a single task.
        assertEquals(1, stub.sessions().size()); assertEquals(2, session.received("text").size());
        assertEquals(1, ((org.json.JSONArray) new ApiClient(url, token).request("GET", "/v1/tasks", null, null, null)).length());
        // With the stub stopped, the next send fails with the platform's connection-refused text.
        tap("账号设置"); choose("开始新的交流"); stub.stop();
        tap("打开或收起文字输入"); say("在吗");
        awaitText("Connection refused");
        stub.start(java.net.URI.create(url).getPort());
        // After a restart on the same port, tapping the error retries the message.
        tap("Connection refused"); awaitText("我听到了：在吗");
    }

    @Test public void voiceChat() throws Exception {
        launch(); voice(true);
        awaitText("你好，我是 Tavi。今天想做点什么？");
        assertTrue(screen().contains("我在听，你直接说就好。"));
        VoiceSession session = session();
        assertTrue(session.voice && !session.resume && session.provider.equals("dashscope"));
        await("microphone audio", () -> session.audioBytes > 0);
        tap("静音麦克风"); awaitText("麦克风已静音，点击麦克风可继续。");
        // Once mute has settled, the byte count must not change over another 500 ms.
        idle(300); long heard = session.audioBytes; idle(500);
        assertEquals("muted frames stay on the phone", heard, session.audioBytes);
        tap("取消静音"); awaitText("我在听，你直接说就好。");
        // On this line the mute event is not sent to the server.
        assertTrue("only doubao is told", session.received("mute").isEmpty());
        tap("结束交流并关闭麦克风"); awaitText("交流已结束，麦克风已关闭。点声波可重新开始。");
        await("closed", () -> stub.sessions().isEmpty());
        // The second start shows no notice dialog.
        tap("开始和 Tavi 语音交流"); assertEquals("the notice is shown once", null, dialog());
    }

    @Test public void refusedMicrophoneOpensTheComposer() {
        launch(); voice(false);
        awaitText("没有麦克风授权，仍可点击键盘进行文字对话。");
        assertFalse(find("给 Tavi 的消息").isEmpty());
        assertTrue(stub.sessions().isEmpty());
    }

    @Test public void droppedLinkResumesWithMuteRestored() throws Exception {
        launch(); voice(true); awaitText("你好，我是 Tavi");
        tap("静音麦克风"); awaitText("麦克风已静音");
        // Stopping the server drops the link, and the app begins to resume on its own.
        stub.stop(); awaitText("网络中断，正在自动续接…");
        // After 1.5 s of looper time the first retry has found no server.
        idle(1500); assertTrue("the first attempt finds no server", stub.sessions().isEmpty());
        stub.start(java.net.URI.create(url).getPort());
        // The new session is flagged as a resume; the muted state comes back and no greeting text
        // is sent.
        await("resumed", () -> !stub.sessions().isEmpty() && stub.sessions().get(0).resume);
        awaitText("麦克风已静音，点击麦克风可继续。");
        assertTrue(find("取消静音").size() == 1 && session().received("text").isEmpty());
    }

    @Test public void timerAndShoppingSaidInChat() {
        launch(); tap("打开或收起文字输入");
        // A three-minute timer has started counting down, so it shows 02:5x.
        say("计时 3 分钟 炖汤"); awaitText("炖汤 · 02:5");
        say("买 鸡蛋 2 个"); awaitText("购物清单 · 1 项待采购");
        awaitText("记下了：鸡蛋 2个。");
    }

    @Test public void doubaoLineIsKeptAndVoiceOnly() {
        launch(); tap("账号设置"); choose("选择语音线路"); choose("豆包 · 实时语音");
        awaitText("已选择 豆包 · 实时语音，点声波开始。");
        // The chosen line survives the activity being destroyed and created again.
        controller.pause().stop().destroy(); launch();
        tap("打开或收起文字输入"); say("你好");
        // Text is refused on this line.
        awaitText("豆包线路请用语音；文字交流可在账号中切换阿里或 OpenAI。");
        voice(true); awaitText("我在听，你直接说就好。");
        VoiceSession session = session();
        assertEquals("doubao", session.provider);
        // On this line the server is told when the microphone is muted.
        tap("静音麦克风"); await("mute told", () -> session.received("mute").size() == 1);
        assertTrue(session.received("mute").get(0).optBoolean("muted"));
        assertTrue("no greeting on doubao", session.received("text").isEmpty());
    }

    /**
     * True when any session has received an imageAck with the given success flag.
     */
    boolean acked(boolean success) { return stub.sessions().stream().anyMatch(s -> s.received("imageAck").stream().anyMatch(a -> a.optBoolean("success") == success)); }

    @Test public void referencePhotos() throws Exception {
        launch(); tap("打开或收起文字输入"); say("找图 番茄");
        await("photo", () -> shows("番茄参考图（纯色占位），点击放大"));
        await("ack", () -> acked(true));
        // Tapping the photo opens a dialog titled with its caption.
        tap("番茄参考图（纯色占位），点击放大"); assertEquals("番茄参考图（纯色占位）", shadowOf(dialog()).getTitle());
        dismiss(); tap("图片详情和操作");
        assertTrue(screen().contains("AiChef 测试占位 · CC0 1.0\nAiChef 占位图：纯红色块，非实拍照片\n许可：https://creativecommons.org/publicdomain/zero/1.0/"));
        // The negative button of the details dialog closes the photo.
        press(BUTTON_NEGATIVE);
        assertTrue(find("点击放大").isEmpty());
        long taskId = prefs().getLong("taskId", 0);
        // After the activity is recreated and progress refreshed, the closed photo stays closed.
        controller.pause().stop().destroy(); launch(); tap("查看烹饪记录"); choose("刷新进度"); awaitText("进度已更新。");
        assertTrue("a closed photo stays closed", find("点击放大").isEmpty());
        // An image added on the server shows only after the next refresh.
        stub.addImage(taskId, java.nio.file.Files.readAllBytes(java.nio.file.Path.of("stubs/photos/egg.jpg")), new org.json.JSONObject().put("caption", "新图"));
        tap("查看烹饪记录"); choose("刷新进度"); await("newer photo", () -> shows("新图，点击放大"));
        long id = stub.taskState(taskId).getJSONArray("images").getJSONObject(0).getLong("asset_id");
        ((View) find("图片详情和操作").get(0).getParent()).performLongClick(); press(BUTTON_POSITIVE);
        awaitText("图片副本已删除。");
        assertTrue(find("新图").isEmpty() && stub.taskState(taskId).getJSONArray("images").length() == 1);
        // A deleted image's path now fails with the load error.
        try { new ApiClient(url, token).downloadImage("/v1/photos/" + id); throw new AssertionError(); } catch (java.io.IOException e) { assertEquals("图片暂时无法加载", e.getMessage()); }
        tap("打开或收起文字输入"); say("找图 牛排"); awaitText("没有找到“牛排”的参考图。");
        say("找图 鸡蛋"); await("egg", () -> shows("鸡蛋参考图（纯色占位），点击放大"));
        say("放大图片"); await("zoom", () -> dialog() != null);
        dismiss(); say("关闭图片"); await("closed", () -> find("鸡蛋参考图").isEmpty());
        // The newest session must count exactly three successful image acknowledgements.
        assertEquals(3, session().received("imageAck").stream().filter(a -> a.optBoolean("success")).count());
    }

    @Test public void sessionOpensRecipeMedia() {
        launch(); tap("打开或收起文字输入"); say("第 3 步");
        awaitText("第3步 · 炒鸡蛋");
        await("ack", () -> acked(true));
        // A ninth image does not exist, so it gets a negative acknowledgement and the open step
        // stays on screen.
        say("第 9 张图"); await("false ack", () -> acked(false));
        assertTrue(screen().contains("第3步 · 炒鸡蛋"));
    }
}
