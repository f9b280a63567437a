/*
 * Drives the app's task screens through their visible text and checks both the screen and the
 * server's own record of the task. The areas covered are step confirmation with a stale version,
 * timers, shopping marks, restoring past conversations and logout. Each test signs in through
 * Harness helpers and stores the token and taskId fields, which state() and startRecipe() then
 * read. Server data is seeded directly through stub, so a test can change data without the app
 * knowing.
 */
package com.sybezo.android;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;

public class TaskJobsTest extends Harness {
    String token;
    long taskId;

    /**
     * Reads the task from the server itself, including its version, steps, timers, shopping and
     * images. A running timer with no time left reads as fired.
     */
    JSONObject state() throws Exception { return stub.taskState(taskId); }
    void startRecipe() throws Exception {
        // The server fills the tomato-eggs steps only when the task has none, then raises the task
        // version by one.
        new ApiClient(url, token).request("POST", "/v1/tasks/" + taskId + "/commands", new JSONObject().put("type", "recipe.start").put("recipeId", "tomato-eggs"), "start", 1L);
    }

    @Test public void stepCardConfirmsAndAStaleVersionReloads() throws Exception {
        token = signIn(); taskId = task(token); startRecipe();
        // Confirms the first step before launch, so the card opens on the second one. The trailing
        // 2 is the version after creation (1) and the recipe start.
        new ApiClient(url, token).request("POST", "/v1/tasks/" + taskId + "/commands", new JSONObject().put("type", "step.confirm").put("stepId", state().getJSONArray("steps").getJSONObject(0).getLong("id")), "done", 2L);
        launch(); awaitText("当前这一步");
        assertTrue(screen().contains("鸡蛋打入碗中"));
        tap("这一步我做好了"); press(BUTTON_POSITIVE);
        awaitText("热锅下一汤匙油");
        assertEquals("completed", state().getJSONArray("steps").getJSONObject(1).getString("status"));
        assertTrue(screen().contains("这一步已记录，我们继续。"));
        // Adding an item raises the server's version without the app hearing of it. The next
        // confirmation is therefore stale: the reload notice must show, the new item must be
        // counted, and step 3 must stay pending.
        stub.addShopping(taskId, "葱", "1", "把");
        tap("这一步我做好了"); press(BUTTON_POSITIVE);
        awaitText("进度已更新，请先刷新后重新确认");
        awaitText("购物清单 · 1 项待采购");
        assertEquals("pending", state().getJSONArray("steps").getJSONObject(2).getString("status"));
    }

    @Test public void timersShowPauseResumeCancelAndFire() throws Exception {
        token = signIn(); taskId = task(token);
        long timer = stub.addTimer(taskId, "炖汤", 129_000);
        // 129 000 ms is 2 min 9 s, so the countdown reads 02:09 or 02:08 by the time the screen is
        // checked. Matching only the 02:0 prefix covers both.
        launch(); awaitText("炖汤 · 02:0");
        assertTrue(screen().contains("炖汤   02:0"));
        tap("炖汤 · "); tap("暂停计时");
        awaitText("已暂停");
        assertEquals("paused", state().getJSONArray("timers").getJSONObject(0).getString("status"));
        String paused = screen(); idle(2000);
        // The 10 characters starting at the label cover the label, the separator and mm:ss. A
        // paused timer must show the same time after two seconds.
        assertTrue("a paused timer does not count down", screen().contains(paused.substring(paused.indexOf("炖汤 · "), paused.indexOf("炖汤 · ") + 10)));
        dismiss(); tap("炖汤 · "); tap("继续计时");
        await("resumed", () -> !screen().contains("已暂停"));
        assertEquals("running", state().getJSONArray("timers").getJSONObject(0).getString("status"));
        dismiss(); tap("炖汤 · "); tap("取消这个计时");
        awaitText("计时已取消。"); dismiss();
        assertFalse(screen().contains("炖汤"));
        // The server keeps a cancelled timer at its place in the list, with status cancelled,
        // while the screen stops showing it.
        assertTrue(timer > 0 && state().getJSONArray("timers").getJSONObject(0).getString("status").equals("cancelled"));
        // A half-second timer is due almost at once, so after the refresh the app must show the
        // due notice.
        stub.addTimer(taskId, "焖饭", 500); tap("查看烹饪记录"); choose("刷新进度");
        awaitText("焖饭时间到了，请检查食物状态。");
        assertTrue(screen().contains("焖饭 · 时间到了"));
        tap("静音麦克风"); idle(2500);
        assertFalse("the due notice shows once", screen().contains("焖饭时间到了，请检查食物状态。"));
    }

    @Test public void shoppingMarksFollowTheCount() throws Exception {
        token = signIn(); taskId = task(token);
        stub.addShopping(taskId, "番茄", "2", "个"); stub.addShopping(taskId, "鸡蛋", "3", "个");
        launch(); tap("购物清单 · 2 项待采购");
        // Rows read as the label, two spaces, then quantity and unit. Each tap flips the server
        // status between purchased and needed.
        tap("番茄  2个");
        awaitText("购物清单 · 1 项待采购");
        assertEquals("purchased", state().getJSONArray("shopping").getJSONObject(0).getString("status"));
        dismiss(); tap("购物清单 · 1 项"); assertTrue(((CheckBox) find("番茄  2个").get(0)).isChecked());
        tap("番茄  2个");
        awaitText("购物清单 · 2 项待采购");
        assertEquals("needed", state().getJSONArray("shopping").getJSONObject(0).getString("status"));
    }

    @Test public void historyRestoresAndRefreshes() throws Exception {
        token = signIn(); launch();
        tap("查看烹饪记录"); choose("刷新进度");
        awaitText("还没有烹饪记录，直接开始交流即可。");
        tap("查看烹饪记录"); choose("恢复之前的交流");
        awaitText("还没有记录，点声波或键盘直接开始吧。");
        // The saved taskId points to the older task, while the recipe is started on the newer one.
        // The server lists tasks newest first, so row 0 is taskId and row 1 is first.
        long first = task(token); taskId = task(token); startRecipe(); prefs().edit().putLong("taskId", first).commit();
        tap("查看烹饪记录"); choose("恢复之前的交流");
        await("list", () -> dialog() != null && dialog().getListView() != null);
        assertEquals(2, dialog().getListView().getAdapter().getCount());
        org.robolectric.Shadows.shadowOf(dialog()).clickOnItem(0); idle();
        awaitText("进度已更新。");
        awaitText("番茄洗净去蒂");
        assertEquals(taskId, prefs().getLong("taskId", 0));
        byte[] egg = java.nio.file.Files.readAllBytes(java.nio.file.Path.of("stubs/photos/egg.jpg"));
        stub.addImage(taskId, egg, new JSONObject().put("caption", "这次的图"));
        tap("查看烹饪记录"); choose("刷新进度"); await("photo", () -> shows("这次的图，点击放大"));
        long earlier = stub.addImage(first, egg, new JSONObject().put("caption", "上次的图")).getLong("asset_id");
        tap("查看烹饪记录"); choose("恢复之前的交流"); await("list", () -> dialog() != null && dialog().getListView() != null);
        // Restoring the older task must replace the photo on screen, not add to it.
        org.robolectric.Shadows.shadowOf(dialog()).clickOnItem(1); idle();
        await("restored task's photo", () -> shows("上次的图，点击放大"));
        assertTrue("the other task's photo is gone", find("这次的图").isEmpty());
        tap("图片详情和操作"); press(BUTTON_NEGATIVE);
        // Hiding a photo is stored per task under hiddenReference/<task id>, with the photo's
        // asset id as the value.
        assertEquals(earlier, prefs().getLong("hiddenReference/" + first, 0));
    }

    @Test public void newConversationAndLogout() throws Exception {
        token = signIn(); taskId = task(token); launch();
        tap("账号设置"); choose("开始新的交流");
        assertFalse(prefs().contains("taskId"));
        assertTrue(screen().contains("今天想吃点什么？"));
        tap("账号设置"); choose("退出账号");
        awaitText("登录，见见 Tavi");
        assertEquals(null, new TokenVault(context()).load());
        // Logout removes the token on the server, so reusing it must fail with the expired-login
        // message. Reaching the throw means the old token still worked.
        try { new ApiClient(url, token).request("GET", "/v1/tasks", null, null, null); throw new AssertionError("token still live"); }
        catch (java.io.IOException expected) { assertEquals("登录已过期，请重新登录", expected.getMessage()); }
        // Signs in again, recreates the activity and then stops the server. Logout cannot reach
        // the server, yet the local token must still be cleared.
        signIn(); controller.pause().stop().destroy(); launch(); stub.stop();
        tap("账号设置"); choose("退出账号");
        awaitText("本机登录已清除；服务器会话将在过期后失效。");
        assertEquals(null, new TokenVault(context()).load());
    }
}
