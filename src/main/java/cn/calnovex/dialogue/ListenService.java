/*
 * Runs a foreground microphone service whose worker thread reads 16 kHz mono PCM in 512-sample
 * frames. Each frame's voice verdict from Vad goes through SegmentGate. On START it creates a
 * conversation in Store, opens a WavFile and writes up to eight frames buffered before speech. On
 * END or LIMIT, finish closes the file, records the duration and status "ready", and schedules
 * SyncJob. onDestroy sets the stopping flag that ends the read loop, and any conversation still
 * open is then finished untrimmed. The static running flag lets the activity show whether
 * listening is on.
 */
package cn.calnovex.dialogue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayDeque;

import org.json.JSONObject;

/**
 * Foreground service that listens on the microphone. Speech opens a conversation, long silence
 * or the length cap closes it as "ready" and hands it to SyncJob.
 */
public final class ListenService extends Service {
    /**
     * Set true in onCreate and false only after the worker has been joined. MainActivity reads it
     * for its status line and its start/stop button.
     */
    public static volatile boolean running;
    /**
     * A 512-sample frame at 16000 Hz lasts 32 ms. Silence closes a conversation after 30 s, and
     * any conversation is capped at 3600 s.
     */
    private static final int SILENCE_SECONDS = 30, MAX_SECONDS = 60 * 60, FRAME = 512;
    /**
     * Written on the main thread in onDestroy and read by the worker thread, so it is volatile.
     */
    private volatile boolean stopping;
    private Thread thread;
    private String id;
    /**
     * Used only by the worker thread. Null means no conversation is open, and id then belongs to
     * the last conversation opened.
     */
    private WavFile wav;

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("listen", "聆听", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "listen").setContentTitle("正在聆听")
            .setContentText("有人说话时自动记录对话").setSmallIcon(android.R.drawable.ic_btn_speak_now).setOngoing(true).build();
        // On API 29 and later, the microphone foreground-service type must be declared for
        // recording to go on in the background.
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else startForeground(1, notification);
        // The thread starts in onCreate, not onStartCommand, so repeated start requests never add
        // a second listener.
        thread = new Thread(this::listen, "calnovex-listen");
        thread.start();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_NOT_STICKY; }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        stopping = true;
        // Waits up to 5 s for the worker to notice the flag and close any open recording before
        // the service is torn down.
        try { thread.join(5000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        running = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private void listen() {
        AudioRecord record = null;
        try (Vad vad = new Vad(this)) {
            // The buffer holds at least 16 frames (8192 samples, about 0.5 s), or more if the
            // device's minimum is larger.
            int size = Math.max(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 16);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            record.startRecording();
            SegmentGate gate = new SegmentGate(SILENCE_SECONDS, MAX_SECONDS);
            // The last frames before a conversation opens: the voiced ones that open the gate.
            ArrayDeque<short[]> recent = new ArrayDeque<>();
            long checkpoint = 0;
            while (!stopping) {
                // A fresh array is needed for every frame because recent keeps references to
                // earlier frames; a reused array would overwrite them.
                short[] frame = new short[FRAME];
                int count = 0;
                // read can return fewer samples than asked, so the loop keeps filling the frame
                // until it is full or stopping is set.
                while (count < FRAME && !stopping) {
                    int read = record.read(frame, count, FRAME - count);
                    if (read < 0) throw new IOException("麦克风读取失败");
                    count += read;
                }
                // Only a stop leaves the frame short, and that partial frame is dropped.
                if (count < FRAME) break;
                SegmentGate.Event event = gate.accept(vad.accept(frame), FRAME);
                // The frame is buffered before the event is handled, so on START the frame that
                // opened the gate is among those written into the new file.
                if (wav == null) {
                    recent.addLast(frame);
                    // Eight frames keep about 256 ms of audio before speech opens the gate.
                    if (recent.size() > 8) recent.removeFirst();
                } else wav.write(frame, FRAME);
                if (event == SegmentGate.Event.START) {
                    id = Store.get(this).create().optString("id");
                    wav = new WavFile(Store.get(this).audio(id));
                    for (short[] voiced : recent) wav.write(voiced, FRAME);
                    recent.clear();
                    // Restarts the checkpoint count at the start of the new file.
                    checkpoint = 0;
                } else if (event == SegmentGate.Event.END) finish(SILENCE_SECONDS * 1000L);
                else if (event == SegmentGate.Event.LIMIT) finish(0);
                else if (wav != null && wav.durationMs() - checkpoint >= 5000) { wav.checkpoint(); checkpoint = wav.durationMs(); }
            }
        } catch (Exception error) {
            // Any failure, including a negative read, ends listening here and is only logged.
            Log.e("ListenService", "listening stopped", error);
        } finally {
            // stop can throw when recording never started, so it is guarded; release still runs.
            if (record != null) { try { record.stop(); } catch (Exception ignored) { } record.release(); }
            // A conversation open when the loop ends is closed without trimming and still marked
            // ready.
            try { if (wav != null) finish(0); } catch (Exception error) { Log.e("ListenService", "closing failed", error); }
            // When the loop ended without a stop request, for example on a read failure, the
            // service stops itself so the notification does not linger.
            if (!stopping) stopSelf();
        }
    }

    /** Closes the open conversation without its trailing silence and marks it ready. */
    private void finish(long trailingMs) throws IOException {
        // wav is cleared before any step that can throw, so the finally block in listen does not
        // finish the same file a second time.
        WavFile file = wav;
        wav = null;
        // END comes after 30 s of silence, so those 30 s are cut. A 95 s file keeps 65 s, and
        // LIMIT passes 0 to keep everything.
        if (trailingMs > 0) file.trimToMs(file.durationMs() - trailingMs);
        long duration = file.durationMs();
        file.close();
        JSONObject updates = new JSONObject();
        Store.put(updates, "duration", duration);
        Store.put(updates, "status", "ready");
        Store.get(this).merge(id, updates);
        SyncJob.schedule(this, 0);
    }
}
