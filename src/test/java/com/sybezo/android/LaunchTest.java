/*
 * Covers the first screen: the sign-in form when no token is kept and the home screen when one is.
 * It also covers the local empty-field check, a wrong then correct password against the stub
 * account, and the server-address setting's validation.
 */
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
        launch(); String shown = screen();
        for (String text : new String[]{"和 Tavi 一起，\n做好一顿饭。", "测试账号", "密码", "登录，见见 Tavi", "服务地址设置"}) assertTrue(text, shown.contains(text));
        // The sign-in screen has exactly two input fields.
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
        // The empty fields are caught before any network call, so the stub records no request.
        assertEquals(0, stub.server().getRequestCount());
    }

    @Test public void signInWithStubAccountAndWrongPassword() {
        launch(); type("测试账号", "cook"); type("密码", "wrong"); tap("登录，见见 Tavi");
        // A rejected sign-in shows the 401 message, stays on the form and keeps no token.
        awaitText("登录已过期，请重新登录");
        assertTrue(screen().contains("服务地址设置")); assertNull(new TokenVault(context()).load());
        type("密码", "tavi-kitchen"); tap("登录，见见 Tavi");
        awaitText("今天想吃点什么？");
        assertTrue(new TokenVault(context()).load() != null);
    }

    @Test public void serverAddressIsCheckedAndANewOneForgetsTheLogin() throws Exception {
        signIn(); launch(); tap("账号设置"); choose("服务地址");
        // An http address is refused and the current setting stays.
        type("", "http://localhost:1"); press(BUTTON_POSITIVE);
        awaitText("请输入有效的 HTTPS 服务地址。");
        // Accepting a new address drops the kept token and returns to sign-in; the saved value has
        // its trailing slash stripped.
        tap("账号设置"); choose("服务地址"); type("", "https://kitchen.test/"); press(BUTTON_POSITIVE);
        awaitText("登录，见见 Tavi");
        assertNull(new TokenVault(context()).load());
        assertEquals("https://kitchen.test", prefs().getString("base", null));
        // From the sign-in screen the same setting refuses an address with a path.
        tap("服务地址设置"); type("", "https://kitchen.test/path"); press(BUTTON_POSITIVE);
        awaitText("请输入有效的 HTTPS 服务地址。");
    }
}
