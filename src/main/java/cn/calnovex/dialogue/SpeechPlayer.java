/*
 * Reads text aloud in pieces with the platform text-to-speech engine and reports changes and
 * errors through Listener. play cleans the text and creates the engine on first use, keeping the
 * text in pending until initialization finishes on the main looper. begin then splits it into
 * chunks and speaks them one at a time, with each finished utterance moving index forward. Each
 * utterance id is built from generation and index, and pause, resume and stop bump generation so
 * callbacks from flushed utterances are ignored. Audio focus is taken before speaking and given up
 * on pause and stop, and losing it pauses reading.
 */
package cn.calnovex.dialogue;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class SpeechPlayer {
    interface Listener { void changed(); void error(String message); }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Context context;
    private final AudioManager audio;
    private final Listener listener;
    private TextToSpeech engine;
    private AudioFocusRequest focus;
    /**
     * Pieces produced by ReadingText.chunks with a limit of 240; index points at the one being
     * spoken.
     */
    private List<String> chunks = new ArrayList<>();
    /**
     * Cleaned text waiting for the engine; non-empty means reading was asked for but has not
     * started.
     */
    private String pending = "";
    private int index, generation;
    private boolean initializing, ready, closed, active, paused;

    SpeechPlayer(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean active() { return active; }
    boolean paused() { return paused; }
    /**
     * The position is capped at the chunk count, so with 3 chunks it shows 1 / 3 through 3 / 3.
     */
    String status() {
        if (initializing && !pending.isEmpty()) return "正在准备中文朗读…";
        return (paused ? "朗读已暂停" : "正在朗读") + " · "
                + Math.min(index + 1, chunks.size()) + " / " + chunks.size();
    }

    void play(String text) {
        // Stopping first cancels any current reading and bumps generation before the new text is
        // stored.
        stop();
        pending = ReadingText.plain(text);
        if (pending.isEmpty()) { listener.error("没有可朗读的内容"); return; }
        active = true;
        if (ready) { begin(); return; }
        if (!initializing) {
            initializing = true;
            // The init callback may come on another thread, so it is posted to the main looper;
            // another play during initialization only replaces pending.
            engine = new TextToSpeech(context, status -> ui.post(() -> initialized(status)));
        }
        listener.changed();
    }

    private void initialized(int status) {
        initializing = false;
        if (closed) return;
        if (status != TextToSpeech.SUCCESS) {
            fail("手机尚未提供语音朗读引擎，请在系统设置中配置文字转语音");
            return;
        }
        try {
            Voice best = null;
            Set<Voice> voices = engine.getVoices();
            if (voices != null) for (Voice voice : voices) {
                if (voice.isNetworkConnectionRequired()) continue;
                if (!voice.getLocale().getLanguage().equals("zh")) continue;
                if (voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
                // Takes the first offline, installed Chinese voice, and moves to any simplified
                // Chinese voice it meets after that.
                if (best == null || voice.getLocale().equals(Locale.SIMPLIFIED_CHINESE)) best = voice;
            }
            if (best == null || engine.setVoice(best) == TextToSpeech.ERROR) {
                fail("缺少离线中文语音，请在手机的“文字转语音”设置中下载中文语音包后重试");
                return;
            }
            engine.setSpeechRate(.95f);
            engine.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) {
                    ui.post(() -> {
                        // Ignores completions from chunks flushed by pause or stop, whose ids
                        // carry an older generation; finishing the last chunk stops and gives up
                        // focus.
                        if (!active || paused || !id.equals(token())) return;
                        index++;
                        if (index >= chunks.size()) stop(); else speak();
                    });
                }
                @Override public void onError(String id) {
                    ui.post(() -> {
                        if (active && id.equals(token()))
                            fail("朗读失败，请检查手机中文语音包");
                    });
                }
            });
            ready = true;
            // Starts only if the request from play is still live, since a stop during
            // initialization clears pending.
            if (active && !pending.isEmpty()) begin();
        } catch (Exception error) {
            fail("手机语音引擎不可用，请检查系统的文字转语音设置");
        }
    }

    private String token() { return generation + ":" + index; }

    private void begin() {
        chunks = ReadingText.chunks(pending, 240);
        pending = "";
        index = 0;
        paused = false;
        // When focus is refused, requestFocus has already stopped and reported the error.
        if (requestFocus()) speak();
    }

    private boolean requestFocus() {
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(change -> {
                    // Focus-loss codes are negative, so any loss, short or lasting, pauses; it is
                    // posted because this callback need not run on the main thread.
                    if (change < 0) ui.post(this::pause);
                }).build();
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            fail("暂时无法取得音频播放权限，请结束其他播放后重试");
            return false;
        }
        return true;
    }

    private void speak() {
        if (!active || paused || index >= chunks.size()) return;
        listener.changed();
        // QUEUE_FLUSH drops anything still queued, so the engine holds at most the current chunk.
        if (engine.speak(chunks.get(index), TextToSpeech.QUEUE_FLUSH, null, token())
                == TextToSpeech.ERROR) fail("朗读失败，请检查中文语音包");
    }

    void pause() {
        // Does nothing while the engine is still being prepared, since no chunk is playing yet.
        if (!active || !ready || !pending.isEmpty()) return;
        // The interrupted chunk's callbacks become stale; resume later speaks the same chunk again
        // from its start.
        generation++;
        paused = true;
        engine.stop();
        releaseFocus();
        listener.changed();
    }

    void resume() {
        if (!active || !paused) return;
        generation++;
        paused = false;
        if (requestFocus()) speak();
    }

    void stop() {
        generation++;
        active = false;
        paused = false;
        pending = "";
        // The engine is still null if play has never been called.
        if (engine != null) engine.stop();
        releaseFocus();
        listener.changed();
    }

    private void releaseFocus() {
        if (focus != null) {
            audio.abandonAudioFocusRequest(focus);
            focus = null;
        }
    }

    private void fail(String message) {
        stop();
        // An engine that never became ready is shut down and dropped, so the next play creates a
        // new one; a ready engine is kept for reuse.
        if (!ready && engine != null) {
            engine.shutdown();
            engine = null;
        }
        listener.error(message);
    }

    void close() {
        stop();
        // Once closed is set, an initialization callback still on its way returns without touching
        // the engine.
        closed = true;
        if (engine != null) engine.shutdown();
    }
}
