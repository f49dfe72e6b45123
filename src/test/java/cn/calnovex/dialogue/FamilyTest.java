/*
 * Robolectric tests of family voice profiles built from synthetic speech written with WavFile into
 * stored conversations that have transcribed segments. Enrollment is started through FamilyVoices
 * and its reply is awaited while the main looper is idled, so the posted callback can run. The
 * tests check three things. Saving a voice names the matching speaker in other conversations but
 * leaves manually named and rejected speakers alone, and rename and delete carry through.
 * Enrollment refuses too little clean speech, a duplicate name and an eleventh profile. A failed
 * scan's message stays shown until a later scan succeeds.
 */
package cn.calnovex.dialogue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FamilyTest extends AppCase {
    /**
     * Four sentences of everyday speech, picked by index in each turn.
     */
    private static final String[] SAID = {"今天我们一起去公园散步吧，天气很好。", "孩子们也想出去玩，我们下午出发。", "晚上回家以后一起做饭，好不好呀。", "明天早上要早点起床去上学。"};
    /**
     * Static, so synthesized speech for the same voice and sentence is made once and reused across
     * tests.
     */
    private static final Map<String, short[]> spoken = new HashMap<>();

    private static short[] say(String voice, int sentence) throws Exception {
        if (!spoken.containsKey(voice + sentence)) spoken.put(voice + sentence, Sound.speech(voice, SAID[sentence]));
        return spoken.get(voice + sentence);
    }

    /** A transcribed conversation: each turn "label voice sentence", a second of silence after each. */
    private String conversation(String... turns) throws Exception {
        String id = store.create().getString("id");
        JSONArray segments = new JSONArray();
        try (WavFile wav = new WavFile(store.audio(id))) {
            for (String turn : turns) {
                // A turn reads "label voice sentence": "2 cmn+f3 1" is speaker 2 saying sentence 1
                // in voice cmn+f3.
                String[] part = turn.split(" ");
                short[] pcm = say(part[1], Integer.parseInt(part[2]));
                // Segment bounds come from the file length before and after the speech, in
                // milliseconds.
                long start = wav.durationMs();
                wav.write(pcm, pcm.length);
                segments.put(new JSONObject().put("start", start).put("end", wav.durationMs()).put("speaker", part[0]).put("text", "话"));
                // 16000 zero samples add the second of silence after each turn.
                wav.write(new short[16000], 16000);
            }
        }
        // Marked done with segments, the same state as a conversation the server has transcribed.
        store.merge(id, new JSONObject().put("status", "done").put("segments", segments));
        return id;
    }

    private String enroll(String id, String label, String name) throws Exception {
        String[] reply = {null};
        FamilyVoices.enroll(app, id, label, name, "", message -> reply[0] = message);
        // Each poll idles the main looper, so the callback posted there can store its message; the
        // wait ends once a message is present.
        return Sound.await(() -> { shadowOf(Looper.getMainLooper()).idle(); return reply[0]; });
    }

    private JSONObject names(String id) { return store.read(id).optJSONObject("speakers"); }

    @Test public void savedVoiceNamesOtherConversationsAndFollowsRenameAndDelete() throws Exception {
        // Speaker 1 says three sentences in voice cmn, enough clean speech to enroll. The other
        // two conversations have cmn as speaker 2.
        String first = conversation("1 cmn 0", "2 cmn+f3 0", "1 cmn 1", "2 cmn+f3 1", "1 cmn 2");
        String other = conversation("1 cmn+f3 3", "2 cmn 3");
        String kept = conversation("1 cmn+f3 3", "2 cmn 3");
        FamilyVoices.manualName(store, kept, "1", "奶奶");
        // In kept, speaker 1 gets a manual name and speaker 2's match is rejected, so the scan
        // must change neither.
        FamilyVoices.reject(store, kept, "2");
        assertEquals("声音档案已保存，开始匹配其他对话", enroll(first, "1", "妈妈"));
        String profile = FamilyVoices.profiles(app).getJSONObject(0).getString("id");
        assertEquals(profile, store.read(first).getJSONObject("speakerProfiles").getString("1"));
        // Waits until the scan has fingerprinted both other conversations before checking names.
        JSONObject matched = Sound.await(() -> store.read(other).has("voiceFingerprint") && store.read(kept).has("voiceFingerprint") ? store.read(other) : null);
        assertEquals("{\"2\":\"妈妈\"}", matched.getJSONObject("speakers").toString());
        // The autoSpeakers flag marks the name as set by matching rather than typed.
        assertTrue(matched.getJSONObject("autoSpeakers").getBoolean("2"));
        assertEquals("{\"1\":\"奶奶\"}", names(kept).toString());
        assertEquals("妈妈", names(first).getString("1"));

        // Renaming the profile changes the name in every conversation linked to it.
        FamilyVoices.rename(app, profile, "外婆");
        assertEquals("外婆", names(first).getString("1"));
        assertEquals("外婆", names(other).getString("2"));
        FamilyVoices.delete(app, profile);
        assertEquals(0, FamilyVoices.profiles(app).length());
        // Deleting the profile keeps the names already given but freezes them and drops the link
        // to the profile.
        assertEquals("外婆", names(other).getString("2"));
        assertTrue(store.read(other).getJSONObject("voiceFrozen").getBoolean("2"));
        assertFalse(store.read(other).getJSONObject("speakerProfiles").has("2"));
    }

    @Test public void enrolmentRefusesTooLittleSpeechDuplicatesAndAnEleventhProfile() throws Exception {
        // Speaker 2 says only one sentence, too little speech for a profile, while speaker 1 says
        // three.
        String id = conversation("1 cmn 0", "2 cmn+f3 3", "1 cmn 1", "1 cmn 2");
        assertEquals("需要至少 6 秒清晰独说片段（每句至少约 2 秒），请换一段录音", enroll(id, "2", "爸爸"));
        JSONArray profiles = new JSONArray();
        for (int i = 0; i < 10; i++) profiles.put(new JSONObject().put("id", "p" + i).put("name", "家人" + i));
        Store.prefs(app).edit().putString("familyVoices", profiles.toString()).commit();
        // "家人3" already exists, so the duplicate-name refusal comes before the limit check.
        assertEquals("已有同名家人，请选择更新该档案", enroll(id, "1", "家人3"));
        assertEquals("最多保存 10 位家人的声音", enroll(id, "1", "妈妈"));
        // After the refusals, speaker 1 is still unnamed.
        assertFalse(store.read(id).getJSONObject("speakers").has("1"));
    }

    @Test public void aFailedScanStaysShownUntilARetryCompletes() throws Exception {
        String id = store.create().getString("id");
        try (WavFile wav = new WavFile(store.audio(id))) { wav.write(new short[16000], 16000); }
        // One second of silence with a single 900 ms segment and one saved profile to match
        // against.
        store.merge(id, new JSONObject().put("status", "done").put("segments", new JSONArray().put(new JSONObject().put("start", 0).put("end", 900).put("speaker", "1"))));
        Store.prefs(app).edit().putString("familyVoices", "[{\"id\":\"p\",\"name\":\"妈妈\"}]").commit();
        // A directory placed at the model file's path makes the scan end with the retry message.
        File model = new File(app.getNoBackupFilesDir(), SpeakerModel.VERSION + ".onnx");
        assertTrue(model.mkdirs());
        FamilyVoices.queueScan(app);
        Sound.await(() -> FamilyVoices.state.equals("声音匹配暂未完成，可在家庭成员中重试") ? true : null);
        // Once the directory is removed, the retry completes and the message clears.
        model.delete();
        FamilyVoices.queueScan(app);
        Sound.await(() -> store.read(id).has("voiceFingerprint") && FamilyVoices.state.isEmpty() ? true : null);
    }
}
