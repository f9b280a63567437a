/*
 * Tests the recipe panel. Opened from home, it must show the step illustrations, the video player,
 * the gallery and the comparison views, and cache downloaded media under the app's cache
 * directory. A download whose hash does not match must not be kept. Other tests cover
 * recipeAsset's name rules with no request made, and resuming the recipe at the first unfinished
 * step after commands sent outside the app. The last test drives RecipeExperience directly with an
 * inert Host to check index bounds and wraparound.
 */
package com.sybezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;

public class RecipePanelTest extends Harness {
    /**
     * The directory where the tests expect downloaded recipe media to land.
     */
    File cache() { return new File(app.getCacheDir(), "licensed-recipe-v1"); }
    void awaitImage(String image) { await(image, () -> shows(image)); }
    /** The recipe media paths requested since the last call. */
    List<String> mediaRequests() throws Exception {
        List<String> paths = new ArrayList<>(); RecordedRequest r;
        while ((r = stub.server().takeRequest(0, TimeUnit.SECONDS)) != null) if (r.getPath().contains("/media/")) paths.add(r.getPath());
        return paths;
    }
    /**
     * Assumes the video view is on screen; get(0) throws otherwise.
     */
    VideoView video() { return (VideoView) find("关键步骤视频").get(0); }

    /**
     * Starting a new chat from the account menu closes the panel, then the recipe is opened again
     * from home.
     */
    void reopen() { tap("账号设置"); choose("开始新的交流"); tap("试做番茄炒蛋"); }

    @Test public void recipePanelShowsEveryView() throws Exception {
        signIn(); launch(); tap("试做番茄炒蛋");
        awaitImage("番茄炒蛋成品参考");
        String shown = screen();
        assertTrue(shown, shown.contains("2人份 · 约15分钟") && shown.contains("鸡蛋    3 个") && shown.contains("05  合炒出锅"));
        assertTrue(new File(cache(), "finished-display.jpg").isFile());
        tap("查看图解"); awaitText("第5步 · 合炒出锅"); awaitImage("合炒出锅");
        tap("播放演示");
        // The file must exist and the video URI must be set before the prepared callback is fired
        // below.
        await("video", () -> new File(cache(), "combine.mp4").isFile() && shadowOf(video()).getVideoURIString() != null);
        assertTrue(shadowOf(video()).getVideoURIString().endsWith("licensed-recipe-v1/combine.mp4"));
        // Robolectric does not prepare media itself, so the listener is called by hand with a new
        // MediaPlayer.
        shadowOf(video()).getOnPreparedListener().onPrepared(new MediaPlayer()); idle();
        assertTrue("a video opened from its button plays", video().isPlaying());
        tap("播放或暂停视频"); assertFalse(video().isPlaying());
        tap("再放一遍"); assertTrue(video().isPlaying());
        // Choosing a speed while paused also resumes playback.
        tap("播放或暂停视频"); tap("0.75倍速"); assertTrue(video().isPlaying());
        tap("下一段演示"); awaitText("第1步 · 切番茄");
        tap("来源"); awaitText("素材来源与授权");
        assertTrue(screen().contains("纯色占位图"));
        dismiss(); tap("关闭媒体");
        assertTrue(find("关键步骤视频").isEmpty() && find("图文菜谱").isEmpty());
        reopen(); tap("图片图集"); awaitImage("成品参考"); awaitText("1 / 4 · 成品参考");
        tap("下一张"); awaitText("2 / 4 · 块状切法");
        // Two steps back from the second image wrap from the first to the fourth.
        tap("上一张"); tap("上一张"); awaitText("4 / 4 · 锅中炒番茄");
        awaitImage("小丁切法"); tap("小丁切法"); awaitText("3 / 4 · 小丁切法");
        tap("对比"); awaitImage("块状 · 实拍参考"); awaitImage("小丁 · 实拍参考");
        tap("查看图集"); tap("标注"); awaitText("↙ 块状切法参考");
        tap("原图"); awaitText("2 / 4 · 块状切法");
        // The first call empties the recorded queue, so only requests made after reopening are
        // counted. Both images must come from the cache.
        mediaRequests(); reopen(); awaitImage("番茄炒蛋成品参考"); awaitImage("合炒出锅");
        assertEquals("cached files are reused", List.of(), mediaRequests());
    }

    @Test public void aFileThatFailsItsHashIsNotKept() throws Exception {
        stub.server().setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                // Every media download gets a body that cannot match its hash; other paths keep
                // the stub's normal routing.
                return r.getPath().contains("/media/") ? new MockResponse().setBody("not the photo") : stub.dispatch(r);
            }
        });
        signIn(); launch(); tap("试做番茄炒蛋");
        awaitText("素材校验失败，请重试");
        // Waits until seven requests in all have been made and the cache directory is empty, so no
        // rejected file is left behind.
        await("nothing cached", () -> cache().list().length == 0 && stub.server().getRequestCount() == 7);
        assertTrue(screen().contains("图片加载失败 · 点此重试"));
    }

    @Test public void startRecipeOpensTheNextUnfinishedStep() throws Exception {
        String token = signIn(); launch(); tap("试做番茄炒蛋"); tap("开始 / 继续陪做");
        awaitText("已保存番茄炒蛋陪做进度。含鸡蛋；如有过敏或饮食限制，请先告诉我。");
        assertTrue(screen().contains("第1步 · 切番茄"));
        long task = prefs().getLong("taskId", 0);
        JSONObject state = stub.taskState(task);
        assertEquals(5, state.getJSONArray("steps").length());
        for (int i = 0; i < 2; i++)
            new ApiClient(url, token).request("POST", "/v1/tasks/" + task + "/commands", new JSONObject().put("type", "step.confirm").put("stepId", state.getJSONArray("steps").getJSONObject(i).getLong("id")), "c" + i, state.getLong("version") + i);
        // The app sees the outside change only after this refresh.
        tap("查看烹饪记录"); choose("刷新进度"); awaitText("进度已更新。");
        tap("完整菜谱"); tap("开始 / 继续陪做");
        awaitText("第3步 · 炒鸡蛋");
        // Starting again must not reset progress: step 2 stays completed on the server.
        assertEquals("a started task keeps its progress", "completed", stub.taskState(task).getJSONArray("steps").getJSONObject(1).getString("status"));
        // Each of the two starts is recorded as its own recipe.start command.
        assertEquals(2, commands("recipe.start"));
    }

    @Test public void assetNamesMustBeSafeAndKnown() throws Exception {
        ApiClient api = new ApiClient(url, "t0");
        // Path traversal, upper case, another extension and a subpath are each refused with the
        // same message.
        for (String name : new String[]{"../cut.jpg", "Cut.jpg", "cut.png", "cut.jpg/x"})
            try { api.recipeAsset(new File("target"), name); fail(name); } catch (IOException e) { assertEquals("无效的菜谱素材", e.getMessage()); }
        // A well-formed but unlisted name gets its own message; neither check makes a request.
        try { api.recipeAsset(new File("target"), "unknown.jpg"); fail(); } catch (IOException e) { assertEquals("未知菜谱素材", e.getMessage()); }
        assertEquals(0, stub.server().getRequestCount());
    }

    @Test public void openChecksIndexesAndWraps() throws Exception {
        launch();
        List<Boolean> acks = new ArrayList<>(); Consumer<Boolean> ack = acks::add;
        // A Host that does nothing keeps the panel away from downloads, captions and notices.
        RecipeExperience panel = new RecipeExperience(app, new RecipeExperience.Host() {
            public void asset(String r, Consumer<File> ready, Consumer<String> failed) { }
            public void caption(String text) { }
            public void changed() { }
            public void notice(String text) { }
            public void startRecipe() { }
        });
        // With no recipe loaded, every open is refused and the callback gets false.
        panel.open("gallery", 0, ack);
        assertEquals(List.of(false), acks);
        panel.recipe(new JSONObject(new String(ApiClient.readCatalog(app.getAssets().open("tomato-eggs.json")), "UTF-8")));
        // Out-of-range indexes, an unknown command, and next_image and select_image on a closed
        // panel are all refused; the panel stays closed.
        panel.open("next_image", 0, ack); panel.open("image", 5, ack); panel.open("step", 6, ack); panel.open("select_image", 0, ack); panel.open("dance", 0, ack);
        assertEquals(List.of(false, false, false, false, false, false), acks);
        assertEquals("closed", panel.mode());
        // The gallery opens at index 0, so previous wraps to 3, the last of the four images.
        panel.open("gallery", 0, ack); panel.open("previous_image", 0, ack);
        assertEquals(3, panel.imageIndex());
        panel.open("next_image", 0, ack);
        assertEquals(0, panel.imageIndex());
        // Indexes given to open count from one: image 4 selects index 3, and video 5 selects step
        // 4.
        panel.open("image", 4, ack); assertEquals("single", panel.mode()); assertEquals(3, panel.imageIndex());
        panel.open("video", 5, ack); assertEquals(4, panel.selectedStep());
        assertEquals(View.VISIBLE, panel.root.getVisibility());
    }
}
