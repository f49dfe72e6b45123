/*
 * Keeps family voice profiles as a JSON array in shared preferences, with a revision counter
 * raised by each successful save, and links them to speaker labels in stored conversations.
 * Enrollment and matching run as tasks on one single-thread executor, so model extraction is never
 * concurrent. Enrollment extracts a vector for one label, saves it to a profile, links the label
 * and queues a scan. A scan hashes each conversation's segments together with the profile
 * revision, matches the labels that have no manual name, and writes results back only if nothing
 * changed meanwhile. Profile edits hold the class monitor and conversation edits hold the Store
 * instance, taken in that order when both are needed.
 */
package cn.calnovex.dialogue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Family voice profiles stored on the device and matched on a single background worker. */
public final class FamilyVoices {
    /**
     * Receives a user-facing message; reply delivers it on the main thread.
     */
    public interface Callback { void done(String message); }

    /**
     * Enroll and scan tasks queue here and run one at a time in submission order, with the slow
     * extraction outside any lock.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> new Thread(task, "hhs-family-voices"));
    /**
     * scanQueued marks that a scan task is on the worker; scanAgain records a request for another
     * pass, so requests made during a scan add a pass instead of a parallel task.
     */
    private static final AtomicBoolean scanQueued = new AtomicBoolean(), scanAgain = new AtomicBoolean();
    /**
     * Progress text for the UI, set by the worker and cleared or replaced by an error message when
     * work ends; volatile so other threads see the latest value.
     */
    public static volatile String state = "";

    /**
     * Parses the stored string on each call, so callers get fresh objects they can edit freely
     * until they call save; unparseable data reads as an empty list.
     */
    public static synchronized JSONArray profiles(Context context) {
        try { return new JSONArray(Store.prefs(context).getString("familyVoices", "[]")); }
        catch (JSONException error) { return new JSONArray(); }
    }

    /**
     * Starts at 0 and grows by one per successful save; scan uses it to notice that profiles
     * changed.
     */
    public static long revision(Context context) { return Store.prefs(context).getLong("familyVoicesRevision", 0); }

    /**
     * commit writes synchronously and returns false on failure, which becomes an IOException so
     * callers stop before touching conversations.
     */
    private static synchronized void save(Context context, JSONArray profiles) throws IOException {
        if (!Store.prefs(context).edit().putString("familyVoices", profiles.toString())
                .putLong("familyVoicesRevision", revision(context) + 1).commit())
            throw new IOException("声音档案保存失败");
    }

    /**
     * A main-looper Handler makes callbacks run on the UI thread even when reply is called from
     * the worker.
     */
    private static void reply(Callback callback, String message) { new Handler(Looper.getMainLooper()).post(() -> callback.done(message)); }
    /**
     * Returns the parent's own child when present; otherwise a detached empty object, which is why
     * each edit is followed by Store.put.
     */
    private static JSONObject object(JSONObject parent, String name) {
        JSONObject result = parent.optJSONObject(name); return result == null ? new JSONObject() : result;
    }

    /**
     * Stores the typed name and drops the profile link, automatic flag, score and frozen flag, so
     * scan later sees a name without an auto flag and leaves it alone.
     */
    public static void manualName(Store store, String id, String label, String name) {
        synchronized (store) {
            JSONObject item = store.read(id); if (item == null) return;
            JSONObject speakers = object(item, "speakers"); Store.put(speakers, label, name);
            Store.put(item, "speakers", speakers);
            for (String field : new String[]{"autoSpeakers", "speakerProfiles", "voiceScores", "voiceFrozen"}) {
                JSONObject values = object(item, field); values.remove(label); Store.put(item, field, values);
            }
            // The rejected flag also keeps scan from matching this label if its name is removed
            // later.
            JSONObject rejected = object(item, "voiceRejected"); Store.put(rejected, label, true);
            Store.put(item, "voiceRejected", rejected); Store.invalidateAdvice(item); store.save(item);
        }
    }

    /**
     * Unlike manualName, the name is removed too, leaving the label unassigned; the rejected flag
     * keeps scan from matching it again, so it waits for manual naming.
     */
    public static void reject(Store store, String id, String label) {
        synchronized (store) {
            JSONObject item = store.read(id); if (item == null) return;
            for (String field : new String[]{"speakers", "autoSpeakers", "speakerProfiles", "voiceScores", "voiceFrozen"}) {
                JSONObject values = object(item, field); values.remove(label); Store.put(item, field, values);
            }
            JSONObject rejected = object(item, "voiceRejected"); Store.put(rejected, label, true);
            Store.put(item, "voiceRejected", rejected); Store.invalidateAdvice(item);
            Store.put(item, "voiceStatus", "已取消这位人物的自动匹配，请回听后手动命名");
            store.save(item);
        }
    }

    public static void enroll(Context context, String id, String label, String name, String chosenProfileId, Callback callback) {
        Context app = context.getApplicationContext(); Store store = Store.get(app);
        // This snapshot is compared after extraction to detect edits made while the worker ran.
        JSONObject conversation = store.read(id); if (conversation == null) { reply(callback, "录音不存在"); return; }
        worker.execute(() -> {
            state = "正在本机建立声音档案…";
            try (SpeakerModel model = new SpeakerModel(app)) {
                float[] vector = model.extract(store.audio(id), conversation.optJSONArray("segments"), label, true);
                // Class then store, the same order as scan, rename and delete, so these lock pairs
                // cannot deadlock.
                synchronized (FamilyVoices.class) { synchronized (store) {
                    JSONObject current = store.read(id);
                    // Segments or speakers edited during extraction may mean the sample no longer
                    // belongs to this label, so enrollment aborts.
                    if (current == null || !objectText(current, "segments").equals(objectText(conversation, "segments"))
                            || !objectText(current, "speakers").equals(objectText(conversation, "speakers")))
                        throw new IOException("原文或人物已修改，请重新选择样本");
                    JSONArray profiles = profiles(app); JSONObject target = null;
                    // One pass finds the chosen profile by id and aborts if any other profile
                    // already uses the requested name.
                    for (int i = 0; i < profiles.length(); i++) {
                        JSONObject profile = profiles.optJSONObject(i);
                        if (profile.optString("id").equals(chosenProfileId)) target = profile;
                        else if (profile.optString("name").equals(name)) throw new IOException("已有同名家人，请选择更新该档案");
                    }
                    // An empty id means a new profile; a non-empty id that is absent means the
                    // profile was deleted meanwhile.
                    if (!chosenProfileId.isEmpty() && target == null) throw new IOException("声音档案已删除，请重新选择");
                    if (target == null) {
                        // The limit of 10 applies only to new profiles; updating one replaces its
                        // vector in place.
                        if (profiles.length() >= 10) throw new IOException("最多保存 10 位家人的声音");
                        target = new JSONObject(); Store.put(target, "id", UUID.randomUUID().toString());
                        Store.put(target, "name", name); profiles.put(target);
                    }
                    JSONArray array = new JSONArray(); for (float value : vector) array.put(value);
                    // The model version is stored so scan ignores vectors made by another model
                    // version.
                    Store.put(target, "vector", array); Store.put(target, "model", SpeakerModel.VERSION);
                    // Profiles are saved before the conversation, so a failed save leaves the
                    // conversation untouched; the revision bump changes every fingerprint and
                    // forces a full rescan.
                    Store.put(target, "updated", System.currentTimeMillis()); save(app, profiles);
                    JSONObject speakers = object(current, "speakers"), speakerProfiles = object(current, "speakerProfiles");
                    JSONObject auto = object(current, "autoSpeakers"), rejected = object(current, "voiceRejected");
                    // The label gets the target's stored name, so updating an existing profile
                    // keeps that profile's name rather than the name argument.
                    Store.put(speakers, label, target.optString("name")); Store.put(speakerProfiles, label, target.optString("id"));
                    // With a name, a profile link and no auto flag, scan keeps this label and
                    // counts it against the profile.
                    auto.remove(label); rejected.remove(label); Store.put(current, "speakers", speakers);
                    Store.put(current, "speakerProfiles", speakerProfiles); Store.put(current, "autoSpeakers", auto);
                    Store.put(current, "voiceRejected", rejected);
                    JSONObject frozen = object(current, "voiceFrozen"); frozen.remove(label); Store.put(current, "voiceFrozen", frozen);
                    Store.invalidateAdvice(current); store.save(current);
                }}
                // Reached only when nothing above threw.
                reply(callback, "声音档案已保存，开始匹配其他对话"); queueScan(app);
            } catch (Exception error) { reply(callback, error.getMessage() == null ? "声音档案建立失败" : error.getMessage()); }
              catch (OutOfMemoryError error) { reply(callback, "手机内存不足，请关闭其他应用后重试"); }
              finally { state = ""; }
        });
    }

    /**
     * Duplicate names are checked before any change; an unknown id returns without saving. The new
     * name is then copied to every conversation label linked to the id.
     */
    public static synchronized void rename(Context context, String id, String name) throws IOException {
        JSONArray profiles = profiles(context);
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject item = profiles.optJSONObject(i);
            if (!item.optString("id").equals(id) && item.optString("name").equals(name)) throw new IOException("已有同名家人");
        }
        boolean found = false;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject item = profiles.optJSONObject(i);
            if (item.optString("id").equals(id)) { Store.put(item, "name", name); found = true; }
        }
        if (!found) return; save(context, profiles);
        Store store = Store.get(context);
        synchronized (store) {
            for (JSONObject item : store.all()) {
                JSONObject links = object(item, "speakerProfiles"), names = object(item, "speakers");
                Iterator<String> labels = links.keys(); boolean changed = false;
                while (labels.hasNext()) { String label = labels.next(); if (id.equals(links.optString(label))) { Store.put(names, label, name); changed = true; } }
                // Only conversations with a linked label are saved, and their advice is
                // invalidated.
                if (changed) { Store.put(item, "speakers", names); Store.invalidateAdvice(item); store.save(item); }
            }
        }
    }

    /**
     * The filtered list is saved even when the id is absent, which still raises the revision.
     */
    public static synchronized void delete(Context context, String id) throws IOException {
        JSONArray profiles = profiles(context), kept = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) if (!id.equals(profiles.optJSONObject(i).optString("id"))) kept.put(profiles.optJSONObject(i));
        save(context, kept);
        Store store = Store.get(context);
        synchronized (store) {
            for (JSONObject item : store.all()) {
                JSONObject links = object(item, "speakerProfiles"), frozen = object(item, "voiceFrozen");
                ArrayList<String> labels = new ArrayList<>(); Iterator<String> source = links.keys();
                while (source.hasNext()) { String label = source.next(); if (id.equals(links.optString(label))) labels.add(label); }
                if (labels.isEmpty()) continue;
                // Linked labels lose the link but keep their name and become frozen, so scan
                // treats them as fixed and does not reassign them.
                for (String label : labels) { links.remove(label); Store.put(frozen, label, true); }
                Store.put(item, "speakerProfiles", links); Store.put(item, "voiceFrozen", frozen); store.save(item);
            }
        }
    }

    /**
     * Does nothing without profiles. The flag is set before claiming the queued slot, so a running
     * task picks up the request in its loop. If the request lands after the loop ends but before
     * the slot is freed, the finally block queues another task.
     */
    public static void queueScan(Context context) {
        Context app = context.getApplicationContext(); if (profiles(app).length() == 0) return;
        scanAgain.set(true);
        if (!scanQueued.compareAndSet(false, true)) return;
        worker.execute(() -> {
            // Example: a request during pass 1 sets scanAgain, so getAndSet returns true and pass
            // 2 runs.
            try { while (scanAgain.getAndSet(false)) scan(app); }
            finally { scanQueued.set(false); if (scanAgain.get()) queueScan(app); }
        });
    }

    /**
     * Serialized text is used for change checks and hashing; an absent key gives an empty string.
     */
    private static String objectText(JSONObject parent, String name) {
        Object value = parent.opt(name); return value == null ? "" : value.toString();
    }

    /**
     * Example: the prefix is the model version, then the revision, then the 64-character hex
     * SHA-256 of the segments. Changing the segments, the model or any profile therefore changes
     * the fingerprint and forces a rescan.
     */
    private static String fingerprint(JSONObject conversation, long version) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(objectText(conversation, "segments").getBytes("UTF-8"));
        StringBuilder result = new StringBuilder(SpeakerModel.VERSION + ":" + version + ":");
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    private static float[] vector(JSONObject profile) {
        // Only 192-value vectors are used; any other length returns null and the profile is
        // skipped.
        JSONArray values = profile.optJSONArray("vector"); if (values == null || values.length() != 192) return null;
        float[] vector = new float[192]; for (int i = 0; i < vector.length; i++) vector[i] = (float) values.optDouble(i);
        return SpeakerFeatures.normalized(vector);
    }

    /**
     * Per conversation, labels are matched against the profiles and saved under locks after a
     * conflict check. Any exception ends the whole pass; conversations already saved keep their
     * results.
     */
    private static void scan(Context context) {
        Store store = Store.get(context); long version = revision(context); JSONArray profiles = profiles(context);
        // The model is created only when a conversation needs work and is closed in finally.
        if (profiles.length() == 0) return; SpeakerModel model = null;
        try {
            for (JSONObject conversation : store.all()) {
                String id = conversation.optString("id"), status = conversation.optString("status");
                JSONArray segments = conversation.optJSONArray("segments");
                if (segments == null || segments.length() == 0 || status.equals("recording") || status.equals("demo")
                        || !store.audio(id).isFile()) continue;
                String fingerprint = fingerprint(conversation, version);
                // A matching fingerprint means this conversation was already processed against the
                // current profiles.
                if (fingerprint.equals(conversation.optString("voiceFingerprint"))) continue;
                // These snapshots let the write step detect user edits made during extraction.
                String speakerText = objectText(conversation, "speakers"),
                       linkText = objectText(conversation, "speakerProfiles"),
                       autoText = objectText(conversation, "autoSpeakers");
                state = "正在本机匹配家人声音…";
                if (model == null) model = new SpeakerModel(context);
                JSONObject speakers = object(conversation, "speakers"), links = object(conversation, "speakerProfiles");
                JSONObject auto = object(conversation, "autoSpeakers"), scores = object(conversation, "voiceScores");
                JSONObject rejected = object(conversation, "voiceRejected"), frozen = object(conversation, "voiceFrozen");
                LinkedHashSet<String> labels = new LinkedHashSet<>();
                // LinkedHashSet removes duplicates in first-seen order, and that order decides
                // which labels fall within the limit of ten.
                for (int i = 0; i < segments.length(); i++) labels.add(segments.optJSONObject(i).optString("speaker"));
                // labelsPerProfile counts labels per profile, both kept links and new matches, so
                // a profile claimed manually is not also assigned automatically.
                HashMap<String, Float> similarities = new HashMap<>(); HashMap<String, Integer> labelsPerProfile = new HashMap<>();
                HashMap<String, JSONObject> selected = new HashMap<>();
                int skipped = 0, checked = 0;
                for (String label : labels) {
                    // Manual names and frozen labels are kept; only their links are counted.
                    if (speakers.has(label) && (!auto.optBoolean(label) || frozen.optBoolean(label))) {
                        String linked = links.optString(label); if (!linked.isEmpty()) labelsPerProfile.put(linked, labelsPerProfile.getOrDefault(linked, 0) + 1);
                        continue;
                    }
                    if (rejected.optBoolean(label) || label.equals("unknown")) continue;
                    // Extract at most ten speakers per conversation; the rest stay pending
                    if (checked++ >= 10) break;
                    // An extraction failure skips only this label.
                    float[] vector; try { vector = model.extract(store.audio(id), segments, label, false); }
                    catch (IOException | IllegalArgumentException error) { continue; }
                    ArrayList<JSONObject> candidates = new ArrayList<>(); ArrayList<float[]> vectors = new ArrayList<>();
                    for (int i = 0; i < profiles.length(); i++) {
                        JSONObject profile = profiles.optJSONObject(i);
                        // Only profiles made with the current model version are candidates.
                        if (!SpeakerModel.VERSION.equals(profile.optString("model"))) continue;
                        float[] familiar = vector(profile); if (familiar != null) { candidates.add(profile); vectors.add(familiar); }
                    }
                    int match; try { match = SpeakerFeatures.bestMatch(vector, vectors.toArray(new float[0][])); }
                    catch (IllegalArgumentException error) { continue; }
                    // A negative index means no profile matched.
                    if (match < 0) continue;
                    JSONObject profile = candidates.get(match); selected.put(label, profile); similarities.put(label, SpeakerFeatures.similarity(vector, vectors.get(match)));
                    String linked = profile.optString("id"); labelsPerProfile.put(linked, labelsPerProfile.getOrDefault(linked, 0) + 1);
                }
                int automatic = 0;
                for (String label : labels) {
                    // Each label that is not kept loses its previous automatic result first, so an
                    // old match disappears once it is no longer unique.
                    if (speakers.has(label) && (!auto.optBoolean(label) || frozen.optBoolean(label))) continue;
                    speakers.remove(label); links.remove(label); auto.remove(label); scores.remove(label);
                    JSONObject profile = selected.get(label);
                    // A profile is assigned automatically only when a single speaker in the conversation maps to it
                    if (profile == null || labelsPerProfile.get(profile.optString("id")) != 1) { skipped++; continue; }
                    Store.put(speakers, label, profile.optString("name")); Store.put(links, label, profile.optString("id"));
                    Store.put(auto, label, true); Store.put(scores, label, (double) similarities.get(label)); automatic++;
                }
                synchronized (FamilyVoices.class) { synchronized (store) {
                    // On any difference, including a new profile revision, the write is dropped
                    // without a fingerprint, so a later scan retries this conversation.
                    JSONObject current = store.read(id);
                    if (current == null || revision(context) != version || !objectText(current, "segments").equals(objectText(conversation, "segments"))
                            || !objectText(current, "speakers").equals(speakerText) || !objectText(current, "speakerProfiles").equals(linkText)
                            || !objectText(current, "autoSpeakers").equals(autoText) || !objectText(current, "voiceRejected").equals(objectText(conversation, "voiceRejected"))) continue;
                    Store.put(current, "speakers", speakers); Store.put(current, "speakerProfiles", links);
                    Store.put(current, "autoSpeakers", auto); Store.put(current, "voiceScores", scores);
                    Store.put(current, "voiceFingerprint", fingerprint);
                    // Labels beyond the limit, rejected ones and non-unique matches all count as
                    // pending.
                    Store.put(current, "voiceStatus", "本机自动匹配 " + automatic + " 位，待确认 " + skipped + " 位；自动结果请回听核对");
                    store.save(current);
                }}
            }
            // Cleared only after every conversation has been handled.
            state = "";
        } catch (OutOfMemoryError error) { state = "手机内存不足，声音匹配暂未完成"; }
        catch (Exception error) { state = "声音匹配暂未完成，可在家庭成员中重试"; } finally { if (model != null) try { model.close(); } catch (Exception ignored) { } }
    }
}
