/*
 * Runs a single-activity cooking conversation. It builds every screen in code: a login form, then
 * a home screen with a reply area, a reference-image card, recipe media, task cards and a voice
 * dock. It reaches the backend through ApiClient on one background executor, and work posts each
 * result back to the main looper. The cooking task that ensureTask fetches or creates is the
 * shared state read by renderTask, updateTimers and the dialogs, and each command replaces it with
 * the version the server returns. Voice and text sessions run through VoiceTransport; every
 * connect and disconnect bumps generation, and each asynchronous callback compares its captured
 * ticket with it, so results from a replaced or ended session are dropped. Preferences keep the
 * server base, username, task id, voice provider and per-task hidden-image markers across
 * launches.
 */
package com.sybezo.android;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Compact, accessible cooking conversation shell. */
public final class MainActivity extends Activity {
    /**
     * Palette shared by the view-building helpers. animateReply builds its fading text colour from
     * the same RGB bits as INK, so the two must be changed together.
     */
    private static final int INK = 0xFF42271C;
    private static final int MUTED = 0xFF80685B;
    private static final int PAPER = 0xFFFFFCF7;
    private static final int ORANGE = 0xFFF16424;
    private static final int PEACH = 0xFFFFEEE2;

    /**
     * Background job run by work(). It may throw: an IOException's message is shown to the user as
     * is, and any other exception becomes a generic message.
     */
    private interface Work { Object call() throws Exception; }

    /**
     * A single thread, so background requests run one at a time in the order they were submitted.
     * onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * UI callbacks, session callbacks, reconnect jobs and the ticker are all posted here.
     * onDestroy removes everything still pending.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Actions queued by ensureTask until a task is loaded. prepared runs them in order; a failed
     * preparation, or a disconnect with invalidate set, discards them.
     */
    private final ArrayDeque<Runnable> waitingForTask = new ArrayDeque<>();
    /**
     * Maps each timer id to the row renderTask built for it. updateTimers refreshes only timers
     * that have a row here, and renderTask clears and refills the map on every render.
     */
    private final Map<Long, TextView> timerLabels = new HashMap<>();
    /**
     * Ids of timers that have already beeped. Because Set.add returns false for an id already
     * present, each timer alarms at most once while this activity lives.
     */
    private final Set<Long> announced = new HashSet<>();

    private ApiClient api;
    private TokenVault vault;
    private VoiceTransport session;
    private LinearLayout page, taskCards;
    private TextView assistant, userLine, caption, persistentTimer, imageTitle, imageStatus, imageCredit, greetingView, subtitle;
    private View heroView; private LinearLayout imageCard, composer, replyRow; private EditText messageInput; private ImageView referenceView, replyAvatar; private ProgressBar progress;
    private ScrollView conversationScroll;
    private Bitmap referenceBitmap;
    private JSONObject imageMetadata;
    private long imageId;
    /**
     * imageHidden records that the card was closed, which blocks a pending download from showing
     * and stops restoreReference. imageVisible means the card is currently shown for an image or a
     * placeholder.
     */
    private boolean imageHidden;
    private boolean imageVisible;
    private AlertDialog imageZoom;
    /**
     * requestKey of the image currently expected. While it is empty, imageEvent accepts an image
     * with any key and adopts that key.
     */
    private String imageRequest = "";
    /**
     * Turns true at the first reply shown and switches the home layout into the large-caption
     * mode. It is reset only when home() rebuilds the screen.
     */
    private boolean replyFocus;
    private boolean keyboardVisible;
    private ValueAnimator replyAnimator;
    private TaviControls.Icon mic;
    private TaviControls.Wave wave;
    private RecipeExperience recipeMedia;

    private JSONObject task;
    /**
     * connection mirrors the last value passed to state() and gates two things: whether work may
     * hide the spinner and whether tapping the caption retries.
     */
    private String connection = "idle", provider = "dashscope", lastMessage = "", homeGreeting = "";
    /**
     * serverOffset is the server clock minus the device clock in milliseconds, taken from the
     * task's serverTime. remaining() subtracts it so countdowns follow server time.
     */
    private long taskId, serverOffset;
    private boolean started, preparingTask, muted;
    /**
     * generation is bumped by every connect and disconnect; callbacks keep the value current when
     * they began as a ticket and give up once it differs. reconnectAttempts drives the backoff in
     * scheduleReconnect.
     */
    private int pendingRequests, reconnectAttempts, generation;
    private Runnable reconnectJob;
    /**
     * Refreshes timer text once a second while the activity is started. onStart posts it and
     * onStop removes it; the started check stops a tick that runs after stop from scheduling
     * itself again.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            updateTimers();
            if (started) main.postDelayed(this, 1000);
        }
    };

    /**
     * Restores the stored token and saved base. If the client cannot be built, it falls back to
     * the default base with no token and clears the vault, which leads to the login screen. The
     * aliDefaultV6 flag resets the provider to its default one time only; once the flag is saved,
     * the stored choice is kept.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Lets content draw under the system bars; the insets listener in shell pads the frame
        // back so nothing is covered.
        getWindow().setDecorFitsSystemWindows(false);
        // Volume keys adjust the voice-call stream rather than media volume while this screen is
        // in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        vault = new TokenVault(this);
        String base = getPreferences(MODE_PRIVATE).getString("base", "https://api.kitchen.example");
        try { api = new ApiClient(base, vault.load()); }
        catch (Exception e) { api = new ApiClient("https://api.kitchen.example", null); vault.clear(); }
        taskId = getPreferences(MODE_PRIVATE).getLong("taskId", 0);
        provider = getPreferences(MODE_PRIVATE).getString("voiceProvider", "dashscope");
        if (!getPreferences(MODE_PRIVATE).getBoolean("aliDefaultV6", false)) {
            provider = "dashscope";
            getPreferences(MODE_PRIVATE).edit().putString("voiceProvider", provider)
                    .putBoolean("aliDefaultV6", true).apply();
        }
        // With a token the home screen is built at once, and a task remembered from an earlier run
        // is fetched quietly (no announce).
        if (api.token == null) login();
        else {
            home();
            if (taskId > 0) refresh(false);
        }
    }

    /**
     * started gates the ticker, reconnect jobs and the delayed session start in connect, so none
     * of them runs while the activity is stopped.
     */
    @Override protected void onStart() {
        super.onStart();
        started = true;
        main.post(ticker);
    }

    /**
     * Stops the reply animation and recipe playback, stops the ticker and ends any session without
     * a visible message, so the microphone session does not outlive the visible screen.
     */
    @Override protected void onStop() {
        if (replyAnimator != null) replyAnimator.end();
        if (recipeMedia != null) recipeMedia.pause();
        started = false;
        main.removeCallbacks(ticker);
        endSession(false);
        super.onStop();
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending post, including reconnect jobs and
     * timer-reset checks. Results posted later by the executor check isDestroyed and are ignored.
     */
    @Override protected void onDestroy() {
        if (recipeMedia != null) recipeMedia.stop();
        main.removeCallbacksAndMessages(null);
        network.shutdownNow();
        super.onDestroy();
    }

    /**
     * Converts dp to pixels with rounding; for example, 48dp at density 2.75 gives 132px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable bg = new GradientDrawable(); bg.setColor(color); bg.setCornerRadius(dp(radiusDp)); return bg;
    }
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        view.setLineSpacing(dp(3), 1); return view;
    }
    /**
     * The "layout-gap" tag lets applyReplyLayout find and hide these spacers once the screen
     * switches to focus mode.
     */
    private void space(LinearLayout parent, int height) {
        View view = new View(this); view.setTag("layout-gap");
        parent.addView(view, new LinearLayout.LayoutParams(1, dp(height)));
    }

    private void bold(TextView view) { view.setTypeface(null, Typeface.BOLD); }

    /**
     * Replaces the whole content view with a fresh frame, so each screen builder starts from
     * nothing and page points at the new column. The column is capped at 700dp and centred: on a
     * 1080px screen at density 3, dp(700) is 2100, so the width stays 1080. The insets listener
     * pads the frame by the system bars and the IME together, which keeps the dock above the soft
     * keyboard.
     */
    private void shell() {
        FrameLayout frame = new FrameLayout(this); frame.setBackgroundColor(PAPER);
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int width = Math.min(getResources().getDisplayMetrics().widthPixels, dp(700));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, -1, Gravity.CENTER_HORIZONTAL);
        frame.addView(page, params);
        page.setPadding(dp(22), dp(8), dp(22), dp(12));
        frame.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom); return insets;
        });
        setContentView(frame);
    }

    private ImageView mark(int sizeDp) {
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.tavi_mark); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Tavi 微笑厨师");
        image.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))); return image;
    }

    /**
     * A 48dp square touch target with a rounded background; the click simply runs the given
     * action.
     */
    private TaviControls.Icon icon(String name, String description, int background, Runnable action) {
        TaviControls.Icon view = new TaviControls.Icon(this, name, description);
        view.setBackground(shape(background, 32));
        view.setOnClickListener(ignored -> action.run());
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        return view;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setTextColor(Color.WHITE); button.setTextSize(16); button.setMinHeight(dp(50));
        button.setBackground(shape(ORANGE, 16)); button.setOnClickListener(ignored -> action.run());
        return button;
    }

    /**
     * Builds the login screen. The button starts with an empty action and gets its real listener
     * later, because that listener refers to the button itself and so cannot be passed in while
     * the button is being created.
     */
    private void login() {
        // The home screen is being torn down, so its recipe media is closed before shell()
        // replaces the views.
        if (recipeMedia != null) recipeMedia.close();
        shell();
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(8), dp(28), dp(8), dp(16)); scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        ImageView logo = mark(100); LinearLayout.LayoutParams logoLayout = new LinearLayout.LayoutParams(dp(100), dp(100));
        logoLayout.gravity = Gravity.CENTER_HORIZONTAL; content.addView(logo, logoLayout);
        space(content, 20);
        TextView title = text("和 Tavi 一起，\n做好一顿饭。", 30, INK); bold(title); content.addView(title);
        space(content, 12);
        content.addView(text("登录你的测试账号，继续厨房里的交流。", 16, MUTED));
        space(content, 24);
        EditText username = field(content, "测试账号", false);
        username.setText(getPreferences(MODE_PRIVATE).getString("username", ""));
        EditText password = field(content, "密码", true);
        space(content, 20);
        Button login = button("登录，见见 Tavi", () -> {});
        content.addView(login, new LinearLayout.LayoutParams(-1, dp(52)));
        caption = text("", 15, MUTED);
        space(content, 16);
        content.addView(caption);
        progress = new ProgressBar(this); progress.setVisibility(GONE);
        content.addView(progress, new LinearLayout.LayoutParams(dp(28), dp(28)));
        login.setOnClickListener(ignored -> {
            String name = username.getText().toString().trim();
            String secret = password.getText().toString();
            if (name.isBlank() || secret.isBlank()) { notice("请输入账号和密码。"); return; }
            // Blank input is rejected first; a disabled button means a login request is already in
            // flight, so a repeated tap does nothing.
            if (!login.isEnabled()) return;
            login.setEnabled(false); notice("正在登录…");
            work(() -> api.request("POST", "/v1/auth/login", json("username", name, "password", secret), null, null),
                    result -> {
                        login.setEnabled(true);
                        try {
                            // A response that is not an object with a token throws here and lands
                            // in the catch, which clears the vault so no partial login is kept.
                            api.token = ((JSONObject) result).getString("token");
                            vault.save(api.token);
                            getPreferences(MODE_PRIVATE).edit().putString("username", name).apply();
                            password.setText("");
                            // After login the task id read from preferences in onCreate is
                            // refreshed, so the earlier conversation comes back.
                            home(); if (taskId > 0) refresh(false);
                        } catch (Exception e) { vault.clear(); notice("无法安全保存登录，请重试。"); }
                    }, error -> { login.setEnabled(true); notice(error); });
        });
        space(content, 16);
        TextView settings = text("服务地址设置", 14, MUTED);
        settings.setPadding(0, dp(12), 0, dp(12)); settings.setOnClickListener(ignored -> serverSettings());
        content.addView(settings);
        content.addView(text("AiChef · 内部测试版 0.6.0", 12, MUTED));
    }

    /**
     * Adds a label, a single-line field and spacing to parent. Password fields hide their text;
     * other fields use the visible-password variation, which keeps the text readable while
     * typically turning off keyboard suggestions.
     */
    private EditText field(LinearLayout parent, String label, boolean passwordField) {
        parent.addView(text(label, 14, MUTED)); space(parent, 6);
        EditText edit = new EditText(this); edit.setSingleLine(true); edit.setTextSize(17);
        edit.setTextColor(INK); edit.setPadding(dp(14), 0, dp(14), 0); edit.setBackground(shape(0xFFF6EEE5, 12));
        edit.setInputType(passwordField ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        edit.setContentDescription(label); parent.addView(edit, new LinearLayout.LayoutParams(-1, dp(52)));
        space(parent, 16); return edit;
    }

    /**
     * Rebuilds the conversation screen from scratch. Old recipe media, the reply animation and
     * image state are cleared first, and connection and keyboard flags are reset because the views
     * they describe are replaced. The body is assembled top to bottom: hero, greeting, recipe
     * entry, user line and reply row, with the image card and recipe media inserted just above the
     * reply row, then the task cards. The composer and dock follow below the scroll.
     */
    private void home() {
        if (recipeMedia != null) recipeMedia.close();
        if (replyAnimator != null) replyAnimator.cancel();
        clearReference();
        shell(); connection = "idle"; keyboardVisible = false; replyFocus = false;
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(mark(45));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(dp(8),0,0,0);
        TextView name = text("Tavi", 27, INK); bold(name); titles.addView(name);
        titles.addView(text("你的厨房伙伴", 12, MUTED)); header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(icon("clock", "查看烹饪记录、购物与计时", 0xFFFAF0E7, this::history));
        header.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
        header.addView(icon("person", "账号设置", 0xFFFAF0E7, this::account));
        page.addView(header, new LinearLayout.LayoutParams(-1, dp(68)));

        persistentTimer = text("", 14, ORANGE); persistentTimer.setGravity(Gravity.CENTER);
        persistentTimer.setBackground(shape(PEACH, 16)); persistentTimer.setVisibility(GONE);
        persistentTimer.setOnClickListener(ignored -> timers()); page.addView(persistentTimer, new LinearLayout.LayoutParams(-1, -2));

        conversationScroll = new ScrollView(this);
        // replyRow's minimum height is derived from this scroll's height, so the focus layout is
        // reapplied whenever that height changes, for example when the keyboard opens.
        conversationScroll.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom - top != oldBottom - oldTop) applyReplyLayout();
        });
        conversationScroll.setFillViewport(true); conversationScroll.setClipToPadding(false);
        LinearLayout body = new LinearLayout(this); body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setOrientation(LinearLayout.VERTICAL); body.setPadding(0,dp(10),0,dp(16));
        conversationScroll.addView(body); page.addView(conversationScroll, new LinearLayout.LayoutParams(-1,0,1));

        // The mark size is 26% of the screen height in dp, clamped to 150–230: a screen 800dp tall
        // gives 208, one 500dp tall gives 130, which is raised to 150.
        int screenMarkSize = Math.min(230, Math.max(150, (int) (getResources().getConfiguration().screenHeightDp * 0.26f)));
        FrameLayout heroHalo = new FrameLayout(this);
        GradientDrawable halo = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFFEAD9, 0x00FFF7EF});
        halo.setCornerRadius(dp(180)); heroHalo.setBackground(halo); heroView = heroHalo;
        ImageView heroMark = mark(screenMarkSize - 10);
        heroHalo.addView(heroMark, new FrameLayout.LayoutParams(dp(screenMarkSize - 10), dp(screenMarkSize - 10), Gravity.CENTER));
        body.addView(heroHalo, new LinearLayout.LayoutParams(dp(screenMarkSize + 20), dp(screenMarkSize + 4)));
        space(body, 15);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 0–10 use the first greeting, 11–16 the second, and 17–23 the third.
        String greeting = hour < 11 ? "早上好" : hour < 17 ? "下午好" : "晚上好";
        homeGreeting = greeting + "，\n今天想吃点什么？";
        greetingView = text(homeGreeting, 29, INK);
        greetingView.setGravity(Gravity.CENTER); bold(greetingView); body.addView(greetingView);
        space(body, 9);
        subtitle = text("我可以陪你做，也可以先一起想想。", 16, MUTED);
        subtitle.setGravity(Gravity.CENTER); body.addView(subtitle);
        space(body, 8);
        TextView demo = text("试做番茄炒蛋  ›", 15, ORANGE);
        demo.setTag("recipe-entry"); demo.setMinHeight(dp(48)); demo.setGravity(Gravity.CENTER);
        // Opens the recipe media in "recipe" mode with an acknowledgement that does nothing, since
        // no session is waiting for one.
        demo.setOnClickListener(ignored -> openRecipeMedia("recipe", 0, ok -> {})); body.addView(demo);
        space(body, 8);

        userLine = text(lastMessage, 17, INK); userLine.setPadding(dp(18),dp(13),dp(18),dp(13));
        // lastMessage survives rebuilds, so the user's last line stays visible after home() runs
        // again.
        userLine.setBackground(shape(PEACH,24)); userLine.setVisibility(lastMessage.isBlank()?GONE:VISIBLE);
        body.addView(userLine, new LinearLayout.LayoutParams(-1,-2)); space(body,12);
        replyRow = new LinearLayout(this); replyRow.setGravity(Gravity.TOP);
        replyAvatar = mark(38); replyRow.addView(replyAvatar);
        assistant = text("你可以直接和我说话，\n也可以点键盘打字。", 18, INK);
        assistant.setPadding(dp(16),dp(15),dp(16),dp(15)); assistant.setBackground(shape(Color.WHITE,24));
        LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(0,-2,1);
        replyParams.leftMargin = dp(8); replyRow.addView(assistant, replyParams);
        body.addView(replyRow, new LinearLayout.LayoutParams(-1,-2)); space(body,14);
        createImageCard(body);
        // Bridges RecipeExperience to this screen. asset snapshots the current client when a
        // download starts and runs it on the network executor; changed reapplies the layout and
        // scrolls to the top; caption goes through showReply, so recipe captions get the same
        // animation as spoken replies.
        RecipeExperience.Host recipeHost = new RecipeExperience.Host() {
            @Override public void asset(String key, Consumer<File> ready, Consumer<String> failed) {
                ApiClient current = api;
                work(() -> current.recipeAsset(getCacheDir(), key), result -> ready.accept((File) result), failed);
            }
            @Override public void changed() {
                applyReplyLayout();
                if (conversationScroll != null) conversationScroll.post(() -> conversationScroll.smoothScrollTo(0,0));
            }
            @Override public void notice(String value) { MainActivity.this.notice(value); }
            @Override public void caption(String value) { showReply(value); }
            @Override public void startRecipe() { beginRecipe(); }
        };
        recipeMedia = new RecipeExperience(this, recipeHost);
        // The recipe comes from a bundled asset. If reading or parsing fails, a notice is shown
        // and the recipe media stays without a recipe.
        try (InputStream in = getAssets().open("tomato-eggs.json")) {
            recipeMedia.recipe(new JSONObject(new String(ApiClient.readCatalog(in), StandardCharsets.UTF_8)));
        } catch (Exception e) { notice("菜谱内容暂不可用。"); }
        // Inserted at the reply row's index, which places the recipe media after the image card
        // (added earlier at that same index) and before the reply row.
        body.addView(recipeMedia.root, body.indexOfChild(replyRow));

        taskCards = new LinearLayout(this); taskCards.setOrientation(LinearLayout.VERTICAL);
        // renderTask fills the cards at once if a task was already loaded before this rebuild.
        body.addView(taskCards, new LinearLayout.LayoutParams(-1,-2)); renderTask();

        composer = new LinearLayout(this); composer.setOrientation(LinearLayout.HORIZONTAL);
        composer.setGravity(Gravity.CENTER_VERTICAL); composer.setVisibility(GONE);
        composer.setPadding(0,dp(8),0,dp(8));
        messageInput = new EditText(this); messageInput.setTextSize(16); messageInput.setTextColor(INK);
        messageInput.setHint("和 Tavi 说说你想做什么…"); messageInput.setMaxLines(3);
        messageInput.setBackground(shape(0xFFF7EFE5,18)); messageInput.setPadding(dp(14),dp(10),dp(14),dp(10));
        messageInput.setContentDescription("给 Tavi 的消息");
        composer.addView(messageInput, new LinearLayout.LayoutParams(0,-2,1));
        TaviControls.Icon send = icon("send", "发送文字消息", PEACH, this::sendMessage);
        LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(dp(48), dp(48));
        sendLayout.leftMargin = dp(8); composer.addView(send, sendLayout);
        page.addView(composer);

        LinearLayout dock = new LinearLayout(this); dock.setOrientation(LinearLayout.VERTICAL);
        dock.setGravity(Gravity.CENTER); dock.setPadding(dp(12),dp(10),dp(12),dp(14));
        dock.setBackground(shape(PEACH,28));
        LinearLayout status = new LinearLayout(this); status.setGravity(Gravity.CENTER_VERTICAL);
        mic = icon("mic", "静音麦克风", 0xFFFFE1CF, this::toggleMute); status.addView(mic);
        wave = new TaviControls.Wave(this);
        // The wave ends a running voice session; otherwise requestVoice starts one, or cancels one
        // that is still connecting.
        wave.setOnClickListener(ignored -> { if (session != null && session.isRunning() && session.isVoice()) endSession(true); else requestVoice(); });
        status.addView(wave, new LinearLayout.LayoutParams(0, dp(70), 1));
        status.addView(icon("keyboard", "打开或收起文字输入", 0xFFFFE1CF, this::toggleKeyboard));
        status.addView(new View(this), new LinearLayout.LayoutParams(dp(10),1));
        status.addView(icon("close", "结束交流并关闭麦克风", 0xFFEF6954, () -> endSession(true)));
        dock.addView(status, new LinearLayout.LayoutParams(-1, dp(70)));

        LinearLayout stateLine = new LinearLayout(this); stateLine.setGravity(Gravity.CENTER);
        progress = new ProgressBar(this); progress.setVisibility(GONE);
        stateLine.addView(progress, new LinearLayout.LayoutParams(dp(18),dp(18)));
        caption = text("点一下声波，和我聊聊。", 14, MUTED); caption.setGravity(Gravity.CENTER); caption.setPadding(dp(6),0,0,0);
        // The caption retries only in the error state: it resends the last typed message if there
        // is one, otherwise it starts voice again.
        caption.setOnClickListener(ignored -> { if (connection.equals("error")) { if (!lastMessage.isBlank()) sendText(lastMessage); else requestVoice(); } });
        stateLine.addView(caption, new LinearLayout.LayoutParams(-2,-2));
        dock.addView(stateLine); page.addView(dock,new LinearLayout.LayoutParams(-1,dp(124)));
    }

    /**
     * Blank replies are ignored. Only the first reply after a rebuild scrolls back to the top; the
     * post waits until the new layout has been measured.
     */
    private void showReply(String value) {
        if (value == null || value.isBlank()) return;
        boolean firstReply = !replyFocus;
        replyFocus = true; animateReply(value); applyReplyLayout();
        if (firstReply && conversationScroll != null) conversationScroll.post(() -> conversationScroll.smoothScrollTo(0,0));
    }

    /**
     * When the new text extends the old, only the appended part animates; with previous "你好" and
     * next "你好，开始吧", start is 2. Each ideographic code point in that range gets a SubtitlePopSpan,
     * and charCount steps over surrogate pairs so no pair is split. When the system turns
     * animators off, the text is set directly.
     */
    private void animateReply(String next) {
        String previous = assistant.getText().toString();
        if (next.equals(previous)) return;
        if (replyAnimator != null) replyAnimator.cancel();
        if (!ValueAnimator.areAnimatorsEnabled()) { assistant.setText(next); return; }
        int start = next.startsWith(previous) ? previous.length() : 0;
        SpannableString styled = new SpannableString(next);
        TextView target = assistant;
        List<SubtitlePopSpan> pops = new ArrayList<>();
        for (int index = start; index < next.length();) {
            int codePoint = next.codePointAt(index);
            int end = index + Character.charCount(codePoint);
            if (Character.isIdeographic(codePoint)) {
                SubtitlePopSpan pop = new SubtitlePopSpan();
                pops.add(pop);
                styled.setSpan(pop, index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            index = end;
        }
        replyAnimator = ValueAnimator.ofFloat(0f, 1f);
        replyAnimator.setDuration(280);
        replyAnimator.setInterpolator(new DecelerateInterpolator());
        final ForegroundColorSpan[] active = new ForegroundColorSpan[]{null};
        replyAnimator.addUpdateListener(animation -> {
            // If home() has since made a new assistant view, this old animation stops writing to
            // the detached one.
            if (target != assistant) return;
            float progress = ((Float) animation.getAnimatedValue());
            for (SubtitlePopSpan pop : pops) pop.progress(progress);
            // Fade the newly added text from partial to full opacity.
            if (active[0] != null) styled.removeSpan(active[0]);
            // Alpha goes from 155 to 255 with progress (0.5 gives 205), shifted into the top byte
            // over INK's RGB.
            active[0] = new ForegroundColorSpan((Math.round(155f + 100f * progress) << 24) | 0x42271C);
            styled.setSpan(active[0], start, next.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            target.setText(styled);
        });
        replyAnimator.start();
    }

    /**
     * The central layout switch. A full recipe hides the reply row, and task cards are hidden
     * while an image or recipe is shown. In any focus mode the spacers and the recipe entry are
     * hidden, and the assistant becomes a large, bold, selectable caption with no bubble or
     * avatar. Nothing here restores the spacer or caption styling; only a rebuild by home() does.
     */
    private void applyReplyLayout() {
        if (assistant == null || replyRow == null) return;
        boolean recipeVisible = recipeMedia != null && recipeMedia.visible();
        replyRow.setVisibility(recipeVisible && recipeMedia.fullRecipe() ? GONE : VISIBLE);
        if (taskCards != null) taskCards.setVisibility(imageVisible || recipeVisible ? GONE : VISIBLE);
        if (imageVisible) {
            heroView.setVisibility(GONE); greetingView.setVisibility(GONE);
            subtitle.setVisibility(GONE); userLine.setVisibility(GONE);
        }
        if (replyFocus || imageVisible || recipeVisible) {
            LinearLayout body = (LinearLayout) replyRow.getParent();
            for (int index = 0; index < body.getChildCount(); index++) {
                View candidate = body.getChildAt(index);
                if ("layout-gap".equals(candidate.getTag())) candidate.setVisibility(GONE);
            }
        }
        View recipeEntry = ((ViewGroup) replyRow.getParent()).findViewWithTag("recipe-entry");
        if (recipeEntry != null)
            recipeEntry.setVisibility(recipeVisible || replyFocus || imageVisible ? GONE : VISIBLE);
        if (!replyFocus && !imageVisible && !recipeVisible) return;
        boolean wideScreen = getResources().getConfiguration().screenWidthDp >= 600;
        // Screens 600dp or wider get 56sp captions, smaller ones 48sp.
        assistant.setTextSize(wideScreen ? 56 : 48); bold(assistant); assistant.setLineSpacing(dp(8), 1.08f);
        assistant.setPadding(dp(2), dp(8), dp(2), dp(20)); assistant.setBackgroundColor(Color.TRANSPARENT);
        assistant.setTextIsSelectable(true); replyAvatar.setVisibility(GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) assistant.getLayoutParams(); params.leftMargin = 0; assistant.setLayoutParams(params);
        // In reply-only mode the reply fills the scroll view minus 36dp: a 1800px view at density
        // 3 gives a minimum of 1800 - 108 = 1692px. With an image or recipe visible there is no
        // minimum, so they stay in view.
        replyRow.setMinimumHeight(imageVisible || recipeVisible ? 0 : Math.max(0, conversationScroll.getHeight() - dp(36)));
        heroView.setVisibility(GONE); greetingView.setVisibility(GONE);
        subtitle.setVisibility(GONE); userLine.setVisibility(GONE);
    }

    /**
     * Flips the composer and the soft keyboard together, so the flag and the visible input stay in
     * step.
     */
    private void toggleKeyboard() {
        keyboardVisible = !keyboardVisible;
        composer.setVisibility(keyboardVisible ? VISIBLE : GONE);
        InputMethodManager inputMethods = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboardVisible) { messageInput.requestFocus(); inputMethods.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT); }
        else inputMethods.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }

    /**
     * Builds the hidden reference card. Tapping the picture zooms, tapping the status retries the
     * load under the current generation, tapping the credit opens the licence link, and a long
     * press offers to delete the account's stored copy. The card is inserted just above the reply
     * row.
     */
    private void createImageCard(LinearLayout body) {
        imageCard = new LinearLayout(this); imageCard.setOrientation(LinearLayout.VERTICAL);
        imageCard.setPadding(0, 0, 0, 0); imageCard.setBackgroundColor(Color.TRANSPARENT); imageCard.setVisibility(GONE);
        imageTitle = text("参考图片", 19, INK); bold(imageTitle);
        imageTitle.setVisibility(GONE); imageCard.addView(imageTitle);
        referenceView = new ImageView(this); referenceView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        referenceView.setAdjustViewBounds(true);
        // The maximum height is 28% of the screen height in dp, capped at 240dp.
        referenceView.setMaxHeight(dp(Math.min(240, (int) (getResources().getConfiguration().screenHeightDp * 0.28f))));
        referenceView.setContentDescription("Tavi 提供的参考图片，点击放大");
        referenceView.setOnClickListener(ignored -> zoomImage());
        imageCard.addView(referenceView, new LinearLayout.LayoutParams(-1, -2));
        imageStatus = text("", 14, MUTED); imageStatus.setPadding(0, dp(8), 0, dp(6));
        imageCard.addView(imageStatus);
        imageStatus.setOnClickListener(ignored -> { if (imageMetadata != null) loadReference(imageMetadata, generation); });
        imageCredit = text("", 12, MUTED); imageCredit.setVisibility(GONE); imageCredit.setMaxLines(6);
        imageCredit.setOnClickListener(ignored -> { if (imageMetadata != null) openImageSource(imageMetadata.optString("license_url")); });
        imageCard.addView(imageCredit); space(imageCard, 8);
        TextView more = text("⋯", 25, MUTED); more.setGravity(Gravity.RIGHT);
        more.setPadding(dp(12), 0, dp(6), dp(8)); more.setContentDescription("图片详情和操作"); more.setMinHeight(dp(48));
        more.setOnClickListener(ignored -> imageDetails()); imageCard.addView(more, new LinearLayout.LayoutParams(-1, dp(48)));
        imageCard.setOnLongClickListener(ignored -> {
            if (imageMetadata == null) return false;
            new AlertDialog.Builder(this).setTitle("删除这张参考图？").setMessage("将删除此账号保存的图片副本；来源网站的原图不受影响。")
                    .setPositiveButton("删除", (dialog, which) -> {
                        // The id is captured when the dialog is confirmed, so the request deletes
                        // the photo that was shown even if another image arrives before the server
                        // answers.
                        long id = imageId; work(() -> api.request("DELETE", "/v1/photos/" + id, null, null, null), result -> {
                            hideImage(); imageMetadata = null; imageId = 0; notice("图片副本已删除。");
                        }, this::notice);
                    }).setNegativeButton("取消", null).show(); return true;
        });
        body.addView(imageCard, body.indexOfChild(replyRow), new LinearLayout.LayoutParams(-1, -2)); space(body, 12);
    }

    /**
     * Shows the credit text already built by loadReference; both link buttons go through
     * openImageSource's host filter.
     */
    private void imageDetails() {
        if (imageMetadata == null) return;
        new AlertDialog.Builder(this).setTitle(imageMetadata.optString("caption", "参考图片"))
                .setMessage(imageCredit.getText()).setPositiveButton("图片来源", (dialog, which) -> openImageSource(imageMetadata.optString("source_page")))
                .setNeutralButton("许可", (dialog, which) -> openImageSource(imageMetadata.optString("license_url")))
                .setNegativeButton("关闭图片", (dialog, which) -> hideImage()).show();
    }

    /**
     * Handles the session's image events. imageLoading records the expected requestKey and shows a
     * placeholder card. An image is loaded only if no key is expected or its key matches.
     * imageError applies only to the current key. imageControl closes or zooms and acknowledges
     * the outcome to the session.
     */
    private void imageEvent(JSONObject event, int ticket) {
        switch (event.optString("type")) {
            case "imageLoading" -> {
                imageRequest = event.optString("requestKey"); imageHidden = false; imageVisible = true;
                imageMetadata = null; referenceBitmap = null; referenceView.setImageDrawable(null);
                referenceView.setVisibility(GONE); imageTitle.setText(event.optString("caption", "参考图片"));
                imageStatus.setVisibility(VISIBLE); imageStatus.setText("正在找图…"); imageCredit.setText(""); imageCard.setVisibility(VISIBLE);
                renderTask();
            }
            case "image" -> {
                JSONObject image = event.optJSONObject("image");
                if (image != null) {
                    String requestKey = image.optString("requestKey");
                    // With imageRequest "a", an image keyed "b" is dropped; with imageRequest
                    // empty, any key is accepted and becomes the current one.
                    if (!imageRequest.isBlank() && !requestKey.equals(imageRequest)) return;
                    imageRequest = requestKey;
                    loadReference(image, ticket);
                }
            }
            case "imageError" -> {
                if (!event.optString("requestKey").equals(imageRequest)) return;
                imageCard.setVisibility(VISIBLE); imageStatus.setVisibility(VISIBLE);
                imageStatus.setText(event.optString("message", "图片加载失败，请重试。")); referenceView.setVisibility(GONE);
            }
            case "imageControl" -> {
                boolean ok;
                if (event.optString("action").equals("close")) { hideImage(); ok = true; }
                else ok = zoomImage();
                if (session != null) session.imageAck(event.optString("ackKey"), ok);
            }
            default -> { }
        }
    }

    /**
     * Shows a placeholder, then downloads and decodes the photo on the network thread. The bitmap
     * is applied only if the ticket still equals generation, the same asset is still current and
     * the card was not hidden, so a newer image or a reconnect wins over a slow download. Success
     * fills the credit and acknowledges true; failure offers a retry and acknowledges false.
     * Assets with an id of zero or less are ignored.
     */
    private void loadReference(JSONObject image, int ticket) {
        long assetId = image.optLong("asset_id"); if (assetId <= 0) return;
        // An image sent with an acknowledgement key clears this task's locally hidden marker.
        if (image.has("ackKey")) getPreferences(MODE_PRIVATE).edit()
                .remove("hiddenReference/" + taskId).apply();
        imageMetadata = image; imageId = assetId; referenceBitmap = null; referenceView.setImageDrawable(null);
        imageVisible = true; imageHidden = false; imageCard.setVisibility(VISIBLE);
        imageTitle.setText(image.optString("caption", "参考图片")); imageStatus.setVisibility(VISIBLE);
        imageStatus.setText("正在加载…"); referenceView.setVisibility(GONE); imageCredit.setText("");
        renderTask();
        work(() -> decodeReference(api.downloadImage("/v1/photos/" + assetId)), result -> {
            if (ticket != generation || imageId != assetId || imageHidden) return;
            referenceBitmap = (Bitmap) result; referenceView.setImageBitmap(referenceBitmap); referenceView.setVisibility(VISIBLE);
            referenceView.setContentDescription(imageTitle.getText() + "，点击放大");
            imageStatus.setText(""); imageStatus.setVisibility(GONE);
            imageCredit.setText(image.optString("author") + " · " + image.optString("license_name") + "\n"
                    + image.optString("source_title")); imageCredit.append("\n许可：" + image.optString("license_url"));
            if (session != null) session.imageAck(image.optString("ackKey"), true);
            // The scroll waits for layout so it can use the card's measured top, minus 8dp.
            if (conversationScroll != null) conversationScroll.post(() ->
                    conversationScroll.smoothScrollTo(0, Math.max(0, imageCard.getTop() - dp(8))));
        }, error -> {
            if (ticket != generation || imageId != assetId) return;
            imageStatus.setVisibility(VISIBLE); imageStatus.setText("加载失败，点此重试");
            if (session != null) session.imageAck(image.optString("ackKey"), false);
        });
    }

    /**
     * Decodes in two passes. A bounds-only pass rejects data with no readable size or more than
     * 16,000,000 pixels. Then the sample size doubles until the longest edge divided by it is at
     * most 1600: for 4000×3000, 4000 and 2000 are too large and 1000 fits, so the sample is 4 and
     * the result is about 1000×750. The finally block zeroes the caller's array even on failure,
     * so it cannot be reused afterwards.
     */
    static Bitmap decodeReference(byte[] bytes) throws IOException {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || (long) bounds.outWidth * bounds.outHeight > 16000000L)
                throw new IOException("无效的图片");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1; int edge = Math.max(bounds.outWidth, bounds.outHeight);
            while (edge / options.inSampleSize > 1600) options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap == null) throw new IOException("图片无法解码");
            return bitmap;
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * After a task is accepted, shows the task's first listed image unless the card was hidden, an
     * image is already visible, or its asset id is at or below this task's stored hidden marker.
     * With a marker of 42, asset 42 stays hidden and asset 57 loads.
     */
    private void restoreReference() {
        if (imageCard == null || task == null || imageHidden || imageVisible) return;
        JSONArray images = task.optJSONArray("images");
        if (images == null || images.length() == 0) return;
        JSONObject newest = images.optJSONObject(0);
        if (newest == null || newest.optLong("asset_id") <= getPreferences(MODE_PRIVATE)
                .getLong("hiddenReference/" + taskId, 0)) return;
        loadReference(newest, generation);
    }

    /**
     * Stores the larger of the current id and the stored marker, so hiding an older image never
     * lowers the marker and lets an already-hidden image come back.
     */
    private void hideImage() {
        if (imageId > 0) getPreferences(MODE_PRIVATE).edit()
                .putLong("hiddenReference/" + taskId,
                        Math.max(imageId, getPreferences(MODE_PRIVATE).getLong("hiddenReference/" + taskId, 0)))
                .apply();
        if (imageZoom != null) imageZoom.dismiss();
        imageHidden = true; imageVisible = false;
        if (imageCard != null) imageCard.setVisibility(GONE);
        renderTask();
    }

    /**
     * Forgets all in-memory image state but leaves the stored hidden marker alone, so
     * restoreReference still respects the user's earlier choice.
     */
    private void clearReference() {
        if (imageZoom != null) imageZoom.dismiss();
        imageZoom = null;
        referenceBitmap = null; imageMetadata = null; imageId = 0; imageVisible = false; imageHidden = false; imageRequest = "";
        if (referenceView != null) referenceView.setImageDrawable(null);
    }

    /**
     * Returns false when no bitmap is loaded or the card is closed; imageEvent sends this result
     * as the acknowledgement. If the zoom dialog is already open, it returns true without opening
     * a second one.
     */
    private boolean zoomImage() {
        if (referenceBitmap == null || !imageVisible) { notice("图片还没有加载好，请稍候或重试。"); return false; }
        if (imageZoom != null && imageZoom.isShowing()) return true;
        ImageView image = new ImageView(this); image.setImageBitmap(referenceBitmap);
        image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(imageTitle.getText() + "，放大查看");
        ScrollView scroll = new ScrollView(this); scroll.addView(image, new FrameLayout.LayoutParams(-1, -2));
        imageZoom = new AlertDialog.Builder(this).setTitle(imageTitle.getText()).setView(scroll)
                .setPositiveButton("返回对话", null).create();
        imageZoom.show();
        return true;
    }

    /**
     * Upgrades a leading http to https, then opens only https links whose host is in the fixed
     * two-host set; any other link, including an empty one, is ignored without a message. A
     * malformed link, or a device with no app to view it, shows a notice instead.
     */
    private void openImageSource(String value) {
        try {
            URI uri = URI.create(value.replaceFirst("^http:", "https:"));
            if (!"https".equals(uri.getScheme()) || !Set.of("commons.wikimedia.org", "creativecommons.org").contains(uri.getHost())) return;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())));
        } catch (Exception e) { notice("暂时无法打开来源链接。"); }
    }

    /**
     * Trims the input and rejects blank text or more than 2000 UTF-16 units; the field is cleared
     * only when the message is accepted.
     */
    private void sendMessage() {
        String value = messageInput.getText().toString().trim();
        if (value.isBlank()) { notice("先写一句话吧。"); return; }
        if (value.length() > 2000) { notice("这条消息有点长，请分成几句发送。"); return; }
        messageInput.setText(""); sendText(value);
    }

    /**
     * Pauses recipe playback, then shows the message with a placeholder reply. One provider value
     * refuses text and shows a notice instead. Once a task exists, the text goes over the running
     * session, or it becomes the opening text of a new text-only session.
     */
    private void sendText(String value) {
        if (recipeMedia != null) recipeMedia.pause();
        if (provider.equals("doubao")) { notice("豆包线路请用语音；文字交流可在账号中切换阿里或 OpenAI。"); return; }
        lastMessage = value; userLine.setText(value); userLine.setVisibility(VISIBLE); assistant.setText("我想一想…");
        ensureTask(() -> {
            if (session != null && session.isRunning()) {
                if (!session.sendText(value)) notice("消息还未发出，请点击状态文字重试。");
            } else connect(false, value);
        });
    }

    /**
     * Tapping while a connection is in progress cancels it. The first time, a consent dialog is
     * shown; only "continue" saves the voiceNotice flag, so declining brings the dialog back on
     * the next tap.
     */
    private void requestVoice() {
        if (connection.equals("connecting")) { endSession(true); return; }
        boolean explained = getPreferences(MODE_PRIVATE).getBoolean("voiceNotice", false);
        if (!explained) new AlertDialog.Builder(this).setTitle("和 Tavi 交流")
                .setMessage("麦克风仅在本页面交流时开启。AiChef 不保存原始录音；语音实时发送给模型供应商，其保留规则取决于供应商政策和账号设置。你可以随时静音或结束。")
                .setPositiveButton("继续", (dialog, which) -> { getPreferences(MODE_PRIVATE).edit().putBoolean("voiceNotice", true).apply(); permissionAndConnect(); })
                .setNegativeButton("暂不用", (dialog, which) -> notice("也可以点键盘，用文字和我交流。")).show();
        else permissionAndConnect();
    }

    /**
     * Request code 30 is the one onRequestPermissionsResult checks for.
     */
    private void permissionAndConnect() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 30);
        else ensureTask(() -> connect(true, null));
    }

    /**
     * A grant posts ensureTask and a voice connect. A denial or empty result shows a notice and
     * opens the text composer as the fallback.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 30 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            main.post(() -> ensureTask(() -> connect(true, null)));
        else {
            notice("没有麦克风授权，仍可点击键盘进行文字对话。");
            if (composer != null && !keyboardVisible) toggleKeyboard();
        }
    }

    /**
     * A connect started by the user resets the backoff counter, so an earlier run of failed
     * reconnects does not shorten the next series.
     */
    private void connect(boolean voice, String openingText) {
        reconnectAttempts = 0;
        connect(voice, openingText, false, muted);
    }

    /**
     * Keeps the screen on for voice, stops any old session (which bumps generation), then takes a
     * new ticket and shows the connecting state. If a session was running, the new one starts
     * 600ms later; otherwise it starts at once. The start is dropped if the ticket is stale or the
     * activity is stopped or destroyed. Every listener callback is posted to the main thread and
     * checks the ticket first.
     */
    private void connect(boolean voice, String openingText, boolean resume, boolean restoreMute) {
        setCallAwake(voice);
        boolean replacing = session != null && session.isRunning(); disconnect(false, false);
        final int ticket = ++generation; muted = false; if (mic != null) mic.muted(false);
        state("connecting", "正在连接 Tavi…");
        Runnable start = () -> {
            if (ticket != generation || isDestroyed() || !started) return;
            session = new VoiceTransport(this, voice, new VoiceTransport.Listener() {
                private boolean muteRestored;
                @Override public void state(String next, String value) {
                main.post(() -> {
                    if (ticket != generation || isDestroyed()) return;
                    // A retryable drop goes to the backoff instead of showing its state. A resumed
                    // session that was muted keeps the muted flag, so the next attempt restores it
                    // too.
                    if (next.equals("retryable")) { if (resume && restoreMute && !muteRestored) muted = true; scheduleReconnect(voice, ticket); return; }
                    // A listening state whose text contains a set phrase pauses recipe playback.
                    if (next.equals("listening") && value.contains("继续说")
                            && recipeMedia != null) recipeMedia.pause();
                    MainActivity.this.state(next, value);
                    if (next.equals("listening") || next.equals("text")) {
                        // On the first listening or text state of a resumed session that had been
                        // muted, the mute is re-applied once; muteRestored prevents doing it
                        // again.
                        if (resume && restoreMute && !muteRestored && session != null) {
                            muteRestored = true; muted = true; mic.muted(true); session.mute(true);
                        }
                        // If the same session is still running 30 seconds later, the attempt count
                        // resets, so a later drop starts the backoff again from one second.
                        main.postDelayed(() -> {
                            if (ticket == generation && session != null && session.isRunning()) reconnectAttempts = 0;
                        }, 30000);
                    }
                });
                }
                @Override public void reply(String value) {
                    main.post(() -> { if (ticket == generation && !isDestroyed() && assistant != null) {
                        // Recipe playback pauses and the recipe view moves focus to its caption
                        // before the reply is shown.
                        if (recipeMedia != null) { recipeMedia.pause(); recipeMedia.focusCaption(); }
                        showReply(value);
                    } });
                }
                @Override public void taskUpdated() {
                    main.post(() -> { if (ticket == generation && !isDestroyed()) refresh(false); });
                }
                @Override public void image(JSONObject event) {
                    main.post(() -> {
                        if (ticket != generation || isDestroyed()) return;
                        // recipeMedia events drive the recipe view and acknowledge only while this
                        // session is still current. A plain image event closes the recipe view
                        // first, so the two never show together.
                        if (event.optString("type").equals("recipeMedia"))
                            openRecipeMedia(event.optString("action"), event.optInt("index"),
                                    ok -> { if (ticket == generation && session != null)
                                        session.imageAck(event.optString("ackKey"), ok); });
                        else {
                            if (event.optString("type").equals("image") && recipeMedia != null)
                                recipeMedia.close();
                            imageEvent(event, ticket);
                        }
                    });
                }
            });
            // The task id and provider are read at start time, so a provider change made before a
            // delayed start is picked up.
            session.connect(api, taskId, provider, resume); if (openingText != null) session.sendText(openingText);
        };
        if (replacing) main.postDelayed(start, 600); else start.run();
    }

    /**
     * Clears keep-screen-on, cancels any pending reconnect and disconnects with invalidate set, so
     * actions queued by ensureTask are dropped too.
     */
    private void endSession(boolean visibleState) {
        setCallAwake(false);
        reconnectAttempts = 0; if (reconnectJob != null) main.removeCallbacks(reconnectJob); disconnect(visibleState, true);
    }
    /**
     * Bumping generation makes every pending callback, download result and reconnect job of the
     * old session stale, even before stop returns. connect passes invalidate as false because it
     * often runs from one of the queued actions.
     */
    private void disconnect(boolean visibleState, boolean invalidate) {
        generation++; if (invalidate) waitingForTask.clear();
        if (session != null) { session.stop(); session = null; }
        muted = false; if (mic != null) mic.muted(false);
        if (visibleState) state("idle", "交流已结束，麦克风已关闭。点声波可重新开始。");
    }

    private void setCallAwake(boolean enabled) {
        Window window = getWindow();
        if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Allows up to 8 attempts. The delay is 1000ms shifted left by the attempt number minus one
     * (shift capped at 5) and capped at 30 seconds: 1, 2, 4, 8 and 16 seconds, then 30 for
     * attempts 6 to 8. A ninth attempt shows the error state instead. The mute flag is captured
     * before state() runs, and the job resumes with it.
     */
    private void scheduleReconnect(boolean voice, int ticket) {
        if (ticket != generation || !started) return;
        if (++reconnectAttempts > 8) { state("error", "网络仍未恢复，点声波重试。"); return; }
        boolean shouldMute = muted; state("connecting", "网络中断，正在自动续接…");
        long delay = Math.min(30000, 1000L << Math.min(5, reconnectAttempts - 1));
        if (reconnectJob != null) main.removeCallbacks(reconnectJob);
        reconnectJob = () -> { if (ticket == generation && started && !isDestroyed()) connect(voice, null, true, shouldMute); };
        main.postDelayed(reconnectJob, delay);
    }

    /**
     * Mute applies only to a running voice session; otherwise a notice explains how to start one.
     */
    private void toggleMute() {
        if (session == null || !session.isRunning() || !session.isVoice()) { notice("当前没有收音。点声波开始语音交流。"); return; }
        muted = !muted; mic.muted(muted); session.mute(muted);
    }

    /**
     * The error state also lets the screen sleep again; the spinner is shown only while
     * connecting.
     */
    private void state(String next, String value) {
        if (next.equals("error")) setCallAwake(false);
        connection = next; if (wave != null) wave.state(next); notice(value);
        if (progress != null) progress.setVisibility(next.equals("connecting") ? VISIBLE : GONE);
    }
    private void notice(String value) { if (caption != null) caption.setText(value); }

    /**
     * Runs work on the network thread and posts the outcome to the main thread, where results are
     * ignored if the activity was destroyed. The spinner is left on while connecting, because the
     * connecting state owns it. An exception thrown in the success handler becomes a generic
     * failure message.
     */
    private void work(Work work, Consumer<Object> success, Consumer<String> failure) {
        pendingRequests++; if (progress != null) progress.setVisibility(VISIBLE);
        network.execute(() -> {
            try { Object value = work.call(); main.post(() -> {
                if (isDestroyed()) return; pendingRequests--;
                if (progress != null && !connection.equals("connecting")) progress.setVisibility(GONE);
                try { success.accept(value); } catch (Exception e) { failure.accept("处理结果时遇到问题，请重试。"); }
            }); }
            catch (Exception e) { main.post(() -> {
                if (isDestroyed()) return; pendingRequests--;
                if (progress != null && !connection.equals("connecting")) progress.setVisibility(GONE);
                failure.accept(e instanceof IOException ? e.getMessage() : "暂时无法连接服务，请重试。");
            }); }
        });
    }

    /**
     * Runs the action at once when a task is loaded; otherwise the action is queued. Only the
     * first caller starts a request: it fetches the remembered task, or creates one titled in the
     * device language, passing a fresh UUID. Later callers only wait. On failure the queue is
     * discarded and the error state is shown.
     */
    private void ensureTask(Runnable then) {
        if (task != null) { then.run(); return; }
        waitingForTask.addLast(then);
        if (preparingTask) { notice("正在恢复交流，请稍候…"); return; }
        preparingTask = true; state("connecting", "正在准备你的交流…");
        if (taskId > 0) work(() -> api.request("GET", "/v1/tasks/" + taskId, null, null, null), value -> {
            acceptTask(value); prepared();
        }, value -> {
            preparingTask = false; waitingForTask.clear(); state("error", value + " 可在记录中恢复，或在账号页面开始新的交流。");
        });
        else work(() -> api.request("POST", "/v1/tasks",
                json("title", "和 Tavi 的厨房交流", "language", Locale.getDefault().toLanguageTag()), UUID.randomUUID().toString(), null), value -> {
            acceptTask(value); prepared();
        }, value -> { preparingTask = false; waitingForTask.clear(); state("error", value); });
    }
    /**
     * connection is set to idle before the queued actions run, because they may call connect and
     * set it to connecting.
     */
    private void prepared() {
        preparingTask = false; connection = "idle";
        while (!waitingForTask.isEmpty()) waitingForTask.removeFirst().run();
    }
    /**
     * The clock offset is measured against the device clock at the moment the task arrives: a
     * serverTime 5 seconds ahead gives +5000. If serverTime is missing or unparseable, the
     * previous offset is kept.
     */
    private void acceptTask(Object value) {
        task = (JSONObject) value; taskId = task.optLong("id");
        try { serverOffset = Instant.parse(task.getString("serverTime")).toEpochMilli() - System.currentTimeMillis(); } catch (Exception ignored) { }
        getPreferences(MODE_PRIVATE).edit().putLong("taskId", taskId).apply();
        renderTask(); restoreReference();
    }
    /**
     * announce controls whether the user sees feedback; without a task id nothing is fetched.
     */
    private void refresh(boolean announce) {
        if (taskId <= 0) { if (announce) notice("还没有烹饪记录，直接开始交流即可。"); return; }
        work(() -> api.request("GET", "/v1/tasks/" + taskId, null, null, null), value -> {
            acceptTask(value); if (announce) notice("进度已更新。");
        }, error -> { if (announce) notice(error); });
    }

    /**
     * Rebuilds the task area. The active step is the first whose status is not completed,
     * cancelled or skipped. The hero shows only with no active step, no image and no reply focus.
     * The greeting text is chosen in this order: image, no active step, task title. A row is added
     * for each timer that is not cancelled, and a shopping link shows the count of needed items.
     * updateTimers runs at the end so the rows have text before the next tick.
     */
    private void renderTask() {
        if (taskCards == null) return;
        applyReplyLayout(); taskCards.removeAllViews(); timerLabels.clear();
        if (task == null) return;
        JSONObject active = null;
        JSONArray steps = task.optJSONArray("steps");
        if (steps != null) for (int index = 0; index < steps.length(); index++) {
            JSONObject step = steps.optJSONObject(index);
            if (!Set.of("completed", "cancelled", "skipped").contains(step.optString("status"))) { active = step; break; }
        }
        if (heroView != null) heroView.setVisibility(active == null && !imageVisible && !replyFocus ? VISIBLE : GONE);
        if (greetingView != null) greetingView.setText(imageVisible ? "一起看看这个" : active == null ? homeGreeting : task.optString("title", "一起做好这顿饭"));
        if (active != null) {
            JSONObject step = active;
            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(18),dp(18),dp(18),dp(18)); card.setBackground(shape(PEACH,24));
            card.addView(text("当前这一步", 14, ORANGE)); space(card,10);
            String instruction = step.optString("instruction_snapshot");
            // instruction_snapshot may hold JSON with a text field or plain text; if it fails to
            // parse, the raw string is used.
            try { instruction = new JSONObject(instruction).optString("text", instruction); } catch (JSONException ignored) { }
            TextView instructionView = text(instruction, 23, INK); bold(instructionView); card.addView(instructionView); space(card,12);
            card.addView(text("做好后告诉我，我陪你继续。", 15, MUTED)); space(card,14);
            card.addView(button("这一步我做好了", () -> new AlertDialog.Builder(this)
                    .setTitle("确认步骤").setMessage("你已实际完成这一步了吗？").setPositiveButton("已完成", (dialog,w) ->
                            command(json("type","step.confirm","stepId",step.optLong("id"),"confirmed",true), () -> notice("这一步已记录，我们继续。")))
                    .setNegativeButton("还没有",null).show()));
            taskCards.addView(card, new LinearLayout.LayoutParams(-1,-2)); space(taskCards,12);
        }
        JSONArray timers = task.optJSONArray("timers");
        if (timers != null) for (int index = 0; index < timers.length(); index++) {
            JSONObject timer = timers.optJSONObject(index);
            if (timer.optString("status").equals("cancelled")) continue;
            TextView view = text("", 15, INK); view.setPadding(dp(14),dp(9),dp(14),dp(9));
            view.setBackground(shape(0xFFF3F4E8,18)); view.setOnClickListener(ignored -> timers());
            timerLabels.put(timer.optLong("id"), view);
            taskCards.addView(view, new LinearLayout.LayoutParams(-1,-2)); space(taskCards,7);
        }
        JSONArray shopping = task.optJSONArray("shopping"); int needed = 0;
        if (shopping != null) for (int index = 0; index < shopping.length(); index++)
            if (shopping.optJSONObject(index).optString("status").equals("needed")) needed++;
        if (needed > 0) {
            TextView list = text("购物清单 · " + needed + " 项待采购  ›", 15, INK);
            list.setPadding(dp(14),dp(9),dp(14),dp(9)); list.setBackground(shape(0xFFF3F4E8,18));
            list.setOnClickListener(ignored -> shopping()); taskCards.addView(list);
        }
        updateTimers();
    }

    /**
     * Shows the first timer that has a row in the top banner and refreshes every row. A remaining
     * time of 125000ms becomes 02:05; minutes are not capped, so 3,900,000ms shows 65:00. A timer
     * counts as finished when its status is fired or when it is running with zero time left. The
     * beep plays for 400ms and the generator is released after 600ms.
     */
    private void updateTimers() {
        if (persistentTimer != null) persistentTimer.setVisibility(GONE);
        if (task == null) return;
        JSONArray timers = task.optJSONArray("timers"); if (timers == null) return;
        for (int index = 0; index < timers.length(); index++) {
            JSONObject timer = timers.optJSONObject(index); TextView view = timerLabels.get(timer.optLong("id")); if (view == null) continue;
            long remaining = remaining(timer); String status = timer.optString("status");
            boolean finished = status.equals("fired") || (status.equals("running") && remaining == 0);
            if (persistentTimer != null && persistentTimer.getVisibility() != VISIBLE) {
                persistentTimer.setVisibility(VISIBLE); persistentTimer.setText(timer.optString("label") + " · "
                        + (finished ? "时间到了" : String.format(Locale.ROOT, "%02d:%02d", remaining / 60000, remaining / 1000 % 60)) + (status.equals("paused") ? " · 已暂停" : ""));
            }
            view.setText(timer.optString("label") + "   " + (finished ? "时间到了，请检查食物状态" : String.format(Locale.getDefault(), "%02d:%02d", remaining / 60000, remaining / 1000 % 60)) + (status.equals("paused") ? " · 已暂停" : ""));
            if (finished && announced.add(timer.optLong("id"))) {
                if (recipeMedia != null) recipeMedia.pause();
                notice(timer.optString("label") + "时间到了，请检查食物状态。");
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 65);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 400);
                main.postDelayed(tone::release, 600);
            }
        }
    }
    /**
     * A paused timer uses the remaining time stored on the server. A running one uses its due time
     * minus the server's current time, estimated as device time plus offset. With due 12:10:00,
     * device 12:09:00 and offset +5000, that gives 55000. An unparseable due time yields 0, which
     * shows a running timer as finished.
     */
    private long remaining(JSONObject timer) {
        if (timer.optString("status").equals("paused")) return timer.optLong("remaining_ms");
        try { return Math.max(0, Instant.parse(timer.getString("due_at")).toEpochMilli() - System.currentTimeMillis() - serverOffset); }
        catch (Exception e) { return 0; }
    }

    /**
     * Needs a loaded task. The id and version are captured when the command is sent. On success
     * the returned task replaces the local one before then runs. On failure the error is shown and
     * a quiet refresh fetches the latest version.
     */
    private void command(JSONObject body, Runnable then) {
        if (task == null) { notice("请先开始交流。"); return; }
        long id = taskId; long version = task.optLong("version");
        work(() -> api.request("POST", "/v1/tasks/" + id + "/commands", body, UUID.randomUUID().toString(), version), value -> {
            acceptTask(value); then.run();
        }, error -> { notice(error); refresh(false); });
    }

    private void history() {
        // Menu positions map in order to resume, timers, shopping and an announced refresh.
        new AlertDialog.Builder(this).setTitle("厨房记录").setItems(new String[]{"恢复之前的交流", "当前计时器", "购物清单", "刷新进度"}, (dialog, which) -> {
            if (which == 0) chooseTask(); else if (which == 1) timers(); else if (which == 2) shopping(); else refresh(true);
        }).setNegativeButton("返回", null).show();
    }
    private void chooseTask() {
        // Lists the account's tasks by title; an empty list only shows a notice.
        work(() -> api.request("GET", "/v1/tasks", null, null, null), value -> {
            JSONArray tasks = (JSONArray) value; if (tasks.length() == 0) { notice("还没有记录，点声波或键盘直接开始吧。"); return; }
            String[] names = new String[tasks.length()];
            for (int index = 0; index < names.length; index++) names[index] = tasks.optJSONObject(index).optString("title");
            new AlertDialog.Builder(this).setTitle("恢复哪次交流？").setItems(names, (dialog, index) -> {
                // Clearing task makes refresh fetch the chosen one, and makes ensureTask wait for
                // it. The old task's image goes first, so the chosen task's own image can return.
                endSession(false); clearReference(); imageCard.setVisibility(GONE); taskId = tasks.optJSONObject(index).optLong("id"); task = null; refresh(true);
            }).setNegativeButton("取消",null).show();
        }, this::notice);
    }

    private LinearLayout dialogBody() {
        LinearLayout sheet = new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(22), dp(12), dp(22), dp(14)); return sheet;
    }

    /**
     * Lists items that are not removed, checked when purchased or owned. Each tap sends
     * shopping.mark with the new state, purchased or needed. The open dialog is not rebuilt after
     * a command; only a notice confirms it.
     */
    private void shopping() {
        LinearLayout sheet = dialogBody(); JSONArray items = task == null ? null : task.optJSONArray("shopping"); int count = 0;
        if (items != null) for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index); if (item.optString("status").equals("removed")) continue; count++;
            CheckBox check = new CheckBox(this); check.setText(item.optString("label") + "  " + item.optString("quantity") + item.optString("unit_code"));
            check.setTextSize(17); check.setTextColor(INK); check.setMinHeight(dp(52));
            check.setChecked(Set.of("purchased", "owned").contains(item.optString("status")));
            check.setOnClickListener(ignored -> command(json("type","shopping.mark","itemId",item.optLong("id"),"status",check.isChecked()?"purchased":"needed"), () -> notice("购物清单已更新。")));
            sheet.addView(check);
        }
        if (count == 0) sheet.addView(text("清单还是空的。\n直接告诉我需要买什么，我会帮你记下。", 17, MUTED));
        ScrollView scroll = new ScrollView(this); scroll.addView(sheet);
        new AlertDialog.Builder(this).setTitle("购物清单").setView(scroll)
                .setPositiveButton("继续和 Tavi 聊", (dialog,w) -> { if (!keyboardVisible) toggleKeyboard(); })
                .setNegativeButton("返回",null).show();
    }

    /**
     * Lists timers that are not cancelled, with whole seconds from remaining(). Fired timers get
     * only a cancel button. Pause or resume is chosen from the status captured when the dialog was
     * built, so the dialog must be reopened to see changes.
     */
    private void timers() {
        LinearLayout sheet = dialogBody(); JSONArray timers = task == null ? null : task.optJSONArray("timers"); int count = 0;
        if (timers != null) for (int index = 0; index < timers.length(); index++) {
            JSONObject timer = timers.optJSONObject(index); String status = timer.optString("status"); if (status.equals("cancelled")) continue; count++;
            TextView label = text(timer.optString("label") + " · " + (status.equals("fired") ? "时间到了" : remaining(timer) / 1000 + " 秒"), 18, INK);
            sheet.addView(label); space(sheet,7);
            if (!status.equals("fired")) sheet.addView(button(status.equals("paused") ? "继续计时" : "暂停计时",
                    () -> command(json("type",status.equals("paused")?"timer.resume":"timer.pause","timerId",timer.optLong("id")), () -> notice("计时状态已更新，请重新打开查看。"))));
            space(sheet,6); sheet.addView(button("取消这个计时", () -> command(json("type","timer.cancel","timerId",timer.optLong("id")), () -> notice("计时已取消。"))));
            space(sheet,20);
        }
        if (count == 0) sheet.addView(text("当前没有计时器。\n你可以直接说“帮我计时三分钟”。", 17, MUTED));
        ScrollView scroll = new ScrollView(this); scroll.addView(sheet);
        new AlertDialog.Builder(this).setTitle("厨房计时").setView(scroll).setPositiveButton("知道了",null).show();
    }


    /**
     * With no recipe view the acknowledgement is false. Otherwise the reference image is hidden
     * first, which also records its hidden marker, so the recipe takes its place.
     */
    private void openRecipeMedia(String action, int index, Consumer<Boolean> ack) {
        if (recipeMedia == null) { ack.accept(false); return; }
        hideImage(); recipeMedia.open(action, index, ack);
    }

    /**
     * After recipe.start succeeds, the first step that is not completed picks the media index:
     * beat 2, scramble 3, tomato 4, combine 5. Unknown codes, or all steps completed, give 1. With
     * beat completed and scramble pending, the index is 3. A running session is then told to
     * continue from the saved task.
     */
    private void beginRecipe() {
        ensureTask(() -> command(json("type", "recipe.start", "recipeId", "tomato-eggs", "confirmed", true), () -> {
            int index = 1; JSONArray steps = task.optJSONArray("steps");
            if (steps != null) for (int candidate = 0; candidate < steps.length(); candidate++) {
                JSONObject step = steps.optJSONObject(candidate);
                if (!step.optString("status").equals("completed")) {
                    index = switch (step.optString("step_code")) {
                        case "beat" -> 2; case "scramble" -> 3; case "tomato" -> 4; case "combine" -> 5; default -> 1;
                    }; break;
                }
            }
            openRecipeMedia("step", index, ok -> {});
            notice("已保存番茄炒蛋陪做进度。含鸡蛋；如有过敏或饮食限制，请先告诉我。");
            if (session != null && session.isRunning())
                session.sendText("我已确认开始或继续番茄炒蛋。请读取最新任务，按当前未完成步骤简短指导；不要把浏览当作完成。");
        }));
    }

    private void account() {
        String username = getPreferences(MODE_PRIVATE).getString("username", "测试账号");
        // "Start new" clears the task and its stored id and the last message before rebuilding, so
        // ensureTask creates a fresh task the next time it is needed.
        new AlertDialog.Builder(this).setTitle(username).setItems(new String[]{"开始新的交流", "选择语音线路", "服务地址", "退出账号"}, (dialog, which) -> {
            if (which == 0) { endSession(false); task = null; taskId = 0; lastMessage = ""; getPreferences(MODE_PRIVATE).edit().remove("taskId").apply(); home(); }
            else if (which == 1) chooseProvider(); else if (which == 2) serverSettings(); else logout();
        }).setNegativeButton("返回", null).show();
    }

    private void chooseProvider() {
        String[] values = {"openai", "dashscope", "doubao", "gemini"};
        String[] labels = {"OpenAI", "阿里 · 通义千问", "豆包 · 实时语音", "Gemini"};
        // An unknown saved provider gives -1, so no item is preselected.
        int selected = Arrays.asList(values).indexOf(provider);
        new AlertDialog.Builder(this).setTitle("选择语音线路").setSingleChoiceItems(labels, selected, (dialog, index) -> {
            // The session ends before the switch, so the next connect uses the newly saved
            // provider.
            endSession(false); provider = values[index];
            getPreferences(MODE_PRIVATE).edit().putString("voiceProvider", provider).apply();
            notice("已选择 " + labels[index] + "，点声波开始。"); dialog.dismiss();
        }).setNegativeButton("取消",null).show();
    }

    /**
     * Ends the session and snapshots the client; the local login is cleared whether or not the
     * server accepts the logout.
     */
    private void logout() {
        endSession(false);
        ApiClient current = api;
        work(() -> current.request("POST", "/v1/auth/logout", null, null, null), value -> clearLogin(), error -> {
            clearLogin(); notice("本机登录已清除；服务器会话将在过期后失效。");
        });
    }
    private void clearLogin() {
        vault.clear(); api.token = null; task = null; taskId = 0; lastMessage = "";
        getPreferences(MODE_PRIVATE).edit().remove("taskId").apply(); login();
    }

    /**
     * The ApiClient constructor serves as the validator: if it throws, a notice asks for an HTTPS
     * address. Only a different base ends the session, clears the vault and the task, saves the
     * base and returns to login, so no token is carried to another server.
     */
    private void serverSettings() {
        EditText field = new EditText(this); field.setText(api.base); field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(this).setTitle("服务地址").setView(field).setPositiveButton("保存", (dialog,w) -> {
            try {
                ApiClient candidate = new ApiClient(field.getText().toString().trim(), null);
                if (!candidate.base.equals(api.base)) {
                    endSession(false); vault.clear(); api = candidate; task = null; taskId = 0;
                    getPreferences(MODE_PRIVATE).edit().putString("base", candidate.base).remove("taskId").apply(); login();
                } else {
                    notice("当前服务地址已保存。");
                }
            } catch (Exception error) { notice("请输入有效的 HTTPS 服务地址。"); }
        }).setNegativeButton("取消",null).show();
    }

    /**
     * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException, a
     * non-String key throws ClassCastException, and a JSONException is rethrown unchecked. A null
     * value leaves its key out.
     */
    private JSONObject json(Object... pairs) {
        JSONObject value = new JSONObject();
        try { for (int index = 0; index < pairs.length; index += 2) value.put((String) pairs[index], pairs[index + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return value;
    }
}
