/*
 * Builds and drives an in-activity media panel for one recipe JSON: a full recipe page, an image
 * gallery or single image, a muted step video with a seek bar, a still step view, a two-photo cut
 * comparison and an annotated photo. Callers pick a view through open(), which updates mode, step,
 * image index and saved video position and then calls render() to rebuild every child of root.
 * Images and videos arrive asynchronously through Host.asset; each render bumps epoch, and every
 * callback checks the epoch it captured, so late files from a replaced view are dropped. Each
 * open() answers its ack once, and a newer render or close() answers a still-pending ack with
 * false.
 */
package com.sybezo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Not thread-safe; all methods and asset callbacks are expected on the main thread, since they
 * touch views directly and the ticker is posted to the main looper.
 */
final class RecipeExperience {
    /**
     * Callbacks from asset may arrive after the view changed; every caller here compares its
     * captured epoch before using the File or error text.
     */
    interface Host {
        void asset(String resource, Consumer<File> ready, Consumer<String> failed);
        void caption(String text);
        void changed();
        void notice(String text);
        void startRecipe();
    }

    private final Activity activity;
    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Hidden (GONE) until the first render; render and close remove and rebuild all of its
     * children.
     */
    final LinearLayout root;
    private JSONObject recipe;
    /**
     * One of closed, recipe, gallery, single, video, step, compare or annotated; render picks its
     * layout from this value, and the final else branch serves both gallery and single.
     */
    private String mode = "closed";
    /**
     * Zero-based gallery position; open takes one-based numbers and subtracts 1, so requested 2
     * gives index 1.
     */
    private int index;
    /**
     * Zero-based step, set the same way from one-based requests in open.
     */
    private int step;
    /**
     * Saved playback position in milliseconds, written by the ticker, pause and open, and read
     * when a newly prepared video seeks, so a re-render resumes where playback stopped.
     */
    private int videoPosition;
    /**
     * Records whether playback should start once the video is prepared, because play requests can
     * arrive before preparation finishes.
     */
    private boolean playingWanted;
    private boolean prepared;
    private boolean compactRecipe;
    private MediaPlayer player;
    private float speed = 1f;
    /**
     * Render generation counter; render and close increment it, and async callbacks compare it
     * with their captured value to ignore stale results.
     */
    private int epoch;
    private File videoFile;
    private String failure = "";

    private VideoView video;
    private ImageView videoPoster;
    private SeekBar seek;
    private TextView position;
    private TextView playButton;
    private TextView title;
    private LinearLayout content;
    /**
     * Holds whichever dialog is open, image zoom or fullscreen video, so releasePlayer can dismiss
     * it on the next render or close.
     */
    private AlertDialog zoom;
    private VideoView fullVideo;
    /**
     * Completion of the latest render; kept so a newer render or close can answer it with false if
     * it never finished.
     */
    private Consumer<Boolean> pendingAck;
    /**
     * Refreshes the saved position, seek bar and time label every 400 ms while a prepared video
     * exists; it reposts itself unconditionally and stops only when releasePlayer removes it.
     */
    private final Runnable ticker = new Runnable() {
        public void run() {
            if (video != null && prepared) {
                videoPosition = video.getCurrentPosition();
                if (seek != null) seek.setProgress(videoPosition);
                if (position != null) {
                    position.setText(time(videoPosition) + " / "
                            + time(video.getDuration()));
                }
            }
            main.postDelayed(this, 400);
        }
    };

    RecipeExperience(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        // The root starts hidden; nothing shows until open() triggers a render.
        root = column();
        root.setTag("recipe-experience");
        root.setVisibility(View.GONE);
    }

    /**
     * Precondition: the object must hold arrays gallery, steps, ingredients and credits, because
     * their length() is read after optJSONArray without a null check.
     */
    void recipe(JSONObject value) { this.recipe = value; }
    boolean fullRecipe() { return mode.equals("recipe") && !compactRecipe; }

    int imageIndex() { return index; }
    String mode() { return mode; }
    int selectedStep() { return step; }
    boolean visible() { return !mode.equals("closed"); }
    /**
     * Only acts on a fully shown recipe page; content children 0 to 2 are the finished-dish image,
     * its loading label and the dish title, so hiding from index 3 keeps just those.
     */
    void focusCaption() {
        if (!mode.equals("recipe") || compactRecipe || content == null) return;
        compactRecipe = true;
        for (int i = 3; i < content.getChildCount(); i++) content.getChildAt(i).setVisibility(View.GONE);
        // The added button reopens the recipe, and that re-render clears compactRecipe and
        // rebuilds the whole page.
        content.addView(action("\u5c55\u5f00\u5b8c\u6574\u83dc\u8c31", () -> open("recipe", 0, b -> {})));
        host.changed();
    }
    boolean playing() { return video != null && video.isPlaying(); }

    /**
     * requested is a one-based step or image number, with 0 meaning keep the current one for video
     * and step, or the first image for image; cases that return early answer ack themselves, all
     * others fall through to render, which answers it.
     */
    void open(String action, int requested, Consumer<Boolean> ack) {
        if (recipe == null) { host.notice("菜谱还在加载，请稍后重试。"); ack.accept(false); return; }
        // Captures the position before any case runs, because render calls releasePlayer, which
        // drops the VideoView the position is read from.
        if (video != null && prepared) videoPosition = video.getCurrentPosition();
        switch (action) {
            case "recipe" -> mode = "recipe";
            case "gallery" -> { mode = "gallery"; index = 0; }
            case "image" -> { if (requested > 0) { if (requested > recipe.optJSONArray("gallery").length()) { ack.accept(false); return; } index = requested - 1; } else index = 0; mode = "single"; }
            // Switching to a different step resets the position to 0, while re-requesting the same
            // step resumes it; only video sets playingWanted, so step shows the still image.
            case "video", "step" -> { if (requested > 0) { if (requested > steps().length()) { ack.accept(false); return; } if (step != requested - 1) videoPosition = 0; step = requested - 1; } mode = action; playingWanted = action.equals("video"); }
            case "compare" -> mode = "compare";
            case "annotated" -> mode = "annotated";
            // Wraps around: with 4 images, index 3 becomes 0; the mode stays gallery or single.
            case "next_image" -> { if (!Set.of("gallery", "single").contains(mode)) { ack.accept(false); return; } index = (index + 1) % recipe.optJSONArray("gallery").length(); }
            // Adds length before subtracting so the modulo stays non-negative: with 4 images,
            // index 0 gives (0 + 4 - 1) % 4 = 3.
            case "previous_image" -> { if (!Set.of("gallery", "single").contains(mode)) { ack.accept(false); return; } index = (index + recipe.optJSONArray("gallery").length() - 1) % recipe.optJSONArray("gallery").length(); }
            case "select_image" -> { if (requested < 1 || requested > recipe.optJSONArray("gallery").length()) { ack.accept(false); return; } index = requested - 1; mode = "gallery"; }
            // Shows a dialog over the current view without re-rendering, so ack waits for the
            // image file; a file that arrives after the view changed is not shown.
            case "zoom" -> { if (!Set.of("gallery", "single").contains(mode)) { ack.accept(false); return; } String file = recipe.optJSONArray("gallery").optJSONObject(index).optString("file"); final int source = epoch; host.asset(file, f -> { if (source != epoch) { ack.accept(false); return; } zoom(f, "图片放大"); ack.accept(true); }, e -> ack.accept(false)); return; }
            case "play", "replay", "slow" -> {
                // From another view this switches to video and re-renders; replay zeroes the saved
                // position and slow stores speed 0.75, which the prepared listener applies.
                if (!mode.equals("video")) { mode = "video"; playingWanted = true; if (action.equals("replay")) { videoPosition = 0; } if (action.equals("slow")) speed = .75f; render(ack); return; }
                // Not yet prepared: the wish to play is stored so the prepared listener starts
                // playback, but the ack reports false now.
                if (video == null || !prepared) { playingWanted = true; ack.accept(false); return; }
                if (action.equals("replay")) { video.seekTo(0); }
                if (action.equals("slow")) setSpeed(.75f);
                playingWanted = true;
                if (videoPoster != null) videoPoster.setVisibility(View.GONE);
                video.start();
                ack.accept(true);
                return;
            }
            // Acks true whenever an inline video exists, even if it was already paused.
            case "pause" -> { pause(); ack.accept(video != null); return; }
            case "back", "close", "topic_close" -> { close(); ack.accept(true); return; }
            default -> { ack.accept(false); return; }
        }
        render(ack);
    }

    private JSONArray steps() { return recipe.optJSONArray("steps"); }
    private void render(Consumer<Boolean> ack) {
        // A render replacing one whose ack is still unanswered reports false for the older
        // request.
        if (pendingAck != null) { pendingAck.accept(false); pendingAck = null; }
        final AtomicBoolean answered = new AtomicBoolean();
        // The AtomicBoolean lets the first of ready or fail answer, so ack runs at most once even
        // when several images or the video report later.
        final Consumer<Boolean> completion = ok -> { if (answered.compareAndSet(false, true) && ack != null) ack.accept(ok); };
        pendingAck = completion;
        // Incrementing epoch here makes callbacks from the previous layout ignore their results.
        releasePlayer(); compactRecipe = false; final int source = ++epoch; root.removeAllViews(); root.setVisibility(View.VISIBLE);
        LinearLayout head = new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL);
        title = text(mode.equals("recipe") ? "图文菜谱" : mode.equals("video") ? "关键步骤" : mode.equals("compare") ? "切法对比" : mode.equals("step") ? "步骤图解" : "看看怎么做", 20, true);
        head.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        head.addView(action("关闭媒体", this::close)); root.addView(head);
        content = column(); root.addView(content); failure = ""; host.changed();
        // Failures announce the message through the host and answer the ack with false.
        final Consumer<String> fail = e -> { failure = e; host.notice(e); completion.accept(false); };
        final Runnable ready = () -> completion.accept(true);

        if (mode.equals("recipe")) {
            // Only this hero image drives the ack; step card images pass no ready callback and a
            // no-op failure, so they never settle the render.
            picture(content,"finished-display.jpg",205,"番茄炒蛋成品参考",source,ready,fail);
            content.addView(text("番茄炒蛋",36,true)); content.addView(text("2人份 · 约15分钟",16,false)); content.addView(text(recipe.optString("notice"),12,false));
            content.addView(text("准备食材",21,true)); JSONArray ingredients=recipe.optJSONArray("ingredients");
            for(int i=0;i<ingredients.length();i++){JSONObject item=ingredients.optJSONObject(i);content.addView(text(item.optString("name")+"    "+item.optString("amount"),17,false));}
            content.addView(text("烹饪步骤",21,true));
            // Each step card numbers from 1 with two digits, e.g. index 0 shows 01, and its
            // buttons open the step view or video for that one-based step.
            for(int i=0;i<steps().length();i++){JSONObject s=steps().optJSONObject(i);LinearLayout card=column();card.setPadding(dp(12),dp(10),dp(12),dp(10));card.setBackground(bg(0xffffeee2));card.addView(text(String.format(Locale.ROOT,"%02d  %s",i+1,s.optString("title")),20,true));final int n=i;picture(card,s.optString("image"),150,s.optString("title"),source,null,e->{});card.addView(text(s.optString("text"),17,false));row(card,action("查看图解",()->open("step",n+1,b->{})),action("播放演示",()->open("video",n+1,b->{})));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.bottomMargin=dp(10);content.addView(card,p);}
            TextView start=action("开始 / 继续陪做",host::startRecipe);start.setTextColor(Color.WHITE);start.setBackground(bg(TaviControls.ORANGE));content.addView(start);
            row(content,action("图片图集",()->open("gallery",0,b->{})),action("切法对比",()->open("compare",0,b->{})),action("来源与授权",this::credits));
        } else if (mode.equals("video")) {
            JSONObject s=steps().optJSONObject(step); title.setText("第"+(step+1)+"步 · "+s.optString("title")); content.addView(text(s.optString("kind"),12,false));
            // The poster sits above the video in the frame and hides on the first start; tapping
            // it before preparation only shows a notice.
            FrameLayout frame=new FrameLayout(activity); video=new VideoView(activity); video.setContentDescription("关键步骤视频"); frame.setBackground(bg(0xff292520)); frame.addView(video,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER)); videoPoster=new ImageView(activity); videoPoster.setContentDescription("演示视频封面"); videoPoster.setScaleType(ImageView.ScaleType.FIT_CENTER); frame.addView(videoPoster,new FrameLayout.LayoutParams(-1,-1)); videoPoster.setOnClickListener(v->{ if(video==null||!prepared){host.notice("视频正在加载，请稍候。");return;} videoPoster.setVisibility(View.GONE); playingWanted=true; video.start();}); host.asset(s.optString("image"),f->{if(source==epoch&&videoPoster!=null)videoPoster.setImageBitmap(BitmapFactory.decodeFile(f.toString()));},e->{}); content.addView(frame,new LinearLayout.LayoutParams(-1,dp(175)));
            // The seek bar only seeks on user drags after preparation; the ticker's setProgress
            // calls arrive with user false and are ignored.
            position=text("视频加载中…",12,false);position.setPadding(0,0,0,0);content.addView(position);seek=new SeekBar(activity);seek.setContentDescription("视频播放进度");content.addView(seek,new LinearLayout.LayoutParams(-1,dp(22)));seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar bar,int progress,boolean user){if(user&&prepared&&video!=null)video.seekTo(progress);}public void onStartTrackingTouch(SeekBar bar){}public void onStopTrackingTouch(SeekBar bar){}});
            playButton=action("▶ / Ⅱ",()->{if(video==null||!prepared)return;if(video.isPlaying())pause();else{playingWanted=true;if(videoPoster!=null)videoPoster.setVisibility(View.GONE);video.start();}});playButton.setContentDescription("播放或暂停视频");row(content,playButton,action("再放一遍",()->open("replay",0,b->{})),action("0.75倍速",()->open("slow",0,b->{})),action("放大",this::fullscreen));row(content,action("上一段演示",()->adjacent(-1)),action("下一段演示",()->adjacent(1)),action("来源",this::credits));
            // Once the file arrives and the player is prepared, the listener mutes the audio,
            // applies the stored speed, sizes the seek bar to the duration, seeks to the saved
            // position and starts only if playback was wanted; an error listener returning true
            // marks the error as handled and offers a tap-to-retry re-render. The caption is
            // chosen by the step's code, with any unmatched code falling back to the last caption.
            host.asset(s.optString("video"),file->{if(source!=epoch||video==null)return;videoFile=file;video.setOnPreparedListener(mp->{if(source!=epoch)return;prepared=true;player=mp;mp.setVolume(0f,0f);setSpeed(speed);seek.setMax(video.getDuration());video.seekTo(videoPosition);if(playingWanted){videoPoster.setVisibility(View.GONE);video.start();}position.setText(time(videoPosition)+" / "+time(video.getDuration()));main.removeCallbacks(ticker);main.post(ticker);ready.run();});video.setOnCompletionListener(mp->{playingWanted=false;host.notice("演示结束。做好这一步后告诉我。");});video.setOnErrorListener((mp,w,e)->{if(source==epoch){prepared=false;position.setText("视频播放失败 · 点此重试");position.setOnClickListener(v->render(null));fail.accept("视频播放失败，请重试或查看图解。");}return true;});video.setVideoURI(Uri.fromFile(file));},e->{if(source!=epoch)return;position.setText("视频加载失败 · 点此重试");position.setOnClickListener(v->render(null));fail.accept(e);});host.caption(switch(s.optString("code")){case "cut"->"先把番茄，切成一口大小。";case "beat"->"把鸡蛋打散，蛋白蛋黄混匀。";case "scramble"->"蛋液刚凝固，就先盛出来。";case "tomato"->"把番茄炒软，炒出汁。";default->"放回鸡蛋，完全炒熟后出锅。";});
        } else if (mode.equals("annotated")) {
            // The label is pinned to the top-right corner over a fixed-height photo frame.
            FrameLayout frame=new FrameLayout(activity); ImageView photo=new ImageView(activity); photo.setScaleType(ImageView.ScaleType.FIT_CENTER); frame.addView(photo,new FrameLayout.LayoutParams(-1,-1)); TextView label=text("↙ 块状切法参考",17,true); label.setPadding(dp(12),dp(8),dp(12),dp(8)); label.setBackground(bg(0xeefff6e9)); FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT); frame.addView(label,lp); content.addView(frame,new LinearLayout.LayoutParams(-1,dp(220)));
            // A file that does not decode fails the render; otherwise tapping the photo opens it
            // in the zoom dialog.
            host.asset("wedges-source-display.jpg",f->{if(source!=epoch)return;Bitmap image=BitmapFactory.decodeFile(f.toString());if(image==null){fail.accept("图片无法解码");return;}photo.setImageBitmap(image);photo.setOnClickListener(v->zoom(f,"块状切法参考"));ready.run();},fail);row(content,action("原图",()->open("image",2,b->{})),action("两种切法",()->open("compare",0,b->{})),action("来源",this::credits));host.caption("保留块状就好，不用剁碎。");
        } else if (mode.equals("compare")) {
            // Stacks the two photos vertically on screens narrower than 360 dp; the one-element
            // array lets both image callbacks share a counter, so ready fires only after the
            // second image loads, while either failure answers false first.
            LinearLayout pair=new LinearLayout(activity);pair.setOrientation(activity.getResources().getConfiguration().screenWidthDp<360?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);content.addView(pair);final int[]loaded={0};for(String[]item:new String[][]{{"wedges-source-display.jpg","块状 · 实拍参考"},{"diced-display.jpg","小丁 · 实拍参考"}}){LinearLayout card=column();card.addView(text(item[1],15,true));picture(card,item[0],160,item[1],source,()->{if(++loaded[0]==2)ready.run();},fail);pair.addView(card,pair.getOrientation()==LinearLayout.HORIZONTAL?new LinearLayout.LayoutParams(0,-2,1):new LinearLayout.LayoutParams(-1,-2));}row(content,action("查看图集",()->open("gallery",0,b->{})),action("来源与授权",this::credits));host.caption("切大块有口感，切小丁更出汁。");
        } else if (mode.equals("step")) {
            // Same caption mapping as the video view, keyed on the step's code.
            JSONObject s=steps().optJSONObject(step);content.addView(text("第"+(step+1)+"步 · "+s.optString("title"),20,true));picture(content,s.optString("image"),210,s.optString("title"),source,ready,fail);row(content,action("播放演示",()->open("video",step+1,b->{})),action("完整菜谱",()->open("recipe",0,b->{})));host.caption(switch(s.optString("code")){case "cut"->"先把番茄，切成一口大小。";case "beat"->"把鸡蛋打散，蛋白蛋黄混匀。";case "scramble"->"蛋液刚凝固，就先盛出来。";case "tomato"->"把番茄炒软，炒出汁。";default->"放回鸡蛋，完全炒熟后出锅。";});
        } else {
            // The thumbnail strip appears only in gallery mode, with the current image
            // highlighted; listeners on the thumbnail and its children all select that image, and
            // a loaded thumbnail image forwards its tap to its container, so every tap target
            // leads to the same selection.
            JSONArray gallery=recipe.optJSONArray("gallery");JSONObject item=gallery.optJSONObject(index);picture(content,item.optString("file"),205,item.optString("label"),source,ready,fail);content.addView(text((index+1)+" / "+gallery.length()+" · "+item.optString("label"),14,false));if(!mode.equals("single")){LinearLayout thumbs=new LinearLayout(activity);HorizontalScrollView strip=new HorizontalScrollView(activity);strip.addView(thumbs);content.addView(strip);for(int i=0;i<gallery.length();i++){final int n=i;LinearLayout thumb=column();thumb.setPadding(dp(3),dp(3),dp(3),dp(3));thumb.setBackground(bg(i==index?0xffffd7bf:0xfff7eee4));picture(thumb,gallery.optJSONObject(i).optString("file"),52,gallery.optJSONObject(i).optString("label"),source,null,e->{});thumb.setOnClickListener(v->open("select_image",n+1,b->{}));for(int t=0;t<thumb.getChildCount();t++)thumb.getChildAt(t).setOnClickListener(v->open("select_image",n+1,b->{}));thumbs.addView(thumb,new LinearLayout.LayoutParams(dp(84),dp(60)));}}row(content,action("上一张",()->open("previous_image",0,b->{})),action("下一张",()->open("next_image",0,b->{})),action("对比",()->open("compare",0,b->{})),action("标注",()->open("annotated",0,b->{})),action("来源",this::credits));host.caption(item.optString("label"));
        }
        // Called again so the host sees the fully populated layout, not just the header.
        host.changed();
    }

    /**
     * floorMod wraps in both directions: with 5 steps, step 0 and dx -1 gives 4; the new segment
     * starts from 0 and plays once prepared.
     */
    private void adjacent(int dx) {
        videoPosition = 0;
        step = Math.floorMod(step + dx, steps().length());
        playingWanted = true;
        render(null);
    }

    /**
     * The value is stored even when nothing is prepared so the next prepared listener applies it;
     * it stays in effect for later videos of this instance.
     */
    private void setSpeed(float value) {
        speed = value;
        if (video == null || !prepared) return;
        // Devices that reject the playback parameters get a notice instead of a crash.
        try { if (player != null) player.setPlaybackParams(player.getPlaybackParams().setSpeed(value)); }
        catch (Exception e) { host.notice("此设备暂不支持慢放，可重播演示。"); }
    }

    /**
     * Saves the position before pausing so a later render or the fullscreen dialog resumes from
     * it.
     */
    void pause() {
        playingWanted = false;
        if (video != null && prepared) { videoPosition = video.getCurrentPosition(); video.pause(); }
        if (fullVideo != null && fullVideo.isPlaying()) fullVideo.pause();
    }

    /**
     * Needs a prepared inline video; pause stores the position that the dialog's player then seeks
     * to.
     */
    private void fullscreen() {
        if (videoFile == null || !prepared) { host.notice("视频还在加载。"); return; }
        pause(); fullVideo = new VideoView(activity); fullVideo.setVideoURI(Uri.fromFile(videoFile));
        MediaController controls=new MediaController(activity); fullVideo.setMediaController(controls);
        fullVideo.setOnPreparedListener(mp->{ mp.setVolume(0,0); fullVideo.seekTo(videoPosition); fullVideo.start(); });
        zoom=new AlertDialog.Builder(activity).setTitle("步骤演示 · 不改变烹饪进度").setView(fullVideo).setPositiveButton("返回陪做",(d,w)->{}).create();
        // On dismiss, the fullscreen position is copied back and the inline video seeks to it, so
        // both players stay in step.
        zoom.setOnDismissListener(d->{ if(fullVideo!=null){videoPosition=fullVideo.getCurrentPosition();fullVideo.stopPlayback();fullVideo=null;} if(video!=null&&prepared)video.seekTo(videoPosition); zoom=null; });
        zoom.show(); zoom.getWindow().setLayout(-1,dp(420));
    }

    /**
     * Stored in zoom, so the next render or close dismisses it.
     */
    private void zoom(File file, String label) {
        pause(); ImageView image=new ImageView(activity); image.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
        image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        zoom=new AlertDialog.Builder(activity).setTitle(label).setView(image).setPositiveButton("返回",null).create();
        zoom.show();
    }

    private void credits() {
        // Pauses the video before the dialog, then joins the notice with one block per credit
        // entry.
        pause(); StringBuilder value=new StringBuilder(recipe.optString("notice")).append("\n\n"); JSONArray credits=recipe.optJSONArray("credits");
        for(int i=0;i<credits.length();i++){JSONObject c=credits.optJSONObject(i);value.append(c.optString("title")).append("\n").append(c.optString("author")).append(" · ").append(c.optString("license")).append("\n").append(c.optString("changes")).append("\n").append(c.optString("source")).append("\n").append(c.optString("licenseUrl")).append("\n\n");}
        // Web URLs in the text become tappable links inside a scrolling dialog.
        TextView info=text(value.toString(),15,false);Linkify.addLinks(info,Linkify.WEB_URLS);info.setMovementMethod(LinkMovementMethod.getInstance());ScrollView scroll=new ScrollView(activity);scroll.setPadding(dp(18),0,dp(18),0);scroll.addView(info);new AlertDialog.Builder(activity).setTitle("素材来源与授权").setView(scroll).setPositiveButton("返回",null).show();
    }

    /**
     * Dismisses any zoom or fullscreen dialog along with the player, so no dialog survives a
     * re-render.
     */
    private void releasePlayer() { main.removeCallbacks(ticker); if(video!=null){video.stopPlayback();video=null;} prepared=false;player=null;videoPoster=null;if(zoom!=null){zoom.dismiss();zoom=null;} if(fullVideo!=null){fullVideo.stopPlayback();fullVideo=null;} }
    /**
     * Bumping epoch first makes any pending asset callback a no-op; the pending ack is answered
     * false before the views are removed.
     */
    void close() { epoch++; if(pendingAck!=null){pendingAck.accept(false);pendingAck=null;} pause(); releasePlayer(); mode="closed"; root.setVisibility(View.GONE); root.removeAllViews(); host.changed(); }
    /**
     * Unlike close, keeps mode, step and the saved position, so a later render can rebuild the
     * same view.
     */
    void stop() { pause(); releasePlayer(); }
    /**
     * Minutes and seconds with seconds wrapped at 60: 75000 ms gives 01:15.
     */
    private String time(int ms){return String.format(Locale.ROOT,"%02d:%02d",ms/60000,(ms/1000)%60);}

    /**
     * Converts density-independent pixels to pixels: 48 at density 2.0 gives 96.
     */
    private int dp(int value){return Math.round(value*activity.getResources().getDisplayMetrics().density);}
    private LinearLayout column(){LinearLayout box=new LinearLayout(activity);box.setOrientation(LinearLayout.VERTICAL);return box;}
    private TextView text(String label,int size,boolean bold){TextView view=new TextView(activity);view.setText(label);view.setTextSize(size);view.setTextColor(0xff42271c);if(bold)view.setTypeface(null,Typeface.BOLD);view.setPadding(dp(2),dp(5),dp(2),dp(5));return view;}
    private GradientDrawable bg(int color){GradientDrawable drawable=new GradientDrawable();drawable.setColor(color);drawable.setCornerRadius(dp(20));return drawable;}
    /**
     * Uses a 48 dp minimum height and the label as its content description.
     */
    private TextView action(String label,Runnable run){TextView button=text(label,15,true);button.setMinHeight(dp(48));button.setGravity(Gravity.CENTER);button.setPadding(dp(10),dp(10),dp(10),dp(10));button.setBackground(bg(0xffffeee2));button.setContentDescription(label);button.setOnClickListener(v->run.run());return button;}
    /**
     * Each item gets equal width via weight 1 with small margins.
     */
    private void row(LinearLayout box,TextView...items){LinearLayout line=new LinearLayout(activity);line.setGravity(Gravity.CENTER_VERTICAL);for(TextView item:items){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1);params.setMargins(dp(2),dp(4),dp(2),dp(4));line.addView(item,params);}box.addView(line);}
    // Ignores results from an older render: `source` must still match the current epoch.
    private void picture(LinearLayout box,String file,int height,String label,int source,Runnable ready,Consumer<String> failed){ImageView image=new ImageView(activity);image.setContentDescription(label);image.setAdjustViewBounds(true);image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setBackground(bg(0xfff6eee4));image.setClipToOutline(true);box.addView(image,new LinearLayout.LayoutParams(-1,dp(height)));TextView loading=text(height<80?"":"图片加载中…",13,false);box.addView(loading);host.asset(file,path->{if(source!=epoch)return;Bitmap bitmap=BitmapFactory.decodeFile(path.toString());if(bitmap==null){loading.setText("图片加载失败，点此重试");failed.accept("图片无法解码");loading.setOnClickListener(v->render(null));return;}image.setImageBitmap(bitmap);loading.setVisibility(View.GONE);image.setOnClickListener(v->{if(height<80)box.performClick();else zoom(path,label);});if(ready!=null)ready.run();},error->{if(source!=epoch)return;loading.setText("图片加载失败 · 点此重试");loading.setOnClickListener(v->render(null));failed.accept(error);});}
}
