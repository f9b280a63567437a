/*
 * Base for the Robolectric tests. Before each test it starts a fresh KitchenServer on a free port
 * and points the app's "base" preference at it. Helpers sign in and create tasks through
 * ApiClient, and launch MainActivity on a fixed device size. Other helpers pump the main looper
 * while network threads work, and walk the visible view tree of the activity window and the top
 * dialog to read text, find views, tap, type and choose items. Screen helpers read app, so launch
 * must run before them.
 */
package com.sybezo.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybezo.stub.KitchenServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app in Robolectric against the in-process stand-in kitchen server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public abstract class Harness {
    /**
     * Recreated for every test in startStub; tests may stop it and start it again on the same
     * port.
     */
    KitchenServer stub;
    String url;
    /**
     * Set only by launch; stopStub tears the activity down through it when a test launched one.
     */
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before public void startStub() throws Exception {
        // A free port named explicitly: MockWebServer sets SO_REUSEADDR only for a given port, and tests restart the stand-in on it.
        int port; try (java.net.ServerSocket free = new java.net.ServerSocket(0)) { port = free.getLocalPort(); }
        // The base preference is written before any launch, so the app talks to this server at the
        // URL that start returns.
        stub = new KitchenServer(); url = stub.start(port); prefs().edit().putString("base", url).commit(); }
    @After public void stopStub() { if (controller != null) controller.pause().stop().destroy(); stub.stop(); }

    static Context context() { return RuntimeEnvironment.getApplication(); }
    /**
     * Same preferences file the app uses: tests write base and taskId here and read back keys the
     * app writes.
     */
    static android.content.SharedPreferences prefs() { return context().getSharedPreferences("MainActivity", Context.MODE_PRIVATE); }

    /** Signs in on the stand-in and keeps the token as the app would. */
    String signIn() throws Exception {
        // Signs in with the stub's account, with no token on the client. The returned token is
        // kept in TokenVault, so a following launch starts signed in.
        String token = ((JSONObject) new ApiClient(url, null).request("POST", "/v1/auth/login", new JSONObject().put("username", "cook").put("password", "tavi-kitchen"), null, null)).getString("token");
        new TokenVault(context()).save(token); return token;
    }

    /** A task of the signed-in account, saved as the app's current task. */
    long task(String token) throws Exception {
        // nanoTime gives each call its own idempotency key, so repeated calls create separate
        // tasks.
        long id = ((JSONObject) new ApiClient(url, token).request("POST", "/v1/tasks", new JSONObject().put("title", "晚饭"), "k" + System.nanoTime(), null)).getLong("id");
        prefs().edit().putLong("taskId", id).commit(); return id;
    }

    /**
     * setup drives the activity through create, start and resume; the short idle then runs the
     * first posted work.
     */
    MainActivity launch() { controller = Robolectric.buildActivity(MainActivity.class).setup(); app = controller.get(); idle(); return app; }

    /** Lets the main looper run for the given host time while the network threads work. */
    static void idle(long millis) {
        // Each round advances the main looper's clock by 20 ms, then sleeps 5 ms of real time so
        // network threads can deliver results. Looper time thus runs about four times faster than
        // wall time; idle(100) is five rounds.
        for (long t = 0; t < millis; t += 20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); } }
    }
    static void idle() { idle(100); }

    static void await(String what, BooleanSupplier condition) {
        // Up to 750 rounds of 40 ms looper time (30 s), stopping as soon as the condition holds.
        // The assertion then names what was awaited.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) idle(40);
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** Every shown text of the activity's window and of a dialog on top. */
    String screen() {
        StringBuilder out = new StringBuilder(); collect(app.getWindow().getDecorView(), out);
        // Only the latest dialog is read, and only while it is showing.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out.toString();
    }
    private static void collect(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return;
        // Texts are joined with newlines in depth-first order, which lets tests match multi-line
        // snippets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
    void awaitText(String text) { await(text, () -> screen().contains(text)); }

    /** The shown views whose text or description contains the label. */
    List<View> find(String label) {
        // An empty label matches every visible TextView, so find("") lists all of them.
        List<View> found = new ArrayList<>(); find(app.getWindow().getDecorView(), label, found);
        // Unlike screen, only a showing AlertDialog is searched here, through dialog().
        if (dialog() != null) find(dialog().getWindow().getDecorView(), label, found);
        return found;
    }
    private static void find(View view, String label, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if ((view instanceof TextView && ((TextView) view).getText().toString().contains(label)) || (view.getContentDescription() != null && view.getContentDescription().toString().contains(label))) found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), label, found);
    }
    /** Whether a shown image with this description has its picture. */
    boolean shows(String label) { return find(label).stream().anyMatch(v -> v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null); }
    /**
     * The last match is clicked, so a dialog's view wins over the window's when both match. With
     * no match it fails and prints the screen text.
     */
    void tap(String label) { List<View> views = find(label); assertTrue("no view " + label + " in\n" + screen(), !views.isEmpty()); views.get(views.size() - 1).performClick(); idle(); }

    void type(String label, String value) {
        // Reversed so the last matching EditText wins, preferring a dialog's field. With an empty
        // label this picks the last EditText found.
        List<View> views = find(label); java.util.Collections.reverse(views);
        for (View v : views) if (v instanceof android.widget.EditText) { ((android.widget.EditText) v).setText(value); return; }
        throw new AssertionError("no field " + label);
    }
    /** The commands that the stand-in applied, by type. */
    long commands(String type) { return stub.commands().stream().filter(c -> c.optString("type").equals(type)).count(); }

    /**
     * Null unless the latest dialog is an AlertDialog that is still showing.
     */
    static AlertDialog dialog() { android.app.Dialog d = ShadowDialog.getLatestDialog(); return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null; }
    /** Chooses a list item of the dialog on top. */
    static void choose(String item) {
        AlertDialog d = dialog(); android.widget.ListView list = d.getListView();
        // An item is matched on its adapter item's exact toString, then clicked through the
        // shadow.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i).toString().equals(item)) { shadowOf(d).clickOnItem(i); idle(); return; }
        throw new AssertionError("no item " + item);
    }
    /**
     * With no AlertDialog showing, this only idles.
     */
    static void dismiss() { if (dialog() != null) dialog().dismiss(); idle(); }
    /**
     * Needs a showing AlertDialog; with none, dialog() is null and this throws.
     */
    static void press(int button) { dialog().getButton(button).performClick(); idle(); }
}
