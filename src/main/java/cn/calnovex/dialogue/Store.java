/*
 * Keeps recorded conversation sessions and reviews as JSON text in a SQLite database, one row per
 * id, with the creation time copied into its own column so lists come back newest first. Every
 * database method is synchronized on the one shared instance, so read-modify-write helpers such as
 * update and merge cannot interleave through it. A session starts as "recording" via create and is
 * rewritten whole by save. After an interruption, recover turns it into a ready or error session,
 * or deletes it, depending on its WAV file. Static helpers derive labels, previews, times and a
 * Markdown export from a session object.
 */
package cn.calnovex.dialogue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schema version 2 includes the reviews table, and onUpgrade adds it to databases created at
 * version 1.
 */
public final class Store extends SQLiteOpenHelper {
    private final Context ctx;
    private static Store instance;
    /**
     * Holds the application context rather than the caller's, so the static instance does not keep
     * an activity alive.
     */
    public static synchronized Store get(Context context) {
        if (instance == null) instance = new Store(context.getApplicationContext());
        return instance;
    }
    private Store(Context context) { super(context, "calnovex.db", null, 2); ctx = context; }
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sessions (id TEXT PRIMARY KEY, created INTEGER NOT NULL, data TEXT NOT NULL)");
        createReviews(db);
    }
    /**
     * IF NOT EXISTS lets the same statement run from both onCreate and onUpgrade without failing.
     */
    private void createReviews(SQLiteDatabase db) { db.execSQL("CREATE TABLE IF NOT EXISTS reviews (id TEXT PRIMARY KEY, created INTEGER NOT NULL, data TEXT NOT NULL)"); }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { if (oldVersion < 2) createReviews(db); }

    /**
     * Upsert keyed by id, so saving an existing review replaces its row. A review without
     * "created" is stored with 0 and sorts last in reviews().
     */
    public synchronized void saveReview(JSONObject review) {
        ContentValues values = new ContentValues(); values.put("id", review.optString("id"));
        values.put("created", review.optLong("created")); values.put("data", review.toString());
        getWritableDatabase().insertWithOnConflict("reviews", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * Returns null when no row matches. Stored JSON that fails to parse is rethrown as
     * IllegalStateException, so callers never handle a checked exception.
     */
    public synchronized JSONObject review(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM reviews WHERE id=?", new String[]{id})) {
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    public synchronized List<JSONObject> reviews() {
        List<JSONObject> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM reviews ORDER BY created DESC", null)) {
            while (cursor.moveToNext()) result.add(new JSONObject(cursor.getString(0)));
            return result;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    public synchronized void deleteReview(String id) {
        getWritableDatabase().delete("reviews", "id=?", new String[]{id});
    }

    /**
     * The path is built from the id in the app's files directory. Whether the file exists is not
     * checked here.
     */
    public File audio(String id) { return new File(ctx.getFilesDir(), id + ".wav"); }
    /**
     * Wraps JSONObject.put so that callers need not catch the checked JSONException, which put
     * raises for a null key or a non-finite number.
     */
    public static void put(JSONObject root, String key, Object value) {
        try { root.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }
    /**
     * Only edits the given object, so the caller must save it for the outdated state to persist.
     */
    public static void invalidateAdvice(JSONObject root) {
        put(root, "analysis", ""); put(root, "analysisState", "outdated");
        put(root, "analysisError", ""); put(root, "evidence", new JSONArray());
    }

    /**
     * Saved before returning, so the row already exists while recording runs and recover can find
     * it if the app dies. The title is formatted from the current time in the China locale.
     */
    public synchronized JSONObject create() {
        JSONObject session = new JSONObject(); put(session, "id", UUID.randomUUID().toString());
        put(session, "created", System.currentTimeMillis());
        put(session, "title", new SimpleDateFormat("M月d日 HH:mm 的对话", Locale.CHINA).format(new Date()));
        put(session, "status", "recording"); put(session, "speakers", new JSONObject());
        put(session, "segments", new JSONArray()); put(session, "analysis", "");
        save(session); return session;
    }
    /**
     * The data column holds the full JSON; id and created are copied out only for lookup and
     * ordering.
     */
    public synchronized void save(JSONObject session) {
        ContentValues values = new ContentValues(); values.put("id", session.optString("id"));
        values.put("created", session.optLong("created")); values.put("data", session.toString());
        getWritableDatabase().insertWithOnConflict("sessions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    public synchronized JSONObject read(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM sessions WHERE id=?", new String[]{id})) {
            if (!cursor.moveToFirst()) return null; return new JSONObject(cursor.getString(0));
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    public synchronized List<JSONObject> all() {
        List<JSONObject> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM sessions ORDER BY created DESC", null)) {
            while (cursor.moveToNext()) result.add(new JSONObject(cursor.getString(0)));
            return result;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    /**
     * Does nothing when the id has no row. Holding the lock across read and save keeps concurrent
     * updates through this instance from overwriting each other.
     */
    public synchronized void update(String id, String key, Object value) {
        JSONObject session = read(id); if (session != null) { put(session, key, value); save(session); }
    }
    /**
     * Shallow merge: each top-level key in values replaces the session's value, and nested objects
     * are replaced rather than combined.
     */
    public synchronized void merge(String id, JSONObject values) {
        JSONObject session = read(id); if (session == null) return;
        for (Iterator<String> i = values.keys(); i.hasNext();) { String key = i.next(); put(session, key, values.opt(key)); }
        save(session);
    }
    /**
     * Removes the WAV and the cached Markdown export before the row. The result of File.delete is
     * ignored, so absent files are no problem.
     */
    public synchronized void delete(String id) {
        audio(id).delete();
        new File(new File(ctx.getCacheDir(), "exports"), "dialogue-" + id + ".md").delete();
        getWritableDatabase().delete("sessions", "id=?", new String[]{id});
    }
    /**
     * Skipped while ListenService reports it is running, so a live recording is not taken as
     * interrupted. Any failure keeps the session and its file and marks it as an error.
     */
    public synchronized void recover() {
        if (ListenService.running) return;
        for (JSONObject session : all()) if (session.optString("status").equals("recording")) try {
            File file = audio(session.optString("id"));
            // 44 bytes is the size of a canonical WAV header, so only files with audio beyond it
            // are repaired. Anything smaller cannot hold audio, so the session is deleted.
            if (file.exists() && file.length() > 44) {
                put(session, "duration", WavFile.repair(file)); put(session, "status", "ready");
                put(session, "note", "上次录音中断，已恢复保存；请回听核对。"); save(session);
            } else delete(session.optString("id"));
        } catch (Exception e) { put(session, "status", "error"); put(session, "error", "录音恢复失败，请保留文件排查"); save(session); }
    }

    public static SharedPreferences prefs(Context context) { return context.getSharedPreferences("settings", Context.MODE_PRIVATE); }
    /**
     * A manual name from "speakers" replaces the default, and an autoSpeakers flag adds the
     * automatic-recognition suffix. Without a manual name but with a voiceFingerprint, the
     * to-confirm suffix is added, so speaker "A" becomes "说话人 A（待确认）".
     */
    public static String label(JSONObject session, String speaker) {
        JSONObject names = session.optJSONObject("speakers"); JSONObject auto = session.optJSONObject("autoSpeakers");
        String base = defaultName(speaker); if (names != null) base = names.optString(speaker, base);
        if (auto != null && auto.optBoolean(speaker)) return base + "（自动识别）";
        if (names == null || !names.has(speaker)) return session.optString("voiceFingerprint").isEmpty() ? base : base + "（待确认）";
        return base;
    }
    public static String defaultName(String speaker) { return speaker.equals("unknown") ? "未确定人物" : "说话人 " + speaker; }
    /**
     * Takes the first 20 visible code points across all segments, collapsing whitespace runs and
     * segment boundaries into single spaces and never adding a leading or trailing one. For
     * example, "ab  cd" then "ef" gives "ab cd ef". Iterating by code point keeps surrogate pairs
     * whole.
     */
    public static String preview(JSONObject session) {
        JSONArray segments = session.optJSONArray("segments"); if (segments == null) return "";
        StringBuilder builder = new StringBuilder(); int count = 0; boolean space = false;
        for (int s = 0; s < segments.length(); s++) {
            JSONObject segment = segments.optJSONObject(s); if (segment == null) continue;
            String text = segment.optString("text", ""); int c = 0;
            while (c < text.length()) {
                int code = text.codePointAt(c); c += Character.charCount(code);
                if (Character.isWhitespace(code) || Character.isSpaceChar(code)) { space = builder.length() > 0; continue; }
                // Reached only when a 21st visible character exists, so a text of exactly 20 gets
                // no ellipsis.
                if (count == 20) return builder.toString() + "…";
                if (space) { builder.append(' '); space = false; } builder.appendCodePoint(code); count++;
            }
            // Separate consecutive segments with a space
            space = builder.length() > 0;
        }
        return builder.toString();
    }
    /**
     * Negative input clamps to zero, and hours appear only from one hour up: 3725000 ms gives
     * "01:02:05" and 65000 ms gives "01:05".
     */
    public static String time(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        if (seconds >= 3600) return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }
    /**
     * Backslash is escaped first so the backslashes added later are not doubled. Newlines become
     * spaces so each text stays on its own export line.
     */
    public static String escape(String value) {
        return value.replace("\\", "\\\\").replace("*", "\\*").replace("_", "\\_").replace("[", "\\[")
            .replace("]", "\\]").replace("<", "&lt;").replace(">", "&gt;").replace("#", "\\#")
            .replace("`", "\\`").replace("\r", "").replace("\n", " ");
    }
    /**
     * Segment texts and labels are escaped, but the analysis is appended as-is, and only when
     * requested and non-empty.
     */
    public static String markdown(JSONObject session, boolean includeAnalysis) {
        StringBuilder builder = new StringBuilder();
        builder.append("# ").append(escape(session.optString("title"))).append("\n\n日期：")
            .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(session.optLong("created"))))
            .append("\n\n");
        builder.append("录音时长：").append(time(session.optLong("duration")))
            .append("\n\n> 自动转写与人物识别可能有误，请结合录音核对。时间戳相对本段录音。\n\n");
        JSONArray segments = session.optJSONArray("segments");
        if (segments != null) for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            builder.append("[").append(time(segment.optLong("start"))).append("] **")
                .append(escape(label(session, segment.optString("speaker"))))
                .append("**：").append(escape(segment.optString("text"))).append("\n\n");
        }
        if (includeAnalysis && !session.optString("analysis").isEmpty()) builder.append("---\n\n## AI 沟通建议（待核对）\n\n").append(session.optString("analysis")).append("\n");
        return builder.toString();
    }
}
