package com.sybezo.android;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

public class LaunchTest extends Harness {
    @Test public void launchWithoutTokenShowsLogin() {
        String shown = launch() != null ? screen() : "";
        for (String text : new String[]{"和 Tavi 一起，\n做好一顿饭。", "测试账号", "密码", "登录，见见 Tavi", "服务地址设置"}) assertTrue(text, shown.contains(text));
        assertEquals(2, find("").stream().filter(v -> v instanceof EditText).count());
    }

    @Test public void launchWithTokenShowsHomeAndCatalog() throws Exception {
        signIn(); launch();
        String shown = screen();
        assertTrue(shown, shown.contains("今天想吃点什么？") && shown.contains("试做番茄炒蛋") && shown.contains("点一下声波，和我聊聊。"));
        assertFalse(find("开始和 Tavi 语音交流").isEmpty());
        assertFalse(shown.contains("菜谱内容暂不可用。"));
    }

    @Test public void emptyFieldIsCheckedLocally() {
        launch(); tap("登录，见见 Tavi");
        awaitText("请输入账号和密码。");
        assertEquals(0, stub.server().getRequestCount());
    }
}
