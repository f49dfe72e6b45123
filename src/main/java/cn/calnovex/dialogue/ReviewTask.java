/*
 * Runs a question over one or more saved transcripts as a persisted background job. The selected
 * transcripts are snapshotted, split into size-bounded batch files in a per-review directory, and
 * sent to the server by a single worker thread. Batch results are then merged in groups, round
 * after round, until one answer remains. Queue, round and step are saved into the review record
 * after every batch, so a paused or interrupted job can resume at the first batch without a result
 * file. The static runningId, pauseRequested and revision fields, shared by callers and the
 * worker, allow one job at a time and signal changes; follow-up questions chain onto a finished
 * review by carrying its history.
 */
package cn.calnovex.dialogue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReviewTask
{
    /**
     * With one thread, prepare and execute for different reviews never overlap.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Empty when idle. It is set by start and resume and reset to empty in the worker's finally
     * block. startInternal, resume, recover and delete all check it.
     */
    public static volatile String runningId = "";
    /**
     * Cleared whenever a job starts, so an earlier pause request cannot stop a new job.
     */
    private static volatile boolean pauseRequested = false;
    /**
     * Incremented after each saved review change, when a job ends and after a delete, so readers
     * can compare values to notice changes.
     */
    public static final AtomicLong revision = new AtomicLong();

    /**
     * Takes effect only at execute's next check, so a batch already in flight still completes and
     * is saved.
     */
    public static void pause(String id) { if (id.equals(runningId)) pauseRequested = true; }

    private static File directory(Context context, String id) {
        // Only 36 lowercase hex digits or hyphens, the form UUID.randomUUID().toString() produces,
        // so an id cannot add path separators or dots to the directory name.
        if (!id.matches("[0-9a-f-]{36}")) throw new IllegalArgumentException("Invalid review ID");
        return new File(context.getFilesDir(), "review-" + id);
    }
    /**
     * Writes name.tmp, fsyncs it, then renames it over the target. Where atomic rename is
     * unsupported, it falls back to a plain replacing move.
     */
    private static void write(File directory, String name, JSONObject value) throws Exception {
        directory.mkdirs();
        File temporary = new File(directory, name + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        try { Files.move(temporary.toPath(), new File(directory, name).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException ignored) { Files.move(temporary.toPath(), new File(directory, name).toPath(), StandardCopyOption.REPLACE_EXISTING); }
    }
    private static JSONObject read(File directory, String name) throws Exception {
        try (InputStream input = new FileInputStream(new File(directory, name))) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The size is checked after each chunk of up to 8192 bytes, so parsing never starts on
            // input over 1,000,000 bytes.
            for (int count; (count = input.read(buffer)) != -1; ) { output.write(buffer, 0, count); if (output.size() > 1_000_000) throw new IOException("复盘材料过大"); }
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    /**
     * UTF-8 byte length of the compact JSON, the unit used by every batch and summary limit in
     * this class.
     */
    private static int bytes(JSONObject value) {
        return value.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    private static void save(Store store, JSONObject review) { store.saveReview(review); revision.incrementAndGet(); }

    /**
     * Hashes the title, segments and speakers concatenated as JSON text; a missing member
     * contributes the text "null". Edits to other fields, such as analysis, leave the digest
     * unchanged.
     */
    public static String fingerprint(JSONObject source) {
        try {
            String payload = source.optString("title") + source.optJSONArray("segments") + source.optJSONObject("speakers");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder result = new StringBuilder();
            // The & 255 maps the signed byte to 0–255 so %02x gives two digits, e.g. -1 becomes
            // "ff", for 64 hex characters in all.
            for (byte value : digest.digest(payload.getBytes(StandardCharsets.UTF_8))) result.append(String.format(Locale.ROOT, "%02x", value & 255));
            return result.toString();
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    /**
     * A review marked running that is not the live job was interrupted, so it becomes an error.
     * Its prepared flag and step are left alone, which lets resume continue it.
     */
    public static synchronized void recover(Context context) {
        for (JSONObject review : Store.get(context).reviews()) {
            if (review.optString("status").equals("running") && !review.optString("id").equals(runningId)) {
                Store.put(review, "status", "error");
                Store.put(review, "error", "上次复盘被中断，已完成的批次保留。继续处理可能重新请求上次未保存的批次。");
                save(Store.get(context), review);
            }
        }
    }

    public static synchronized String start(Context context, List<JSONObject> selected, String question) throws Exception {
        return startInternal(context, selected, question, new JSONArray(), false, "");
    }

    /**
     * Asks about exactly one saved transcript. A non-empty parentId continues that earlier
     * review's conversation; an empty one starts a new topic.
     */
    public static synchronized String chat(Context context, String sourceId, String question, String parentId) throws Exception {
        Store store = Store.get(context);
        JSONObject source = store.read(sourceId);
        if (source == null || source.optString("status").equals("demo") || source.optString("status").equals("recording")) throw new IOException("请使用已保存的真实文字稿提问");
        JSONArray history = new JSONArray();
        if (!parentId.isEmpty()) {
            JSONObject parent = store.review(parentId);
            JSONArray parentSources = parent == null ? null : parent.optJSONArray("sources");
            // The parent must cover exactly this one transcript.
            if (parentSources == null || parentSources.length() != 1 || !parentSources.getJSONObject(0).optString("id").equals(sourceId)) throw new IOException("追问只能围绕当前这段对话");
            if (!parent.optString("status").equals("done")) throw new IOException("上次回答尚未完成，请先继续处理或开启新话题");
            // Compares the transcript's current fingerprint with the parent's snapshot, so
            // follow-ups never mix answers about different text.
            if (sourceChanged(store, parentSources.getJSONObject(0))) throw new IOException("原文或人物已改变，请开启新话题，基于最新文字提问");
            JSONArray previous = parent.optJSONArray("history");
            // Parsing the text builds a new array, so appending below leaves the parent's stored
            // history untouched.
            if (previous != null) history = new JSONArray(previous.toString());
            history.put(new JSONObject().put("role", "user").put("content", parent.getString("question")));
            history.put(new JSONObject().put("role", "assistant").put("content", parent.getString("analysis")));
        } else if (!source.optString("analysis").trim().isEmpty()) {
            history.put(new JSONObject().put("role", "assistant").put("content", "此前针对本段生成的建议（待核对）：\n" + source.optString("analysis")));
        }
        // Each follow-up adds two entries. Ten earlier exchanges plus the one seed entry make 21
        // and pass; the next exchange would make 23 and is rejected.
        if (history.length() > 21 || history.toString().getBytes(StandardCharsets.UTF_8).length > 60000)
            throw new IOException("本轮聊天上下文已较长，请开启新话题；旧问答仍保留，不会截断后继续");
        return startInternal(context, Collections.singletonList(source), question, history, true, parentId);
    }

    private static String startInternal(Context context, List<JSONObject> selected, String question, JSONArray history, boolean chat, String parentId) throws Exception {
        if (!runningId.isEmpty()) throw new IOException("已有复盘正在进行，请先查看进度");
        if (selected.isEmpty() || selected.size() > 500) throw new IOException("请选择 1～500 段已转写的对话；更多记录请分次选择");
        if (question.trim().isEmpty() || question.length() > 2000) throw new IOException("请填写问题，最多 2000 字");
        // The worker keeps only the application context.
        Context application = context.getApplicationContext();
        Store store = Store.get(application);
        JSONObject review = new JSONObject();
        String id = UUID.randomUUID().toString();
        Store.put(review, "id", id);
        Store.put(review, "created", System.currentTimeMillis());
        Store.put(review, "question", question.trim());
        Store.put(review, "status", "running");
        Store.put(review, "progress", "正在准备所选对话…");
        Store.put(review, "count", selected.size());
        if (chat) { Store.put(review, "chat", true); Store.put(review, "parentId", parentId); Store.put(review, "history", history); }
        JSONArray sources = new JSONArray();
        // Sources keep only id, title, created time and fingerprint; the full transcripts reach
        // prepare through the lambda's captured list.
        for (JSONObject original : selected) {
            JSONObject source = new JSONObject();
            Store.put(source, "id", original.optString("id"));
            Store.put(source, "title", original.optString("title"));
            Store.put(source, "created", original.optLong("created"));
            Store.put(source, "fingerprint", fingerprint(original));
            sources.put(source);
        }
        Store.put(review, "sources", sources);
        // Saved before the worker is queued, so the review exists even if preparation fails.
        save(store, review);
        runningId = id; pauseRequested = false;
        // Failures from either phase are stored by failed. The finally block clears runningId and
        // bumps revision whatever the outcome.
        worker.execute(() -> { try { prepare(application, review, selected); execute(application, review); } catch (Exception error) { failed(store, review, error); } finally { runningId = ""; revision.incrementAndGet(); } });
        return id;
    }

    /**
     * Only an errored review whose preparation finished can continue. prepare is not rerun;
     * execute picks up the saved queue, round and step.
     */
    public static synchronized void resume(Context context, String id) throws Exception {
        if (!runningId.isEmpty()) throw new IOException("已有复盘正在进行");
        Context application = context.getApplicationContext();
        Store store = Store.get(application);
        JSONObject review = store.review(id);
        if (review == null || !review.optBoolean("prepared")) throw new IOException("材料准备未完成，请重新选择对话提问");
        if (!review.optString("status").equals("error")) throw new IOException("此复盘无需继续");
        Store.put(review, "status", "running"); Store.put(review, "error", ""); save(store, review);
        runningId = id; pauseRequested = false;
        worker.execute(() -> { try { execute(application, review); } catch (Exception error) { failed(store, review, error); } finally { runningId = ""; revision.incrementAndGet(); } });
    }

    private static void failed(Store store, JSONObject review, Exception error) {
        // A null exception message is replaced by a fixed fallback text so the error field is
        // never empty.
        Store.put(review, "status", "error"); String message = error.getMessage(); Store.put(review, "error", message == null ? "复盘未完成，已保存原文和进度" : message); save(store, review);
    }

    private static JSONObject request(String mode, String question, JSONArray documents) throws Exception {
        JSONObject payload = new JSONObject(); payload.put("mode", mode); payload.put("question", question); payload.put("documents", documents); return payload;
    }

    private static JSONObject document(JSONObject source) throws Exception
    {
        JSONObject document = new JSONObject();
        document.put("id", source.getString("id"));
        document.put("title", source.optString("title"));
        // Formats the creation time in the device's default time zone.
        document.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(source.optLong("created"))));
        JSONObject speakers = new JSONObject(); JSONArray segments = source.optJSONArray("segments");
        // Maps each speaker key used in the segments to its label. Segments are left empty for
        // prepare to fill.
        for (int index = 0; index < segments.length(); index++) { String speaker = segments.getJSONObject(index).optString("speaker"); speakers.put(speaker, Store.label(source, speaker)); }
        document.put("speakers", speakers); document.put("segments", new JSONArray()); return document;
    }

    // Splits the selected transcripts into request batches bounded by size, segment count and document count.
    private static void prepare(Context context, JSONObject review, List<JSONObject> selected) throws Exception
    {
        File workspace = directory(context, review.getString("id")); workspace.mkdirs();
        ArrayList<JSONObject> requests = new ArrayList<>(); JSONArray documents = new JSONArray();
        JSONObject document = null; int payloadBytes = 0; int segmentCount = 0;
        for (JSONObject source : selected) {
            document = document(source); JSONArray segments = source.getJSONArray("segments");
            for (int index = 0; index < segments.length(); index++) {
                // Copied through its text form so adding ref does not change the caller's
                // transcript.
                JSONObject original = segments.getJSONObject(index); JSONObject segment = new JSONObject(original.toString());
                // ref is the source id plus ":s" and the segment's index, e.g. "<id>:s12", so
                // evidence can point back to a sentence.
                segment.put("ref", source.getString("id") + ":s" + index); int size = bytes(segment);
                if (size > 45000) throw new IOException("有一句原文过长，请先校对后重试");
                // Closes the batch when adding would pass 45000 bytes, 300 segments or 80
                // documents. For example, 44000 bytes plus a 1500-byte segment gives 45500 and
                // closes it. The partial document is kept, and a fresh header for the same source
                // opens the next batch, so one transcript can span several batches.
                if (payloadBytes + size > 45000 || segmentCount >= 300 || documents.length() >= 80) {
                    if (document.getJSONArray("segments").length() > 0) documents.put(document); requests.add(request("extract", review.getString("question"), documents));
                    documents = new JSONArray(); document = document(source); payloadBytes = 0; segmentCount = 0;
                }
                document.getJSONArray("segments").put(segment); payloadBytes += size; segmentCount++;
            }
            if (document.getJSONArray("segments").length() > 0) { documents.put(document); payloadBytes += bytes(document(source)); }
        }
        if (documents.length() > 0) requests.add(request("extract", review.getString("question"), documents));
        // Empty only when no selected transcript has any segments.
        if (requests.isEmpty()) throw new IOException("所选记录没有文字稿");
        JSONArray queue = new JSONArray();
        for (int requestIndex = 0; requestIndex < requests.size(); requestIndex++) {
            // Every batch carries the chat history. When there is just one batch its mode becomes
            // "ask", so the answer comes directly with no combine round.
            JSONObject payload = requests.get(requestIndex); if (review.optBoolean("chat")) payload.put("history", review.getJSONArray("history")); if (requests.size() == 1) payload.put("mode", "ask");
            // Inputs are named input-<round>-<index>.json; round 0 holds the extract batches.
            String name = "input-0-" + requestIndex + ".json"; write(workspace, name, payload); queue.put(name);
        }
        // The prepared flag is what resume requires; step and round start at zero.
        Store.put(review, "queue", queue); Store.put(review, "step", 0); Store.put(review, "round", 0); Store.put(review, "prepared", true); Store.put(review, "batches", queue.length()); save(Store.get(context), review);
    }

    // Runs the queued batches round by round, merging results until a single answer remains.
    private static void execute(Context context, JSONObject review) throws Exception
    {
        // Checked on every run, resumes included: review_version must be at least 1, at least 2
        // for chat, and the analysis flag must be set.
        Api api = new Api(context); JSONObject health = api.call("GET", "/v1/health", null, null);
        if (health.optInt("review_version") < 1) throw new IOException("服务端版本过旧，请上传 0.4.0 PHP 更新包后继续");
        if (review.optBoolean("chat") && health.optInt("review_version") < 2) throw new IOException("连续追问需要 0.5.0 PHP 更新包；请更新服务端后点继续，问题已保存");
        if (!health.optBoolean("analysis")) throw new IOException("服务端未配置 DeepSeek，请在 config.php 填写 deepseek_key 后继续");
        Store store = Store.get(context); File workspace = directory(context, review.getString("id"));
        while (true)
        {
            // Round and step come from the saved record, so a resumed job starts where it stopped.
            JSONArray queue = review.getJSONArray("queue"); int round = review.optInt("round"); int step = review.optInt("step");
            while (step < queue.length()) {
                if (pauseRequested) throw new IOException("已暂停后续请求，已完成的批次保留，可稍后继续");
                Store.put(review, "progress", (round == 0 ? "阅读所选文字" : "汇总各批次依据") + " · " + (step + 1) + " / " + queue.length()); save(store, review);
                String resultName = "result-" + round + "-" + step + ".json"; JSONObject result;
                // An existing result file is reused instead of calling the server again. This
                // covers a stop after the result was written but before step was saved.
                if (new File(workspace, resultName).isFile()) result = read(workspace, resultName);
                else result = api.call("POST", "/v1/review", null, read(workspace, queue.getString(step)));
                // A result must have verdict "manual" and non-empty analysis. Otherwise step stays
                // put, and the batch is retried on resume.
                if (!result.optString("verdict").equals("manual") || result.optString("analysis").trim().isEmpty()) throw new IOException("分析结果不完整，请检查服务版本后继续");
                // The result file is written before step advances, so a saved step never points
                // past a missing result.
                write(workspace, resultName, result); Store.put(review, "step", ++step); save(store, review);
            }
            if (pauseRequested) throw new IOException("已暂停后续请求，已完成的批次保留，可稍后继续");
            // One result left means it is the final answer.
            if (queue.length() == 1) break;
            ArrayList<JSONObject> pending = new ArrayList<>(); JSONArray group = new JSONArray(); int groupBytes = 0;
            for (int index = 0; index < queue.length(); index++) {
                JSONObject result = read(workspace, "result-" + round + "-" + index + ".json"); int size = bytes(result);
                if (size > 60000) throw new IOException("摘要内容过大，请缩小范围重新提问");
                // A group closes at 8 results or when it would pass 120000 bytes. For example, 20
                // results of 10000 bytes each form groups of 8, 8 and 4; the next round has 3
                // inputs and then 1.
                if (group.length() >= 8 || groupBytes + size > 120000) { pending.add(combine(review, group)); group = new JSONArray(); groupBytes = 0; }
                group.put(result); groupBytes += size;
            }
            if (group.length() > 0) pending.add(combine(review, group));
            // Stops if grouping would not shrink the queue, instead of looping without progress.
            if (pending.size() >= queue.length()) throw new IOException("摘要无法继续合并，请缩小范围重新提问");
            JSONArray nextQueue = new JSONArray();
            for (int index = 0; index < pending.size(); index++) { String name = "input-" + (round + 1) + "-" + index + ".json"; write(workspace, name, pending.get(index)); nextQueue.put(name); }
            // The new round is saved with step reset, so a restart resumes within the new round.
            Store.put(review, "queue", nextQueue); Store.put(review, "round", ++round); Store.put(review, "step", 0); save(store, review);
        }
        int round = review.optInt("round");
        // The final answer is result-<round>-0.json. summarized is true when at least one combine
        // round ran. Working files are removed only after the done status is saved.
        JSONObject finalResult = read(workspace, "result-" + round + "-0.json"); Store.put(review, "analysis", finalResult.getString("analysis")); Store.put(review, "evidence", finalResult.optJSONArray("evidence")); Store.put(review, "status", "done"); Store.put(review, "error", ""); Store.put(review, "progress", "已完成"); Store.put(review, "summarized", round > 0); save(store, review); cleanFiles(workspace);
    }

    private static JSONObject combine(JSONObject review, JSONArray results) throws Exception
    {
        JSONObject payload = new JSONObject(); payload.put("mode", "combine"); payload.put("question", review.getString("question")); payload.put("summaries", results);
        if (review.optBoolean("chat")) payload.put("history", review.getJSONArray("history")); return payload;
    }

    private static void cleanFiles(File workspace)
    {
        // Deletes only regular files directly inside the workspace, then the directory itself;
        // results of these deletions are ignored.
        File[] files = workspace.listFiles();
        if (files != null) for (File file : files) if (file.isFile()) file.delete();
        workspace.delete();
    }

    public static synchronized void delete(Context context, String id) throws Exception
    {
        // Refuses to delete the running review. Otherwise it removes the record, its workspace and
        // any exported markdown file in the cache.
        if (runningId.equals(id)) throw new IOException("请等待当前复盘完成后再删除");
        Store.get(context).deleteReview(id); cleanFiles(directory(context, id));
        new File(new File(context.getCacheDir(), "exports"), "review-" + id + ".md").delete(); revision.incrementAndGet();
    }

    public static boolean sourceChanged(Store store, JSONObject source)
    {
        JSONObject current = store.read(source.optString("id"));
        // True when the transcript has been deleted or its content hash no longer matches the
        // snapshot.
        return current == null || !fingerprint(current).equals(source.optString("fingerprint"));
    }
}
