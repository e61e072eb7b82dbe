package cn.com.sollanix.tianjuan.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class VoiceMessageRecorder {
    static final int PERMISSION = 43;
    private static final int BYTES_PER_SECOND = 32_000;
    private static final int MAX_BYTES = 60 * BYTES_PER_SECOND;
    private static final Executor AUDIO = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Session current;

    VoiceMessageRecorder(Activity activity, Listener listener) { this.activity = activity; this.listener = listener; }
    boolean active() { return current != null; }

    @SuppressLint("MissingPermission")
    void start(String id) {
        if (active()) return;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            listener.event("record.end", id, ""); activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION); return;
        }
        Session session = current = new Session(id);
        AUDIO.execute(() -> capture(session));
    }
    private void event(Session session, String type, String text, boolean terminal) {
        main.post(() -> { if (current != session) return; if (terminal) current = null; listener.event(type, session.id, text); });
    }
    @SuppressLint("MissingPermission")
    private void capture(Session session) {
        if (session.cancelled) return;
        AudioManager manager = activity.getSystemService(AudioManager.class);
        AudioFocusRequest focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener(change -> { if (change < 0 && current == session) cancel("录音已中断，请重新录制。"); }, main).build();
        AudioRecord recorder = null; ByteArrayOutputStream output = new ByteArrayOutputStream(BYTES_PER_SECOND);
        boolean focused = false; String error = "";
        try {
            if (session.releasedAt == 0 && !session.cancelled) {
                focused = manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                if (!focused) throw new IllegalStateException();
                int min = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (min <= 0) throw new IllegalStateException();
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) throw new SecurityException();
                recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096));
                if (!session.cancelled && session.releasedAt == 0) {
                    recorder.startRecording();
                    if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException();
                    long started = SystemClock.elapsedRealtime(); event(session, "record.started", "", false); byte[] buffer = new byte[2048];
                    while (!session.cancelled && session.releasedAt == 0 && output.size() < MAX_BYTES) {
                        int read = recorder.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - output.size())); if (read <= 0) throw new IllegalStateException();
                        // Once released, keep only the audio captured up to the release time.
                        if (session.releasedAt != 0) read = (int) Math.min(read, Math.max(0, (session.releasedAt - started) * BYTES_PER_SECOND / 1000 - output.size()));
                        int before = output.size() / BYTES_PER_SECOND; output.write(buffer, 0, read);
                        int after = output.size() / BYTES_PER_SECOND; if (after != before) event(session, "record.progress", Integer.toString(after), false);
                    }
                }
            }
        } catch (RuntimeException ignored) { error = "无法完成录音，请检查麦克风权限后重试。"; }
        finally {
            if (recorder != null) { try { if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) recorder.stop(); } catch (RuntimeException ignored) {} recorder.release(); }
            if (focused) manager.abandonAudioFocusRequest(focus);
        }
        if (session.cancelled) return;
        if (error.isEmpty() && output.size() < BYTES_PER_SECOND) error = "说话时间太短，请至少录制 1 秒。";
        if (!error.isEmpty()) event(session, "record.end", error, true);
        else event(session, "record.ready", Base64.encodeToString(wav(output.toByteArray()), Base64.NO_WRAP), true);
    }
    void finish(String id) { if (current != null && current.id.equals(id) && current.releasedAt == 0) current.releasedAt = SystemClock.elapsedRealtime(); }
    void cancel(String id, String reason) { if (current != null && current.id.equals(id)) cancel(reason); }
    void cancel(String reason) {
        Session session = current; if (session == null) return; session.cancelled = true; current = null; listener.event("record.end", session.id, reason);
    }
    // Wraps 16 kHz mono 16-bit PCM in a 44-byte WAV header.
    static byte[] wav(byte[] pcm) {
        ByteBuffer buffer = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{'R','I','F','F'}).putInt(36 + pcm.length).put(new byte[]{'W','A','V','E','f','m','t',' '}).putInt(16).putShort((short)1).putShort((short)1).putInt(16_000).putInt(BYTES_PER_SECOND).putShort((short)2).putShort((short)16).put(new byte[]{'d','a','t','a'}).putInt(pcm.length).put(pcm); return buffer.array();
    }
    private static final class Session { final String id; volatile boolean cancelled; volatile long releasedAt; Session(String id) { this.id = id; } }
    interface Listener { void event(String type, String id, String detail); }
}
