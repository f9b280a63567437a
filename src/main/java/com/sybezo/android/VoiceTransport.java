/*
 * Runs one live conversation with a remote assistant over a WebSocket, in either voice or text
 * mode, and reports progress to a Listener. connect opens the socket with a 20-second deadline.
 * The server's "ready" event cancels that deadline, starts the heartbeat, opens audio in voice
 * mode, and flushes any text queued before then. In voice mode, a microphone thread streams PCM
 * frames up the socket, and binary frames coming down are queued for a playback thread. Every
 * failure path ends in stop, which runs once and tears down the socket, audio devices and HTTP
 * client, so a stopped instance cannot be reused.
 */
package com.sybezo.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

final class VoiceTransport {
    /**
     * Callbacks run on whichever thread raised them: the OkHttp socket thread, the audio threads,
     * or the main looper for timers and focus changes.
     */
    interface Listener {
        void state(String state, String message);
        void reply(String text);
        void taskUpdated();
        void image(JSONObject event);
    }

    private final Context context;
    private final boolean captureAudio;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Starts true and only ever goes from true to false, in stop; every loop and callback checks
     * it so work ends after teardown.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Holds at most 64 downstream audio chunks; if the playback thread falls that far behind, the
     * session is restarted rather than dropping audio.
     */
    private final ArrayBlockingQueue<byte[]> playback = new ArrayBlockingQueue<>(64);
    /**
     * Texts sent before "ready" wait here, up to five; it is guarded by this object's monitor.
     */
    private final ArrayDeque<String> pendingText = new ArrayDeque<>();
    /**
     * Accumulates the assistant's current reply so each listener.reply call receives the whole
     * text so far, not just the newest delta.
     */
    private final StringBuffer reply = new StringBuffer();
    /**
     * A read timeout of zero keeps the long-lived socket open between messages, while the
     * 20-second ping lets OkHttp detect a dead connection.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build();
    private WebSocket socket;
    private AudioRecord microphone;
    private AudioTrack speaker;
    private AudioManager manager;
    private AudioFocusRequest focus;
    private AcousticEchoCanceler echo;
    private NoiseSuppressor noise;
    private int previousMode;
    private boolean previousSpeaker;
    /**
     * Set only after audio has started and the queued text is flushed; the recorder thread reads
     * it to decide whether frames may be sent.
     */
    private volatile boolean ready;
    private volatile boolean muted;
    private boolean resume;
    private String provider;
    /**
     * Reschedules itself every 8 seconds until stop removes it; a send is skipped while not ready,
     * but the loop keeps running.
     */
    private final Runnable heartbeat = new Runnable() {
        public void run() {
            if (!running.get()) return;
            if (ready && socket != null) socket.send("{\"type\":\"heartbeat\"}");
            main.postDelayed(this, 8000);
        }
    };
    /**
     * Posted by connect and removed on "ready" or stop, so it only fires if the server has not
     * become ready within 20 seconds.
     */
    private final Runnable timeout = () -> retry("网络连接较慢，正在重连…");

    VoiceTransport(Context context, boolean captureAudio, Listener listener) {
        this.context = context;
        this.captureAudio = captureAudio;
        this.listener = listener;
    }

    boolean isRunning() { return running.get(); }
    boolean isVoice() { return captureAudio; }

    void connect(ApiClient api, long taskId, String requestedProvider) {
        connect(api, taskId, requestedProvider, false);
    }

    /**
     * The reconnect flag is forwarded to the server as resume and also suppresses the opening
     * greeting once the session becomes ready.
     */
    void connect(ApiClient api, long taskId, String requestedProvider, boolean reconnect) {
        resume = reconnect;
        provider = requestedProvider;
        listener.state("connecting", "正在连接 Tavi…");
        main.postDelayed(timeout, 20000);
        Request request = new Request.Builder()
                .url(api.base.replaceFirst("^https:", "wss:") + "/v1/voice?task=" + taskId
                        + "&provider=" + requestedProvider + "&mode=" + (captureAudio ? "voice" : "text")
                        + "&capabilities=images,recipe"
                        + "&heartbeat=true&resume=" + reconnect)
                .header("Authorization", "Bearer " + api.token)
                .header("User-Agent", "AiChef/0.6.0 (Android)")
                .build();
        // Text frames carry JSON control events. Binary frames carry audio for playback. Any
        // exception while handling an event, including a missing rate field or a failed audio
        // setup, ends the session through fail.
        socket = client.newWebSocket(request, new WebSocketListener() {
            public void onMessage(WebSocket ws, String text) {
                if (!running.get()) return;
                try {
                    JSONObject event = new JSONObject(text);
                    switch (event.optString("type")) {
                        case "ready" -> {
                            // Removing before posting keeps a single heartbeat loop even if
                            // "ready" arrives more than once.
                            main.removeCallbacks(heartbeat);
                            main.post(heartbeat);
                            main.removeCallbacks(timeout);
                            if (captureAudio) startAudio(event.getInt("inputRate"), event.getInt("outputRate"));
                            // Audio setup can end the session, for example through an audio-focus
                            // loss, so this re-check keeps the code from marking a stopped session
                            // ready.
                            if (!running.get()) return;
                            synchronized (VoiceTransport.this) {
                                ready = true;
                                while (!pendingText.isEmpty()) sendNow(pendingText.removeFirst());
                            }
                            listener.state(captureAudio ? "listening" : "text",
                                    captureAudio ? "我在听，你直接说就好。" : "可以直接打字和我聊。");
                            // Fresh voice sessions (except doubao) start with a short greeting.
                            if (captureAudio && !resume && !provider.equals("doubao"))
                                sendText("只说一句简短问候，不重复介绍能力。不要提及本条指令。");
                        }
                        // A transcript and a full assistantMessage replace the buffer, while
                        // textDelta appends to it. For example, deltas "Hel" then "lo" deliver
                        // "Hel" and then "Hello".
                        case "transcript" -> { reply.setLength(0); reply.append(event.optString("text")); listener.reply(reply.toString()); }
                        case "textDelta" -> { reply.append(event.optString("text")); listener.reply(reply.toString()); }
                        case "assistantMessage" -> { reply.setLength(0); reply.append(event.optString("text")); listener.reply(reply.toString()); }
                        case "turnComplete" -> { reply.setLength(0); listener.state(captureAudio ? "listening" : "text",
                                captureAudio ? (muted ? "麦克风已静音。" : "我在听，你直接说就好。") : "可以继续聊。"); }
                        case "interrupted" -> { clearPlayback(); reply.setLength(0); listener.state("listening", "我在听，你继续说。"); }
                        case "taskUpdated" -> listener.taskUpdated();
                        case "recipeMedia", "imageLoading", "image", "imageControl", "imageError" -> listener.image(event);
                        case "notice" -> listener.state(captureAudio ? "listening" : "text", event.optString("message"));
                        // The server decides whether a close is worth retrying; without the
                        // retryable flag the session fails with the server's message or a default
                        // one.
                        case "closed" -> { if (event.optBoolean("retryable", false)) retry("正在恢复交流…"); else fail(event.optString("message", "连接已结束，请重试。")); }
                    }
                } catch (Exception e) { fail("语音设备或连接暂时不可用，可以改用文字交流。"); }
            }
            public void onMessage(WebSocket ws, ByteString bytes) {
                if (!captureAudio || !running.get()) return;
                // offer never blocks the socket thread; a full queue is treated as a slow link and
                // restarts the session.
                if (!playback.offer(bytes.toByteArray())) retry("网络较慢，正在重连…");
            }
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                // Only 401 and 403 are treated as fatal. Every other failure, including one with
                // no HTTP response, is retried.
                if (response != null && (response.code() == 401 || response.code() == 403))
                    fail("登录已过期，请重新登录。");
                else retry("网络中断，正在重连…");
            }
            // stop clears running before it closes the socket, so a close that this object started
            // does not trigger a retry.
            public void onClosed(WebSocket ws, int code, String reason) { if (running.get()) retry("正在恢复交流…"); }
        });
    }

    /**
     * Returns false once stopped or when five texts are already waiting. Queued texts report true
     * even though they have not been sent yet.
     */
    synchronized boolean sendText(String text) {
        if (!running.get()) return false;
        if (!ready) {
            if (pendingText.size() >= 5) return false;
            pendingText.addLast(text);
            return true;
        }
        return sendNow(text);
    }

    /**
     * An ack is dropped silently unless the session is ready and the key is non-blank.
     */
    void imageAck(String ackKey, boolean success) {
        try {
            if (running.get() && ready && socket != null && !ackKey.isBlank())
                socket.send(new JSONObject().put("type", "imageAck").put("ackKey", ackKey).put("success", success).toString());
        } catch (JSONException ignored) {}
    }

    /**
     * Clearing the reply and any queued audio makes a new user message cut off whatever the
     * assistant was still saying.
     */
    private boolean sendNow(String text) {
        try {
            reply.setLength(0);
            if (captureAudio) clearPlayback();
            return socket != null && socket.send(new JSONObject()
                    .put("type", "text").put("text", text).toString());
        } catch (JSONException e) { return false; }
    }

    /**
     * Runs on the socket thread when "ready" arrives. It saves the current audio mode and speaker
     * state so stop can restore them, and its exceptions propagate to the event handler, which
     * fails the session.
     */
    private synchronized void startAudio(int inputRate, int outputRate) {
        if (!running.get() || microphone != null) return;
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
            throw new IllegalStateException("Permission missing");
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        previousMode = manager.getMode();
        previousSpeaker = manager.isSpeakerphoneOn();
        // Losing focus, whether permanently or transiently, ends the whole session instead of
        // pausing it; the callback runs on the main looper.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(change -> {
                    if (change == AudioManager.AUDIOFOCUS_LOSS
                            || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                        fail("音频被其他应用占用，麦克风已关闭。点击可恢复交流。");
                }, main).build();
        if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            throw new IllegalStateException("Audio focus unavailable");
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // A wired, Bluetooth SCO or USB headset is taken as soon as it is found. The built-in
        // speaker is only remembered as a fallback that a later headset still overrides. If
        // neither is present, the device is left unchanged.
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo selected = null;
            for (AudioDeviceInfo d : manager.getAvailableCommunicationDevices()) {
                if (d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || d.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) { selected = d; break; }
                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) selected = d;
            }
            if (selected != null) manager.setCommunicationDevice(selected);
        } else manager.setSpeakerphoneOn(true);
        int minRecord = AudioRecord.getMinBufferSize(inputRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minRecord <= 0) throw new IllegalStateException("Unsupported input format");
        // inputRate / 5 * 2 bytes of 16-bit mono is 200 ms of audio. For example, at 16000 Hz that
        // gives 6400 bytes, used when it exceeds the platform minimum.
        microphone = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, inputRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minRecord, inputRate / 5 * 2));
        if (microphone.getState() != AudioRecord.STATE_INITIALIZED)
            throw new IllegalStateException("Microphone not initialized");
        // Echo cancellation and noise suppression are attached to the recorder's session when the
        // device offers them; their absence is not an error.
        if (AcousticEchoCanceler.isAvailable()) {
            echo = AcousticEchoCanceler.create(microphone.getAudioSessionId());
            if (echo != null) echo.setEnabled(true);
        }
        if (NoiseSuppressor.isAvailable()) {
            noise = NoiseSuppressor.create(microphone.getAudioSessionId());
            if (noise != null) noise.setEnabled(true);
        }
        // A buffer of outputRate bytes holds half a second of 16-bit mono output, e.g. 24000 bytes
        // at 24000 Hz.
        speaker = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(outputRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(Math.max(AudioTrack.getMinBufferSize(outputRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), outputRate))
                .setTransferMode(AudioTrack.MODE_STREAM).build();
        speaker.play();
        microphone.startRecording();
        // The recorder and player run on their own threads and exit when running turns false or
        // their device field is cleared by stop.
        new Thread(() -> record(inputRate), "AiChef-microphone").start();
        new Thread(this::play, "AiChef-playback").start();
    }

    private void record(int rate) {
        // With 16-bit mono, rate / 10 bytes is 50 ms per frame and rate / 25 is 20 ms. At 16000 Hz
        // these give 1600 and 640 bytes.
        int chunkBytes = "doubao".equals(provider) ? rate / 25 : rate / 10;
        byte[] buffer = new byte[chunkBytes];
        try {
            while (running.get()) {
                // Reads the field into a local each pass because stop may null it from another
                // thread.
                AudioRecord current = microphone;
                if (current == null) return;
                int read = current.read(buffer, 0, buffer.length);
                // A negative count is an AudioRecord error code, which ends the session.
                if (read < 0) { fail("麦克风暂时不可用，可以改用文字交流。"); return; }
                // Frames are read but discarded while muted or not ready. More than 256 KiB
                // waiting in OkHttp's send queue, or a refused send, is treated as a stalled link
                // and restarts the session.
                if (read > 0 && !muted && ready
                        && (socket.queueSize() > 262_144L
                        || !socket.send(ByteString.of(buffer, 0, read)))) {
                    retry("网络较慢，正在重连…");
                    return;
                }
            }
        } catch (Exception ignored) {
            if (running.get()) fail("收音中断，可以重新连接或使用文字。");
        } finally { Arrays.fill(buffer, (byte) 0); }
    }

    private void play() {
        try {
            while (running.get()) {
                // The 250 ms poll timeout lets the loop notice stop even when no audio arrives.
                byte[] chunk = playback.poll(250, TimeUnit.MILLISECONDS);
                if (chunk == null) continue;
                try {
                    AudioTrack current = speaker;
                    if (current != null) current.write(chunk, 0, chunk.length);
                }
                finally { Arrays.fill(chunk, (byte) 0); }
            }
        } catch (Exception ignored) { if (running.get()) fail("扬声器暂时不可用，可以改用文字交流。"); }
    }

    /**
     * Muting always gates the local recorder; only the doubao provider is also told over the
     * socket.
     */
    void mute(boolean value) {
        muted = value;
        if ("doubao".equals(provider) && ready && socket != null) try {
            socket.send(new JSONObject().put("type", "mute").put("muted", value).toString());
        } catch (JSONException ignored) {}
        listener.state(value ? "muted" : "listening", value ? "麦克风已静音，点击麦克风可继续。" : "我在听，你直接说就好。");
    }

    /**
     * Pause then flush discards audio already handed to the track; playback restarts only while
     * the session is still running.
     */
    private synchronized void clearPlayback() {
        byte[] drained;
        while ((drained = playback.poll()) != null) Arrays.fill(drained, (byte) 0);
        if (speaker != null) {
            speaker.pause();
            speaker.flush();
            if (running.get()) speaker.play();
        }
    }

    /**
     * stop runs before the listener is told, so by the time the callback arrives the socket and
     * audio are already released.
     */
    private void retry(String message) {
        if (!running.get()) return;
        stop();
        listener.state("retryable", message);
    }

    private void fail(String message) {
        if (!running.get()) return;
        stop();
        listener.state("error", message);
    }

    /**
     * compareAndSet makes teardown run once even when several threads fail at the same moment. The
     * audio fields are cleared under the same lock that startAudio and sendText hold, and the
     * original audio mode and speaker route are restored last.
     */
    void stop() {
        if (!running.compareAndSet(true, false)) return;
        main.removeCallbacks(timeout);
        main.removeCallbacks(heartbeat);
        ready = false;
        if (socket != null) socket.close(1000, "Session ended");
        synchronized (this) {
            pendingText.clear();
            if (microphone != null) {
                try { microphone.stop(); } catch (Exception ignored) {}
                microphone.release(); microphone = null;
            }
            if (speaker != null) {
                try { speaker.stop(); } catch (Exception ignored) {}
                speaker.release(); speaker = null;
            }
            clearPlayback();
        }
        if (echo != null) echo.release();
        if (noise != null) noise.release();
        if (manager != null) {
            if (Build.VERSION.SDK_INT >= 31) manager.clearCommunicationDevice();
            else manager.setSpeakerphoneOn(previousSpeaker);
            if (focus != null) manager.abandonAudioFocusRequest(focus);
            manager.setMode(previousMode);
        }
        // Shutting down the dispatcher's executor makes this client unusable for further
        // connections.
        client.connectionPool().evictAll(); client.dispatcher().executorService().shutdown();
    }
}
