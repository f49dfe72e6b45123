/*
 * Uploads recordings of "ready" sessions to a remote API and polls "processing" ones until the
 * server reports a final status, merging returned segments and analysis into the store. The static
 * busy flag allows one pass at a time and makes schedule a no-op while a pass runs. currentId and
 * phase expose the session and step in progress. Each pass runs on its own thread over every
 * stored session, and afterwards reschedules itself 30 s later if any session is still ready or
 * processing.
 */
package cn.calnovex.dialogue;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class SyncJob extends JobService {
    private volatile boolean stopped;
    /**
     * busy is set in onStartJob and cleared in the worker's outer finally. currentId and phase are
     * set per session and cleared after each one.
     */
    public static volatile boolean busy; public static volatile String currentId = "", phase = "";
    /**
     * The fixed job id 17 means a new schedule replaces a pending one. When the "wifi" preference
     * is true, which is the default, an unmetered network is required.
     */
    public static void schedule(Context context, long delay) {
        if (busy || !new Api(context).configured()) return;
        JobInfo job = new JobInfo.Builder(17, new ComponentName(context, SyncJob.class))
            .setRequiredNetworkType(Store.prefs(context).getBoolean("wifi", true) ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(delay).setPersisted(true).setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }
    @Override public boolean onStartJob(JobParameters params) {
        // Returning false tells the scheduler there is no work for this start.
        if (busy) return false; stopped = false; busy = true;
        new Thread(() -> {
            Store store = Store.get(this); Api api = new Api(this); boolean retry = false; JSONObject health = null;
            try {
                for (JSONObject session : store.all()) {
                    if (stopped) break; String id = session.optString("id"), status = session.optString("status");
                    // Only ready sessions, which need upload, and processing sessions, which need
                    // polling, are handled.
                    if (!status.equals("ready") && !status.equals("processing")) continue;
                    currentId = id; phase = status.equals("ready") ? "正在上传录音并提交识别" : "正在查询转写与沟通建议";
                    // API errors 409, 429 and 5xx are treated as temporary: the status is kept,
                    // the message is stored and a retry follows. Other API errors mark the session
                    // as an error, and any other exception is treated as a network failure and
                    // retried.
                    try {
                        // Before uploading, make sure the server supports reviews
                        if (status.equals("ready")) {
                            // Health is fetched at most once per pass and only when an upload is
                            // due.
                            if (health == null) health = api.call("GET", "/v1/health", null, null);
                            if (health.optInt("review_version") < 1) throw new Api.ApiError(426, "服务端版本过旧，请先上传 0.4.0 PHP 更新包，再重新提交本段录音；录音保留在手机");
                        }
                        // Ready sessions PUT their audio file and processing ones GET the job,
                        // addressed by cloudId when stored and otherwise by the local id.
                        JSONObject response = api.call(status.equals("ready") ? "PUT" : "GET", "/v1/jobs/" + session.optString("cloudId", id), status.equals("ready") ? store.audio(id) : null, null);
                        String remote = response.optString("status"); JSONObject updates = new JSONObject();
                        // processing, analyzing and submitting map to "processing", failed maps to
                        // "error", and every other remote status maps to "done". For example,
                        // "transcribed" becomes "done" with its segments copied.
                        Store.put(updates, "status", remote.equals("processing") || remote.equals("analyzing") || remote.equals("submitting") ? "processing" : remote.equals("failed") ? "error" : "done");
                        if (remote.equals("done") || remote.equals("transcribed")) { Store.put(updates, "segments", response.optJSONArray("segments")); Store.put(updates, "analysis", response.optString("analysis")); Store.put(updates, "analysisState", response.optString("analysisState", "legacy")); Store.put(updates, "analysisError", response.optString("analysisError")); Store.put(updates, "evidence", response.optJSONArray("evidence")); }
                        // error is always written, so a successful reply replaces earlier error
                        // text with an empty string.
                        Store.put(updates, "error", response.optString("error")); store.merge(id, updates);
                        if (remote.equals("done") || remote.equals("transcribed")) FamilyVoices.queueScan(this);
                        if (updates.optString("status").equals("processing")) retry = true;
                    } catch (Api.ApiError error) { if (error.code == 409 || error.code == 429 || error.code >= 500) { retry = true; store.update(id, "error", error.getMessage()); } else { store.update(id, "status", "error"); store.update(id, "error", error.getMessage()); } }
                    catch (Exception error) { retry = true; store.update(id, "error", "网络暂不可用，将自动重试；录音已保留"); }
                    finally { phase = ""; currentId = ""; }
                }
            } finally {
                // The re-check covers sessions skipped after a stop as well as ones still pending.
                busy = false; for (JSONObject item : store.all()) if (item.optString("status").equals("ready") || item.optString("status").equals("processing")) { retry = true; break; }
                final boolean shouldRetry = retry;
                // Runs on the main thread and does nothing after onStopJob, which already asked
                // the scheduler to reschedule. Otherwise the job retries through schedule rather
                // than the system backoff.
                new Handler(Looper.getMainLooper()).post(() -> { if (!stopped) { jobFinished(params, false); if (shouldRetry) schedule(this, 30000); } });
            }
        }, "calnovex-sync").start();
        // True keeps the job active while the thread works.
        return true;
    }
    /**
     * The loop exits before the next session. Returning true asks the scheduler to run the job
     * again.
     */
    @Override public boolean onStopJob(JobParameters params) { stopped = true; return true; }
}
