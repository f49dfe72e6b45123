/*
 * Drives ListenService under Robolectric against a fake microphone from Sound and checks what it
 * leaves in the shared store: a finished session after speech then silence, a closed session when
 * the service stops mid-speech, the Vad's scores, and how store.recover treats cut and empty
 * recordings. Audio is 16 kHz mono 16-bit, so one millisecond is 16 samples or 32 bytes, and a WAV
 * file adds a 44-byte header.
 */
package cn.calnovex.dialogue;

import static org.junit.Assert.*;


import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ListenTest extends AppCase {

    /**
     * Returns the first stored session with the given status, or null so that Sound.await keeps
     * polling.
     */
    private JSONObject only(String status) {
        for (JSONObject session : store.all()) if (session.optString("status").equals(status)) return session;
        return null;
    }

    @Test public void speechThenSilenceLeavesOneReadyConversation() throws Exception {
        short[] speech = Sound.speech("cmn", "今天我们一起去公园散步吧，天气很好，孩子们也想出去玩。");
        Sound.hear(speech, false);
        ServiceController<ListenService> service = Robolectric.buildService(ListenService.class).create();
        assertTrue(ListenService.running);
        JSONObject session = Sound.await(() -> only("ready"));
        service.destroy();
        assertFalse(ListenService.running);
        assertEquals(1, store.all().size());
        long duration = session.getLong("duration");
        // The clip's length in ms is speech.length / 16; the duration must exceed 2 s and may run
        // at most 300 ms past the clip.
        assertTrue(duration + " ms", duration > 2000 && duration <= speech.length / 16 + 300);
        float[] pcm = VoiceAudio.read(store.audio(session.getString("id")), 0, duration);
        assertEquals(duration * 16, pcm.length, 16);
    }

    @Test public void stoppingMidSpeechClosesTheConversation() throws Exception {
        Sound.hear(Sound.speech("cmn", "我们继续说话，一直说下去，不要停。"), true);
        ServiceController<ListenService> service = Robolectric.buildService(ListenService.class).create();
        // 64,000 bytes is about two seconds of audio, so the service is destroyed while it is
        // still recording the looped speech.
        String id = Sound.await(() -> { JSONObject s = only("recording"); return s != null && store.audio(s.getString("id")).length() > 64_000 ? s.getString("id") : null; });
        service.destroy();
        JSONObject session = store.read(id);
        assertEquals("ready", session.getString("status"));
        assertTrue(session.getLong("duration") >= 1000);
        // 32 bytes per ms plus the 44-byte header, e.g. 2000 ms gives 64,044 bytes.
        assertEquals(session.getLong("duration") * 32 + 44, store.audio(id).length());
    }

    @Test public void vadTellsSpeechFromSilence() throws Exception {
        short[] speech = Sound.speech("cmn", "你好，我们来说说今天的事情。");
        try (Vad vad = new Vad(app)) {
            float loudest = 0;
            // 512-sample frames, 32 ms each; a trailing partial frame is skipped.
            for (int i = 0; i + 512 <= speech.length; i += 512) loudest = Math.max(loudest, vad.accept(Arrays.copyOfRange(speech, i, i + 512)));
            assertTrue(loudest > 0.8f);
        }
        // A fresh Vad, so state left by the speech frames cannot lift the silence scores.
        try (Vad vad = new Vad(app)) {
            float loudest = 0;
            for (int i = 0; i < 100; i++) loudest = Math.max(loudest, vad.accept(new short[512]));
            assertTrue(loudest < 0.2f);
        }
    }

    @Test public void recoverRepairsInterruptedRecordings() throws Exception {
        String cut = store.create().getString("id"), empty = store.create().getString("id");
        try (RandomAccessFile file = new RandomAccessFile(store.audio(cut), "rw")) {
            // Header plus 64,000 bytes is 2000 ms of samples; the extra odd byte is a half sample
            // that the repair must drop.
            file.write(new byte[44 + 32_000 * 2 + 1]);
        }
        // While running is set, recover leaves the session as an active recording.
        ListenService.running = true;
        store.recover();
        assertEquals("recording", store.read(cut).getString("status"));
        ListenService.running = false;
        store.recover();
        JSONObject repaired = store.read(cut);
        assertEquals("ready", repaired.getString("status"));
        assertEquals(2000, repaired.getLong("duration"));
        assertEquals(32_000, VoiceAudio.read(store.audio(cut), 0, 2000).length);
        // The session that got no audio is removed rather than repaired.
        assertNull(store.read(empty));
    }
}
