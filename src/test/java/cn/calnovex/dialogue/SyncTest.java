/*
 * Tests SyncJob's upload and poll passes against a local HTTP server whose answers are set per
 * route in replies and whose requests are logged in order. recorded stores a one-second silent
 * recording marked ready; sync runs one pass, waits for its worker thread to end and idles the
 * main looper, then reads the session back so the tests can check status, error text, requests and
 * the next scheduled job.
 */
package cn.calnovex.dialogue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SyncTest extends AppCase {
    /**
     * Key is "METHOD path", value is {status code, body}; routes left unset answer 404.
     */
    private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    /**
     * Each entry is route, Authorization header and request body length, e.g. "GET /v1/health
     * Bearer k1 0".
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            requests.add(route + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + exchange.getRequestBody().readAllBytes().length);
            Object[] reply = replies.getOrDefault(route, new Object[] {404, "{\"error\":\"没有\"}"});
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After public void tearDown() { server.stop(0); }

    private String recorded() throws Exception {
        String id = store.create().getString("id");
        // 16,000 zero samples, one second: 32,000 bytes plus the 44-byte header, the 32044 the PUT
        // reports.
        try (WavFile wav = new WavFile(store.audio(id))) { wav.write(new short[16000], 16000); }
        store.update(id, "status", "ready");
        return id;
    }

    private JSONObject sync(String id) throws Exception {
        Robolectric.buildService(SyncJob.class).create().get().onStartJob(null);
        // The pass has posted its ending to the main looper once its thread is gone.
        Sound.await(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("calnovex-sync")) ? null : true);
        shadowOf(Looper.getMainLooper()).idle();
        return store.read(id);
    }

    private JobInfo pending() { return app.getSystemService(JobScheduler.class).getPendingJob(17); }

    @Test public void uploadThenPollStoresTranscriptAndAdvice() throws Exception {
        String id = recorded();
        // With no server configured yet, scheduling leaves no pending job.
        SyncJob.schedule(app, 0);
        assertNull(pending());
        // The trailing slash on the server address still yields /v1/... paths.
        Store.prefs(app).edit().putString("server", "http://127.0.0.1:" + server.getAddress().getPort() + "/").putString("token", "k1").commit();
        assertTrue(new Api(app).configured());
        replies.put("GET /v1/health", new Object[] {200, "{\"review_version\":2,\"analysis\":true}"});
        replies.put("PUT /v1/jobs/" + id, new Object[] {200, "{\"status\":\"processing\"}"});
        assertEquals("processing", sync(id).getString("status"));
        assertEquals(List.of("GET /v1/health Bearer k1 0", "PUT /v1/jobs/" + id + " Bearer k1 32044"), requests);
        // After an upload the next pass is scheduled 30 s out.
        assertEquals(30000, pending().getMinLatencyMillis());
        replies.put("GET /v1/jobs/" + id, new Object[] {200, "{\"status\":\"done\",\"segments\":[{\"start\":0,\"end\":900,\"speaker\":\"1\",\"text\":\"你好\"}],"
            + "\"analysis\":\"## 建议\",\"analysisState\":\"ready\",\"evidence\":[\"" + id + ":s0\"]}"});
        JSONObject done = sync(id);
        assertEquals("done", done.getString("status"));
        assertEquals("你好", done.getJSONArray("segments").getJSONObject(0).getString("text"));
        assertEquals("## 建议", done.getString("analysis"));
        assertEquals("ready", done.getString("analysisState"));
        // The poll pass adds only the GET of the job, three requests in all, with no second health
        // check.
        assertEquals(3, requests.size());
    }

    @Test public void failuresMarkErrorOrRetry() throws Exception {
        String id = recorded();
        // Without a scheme the address still reaches the local server, as the one logged request
        // shows.
        Store.prefs(app).edit().putString("server", "127.0.0.1:" + server.getAddress().getPort()).commit();
        replies.put("GET /v1/health", new Object[] {200, "{\"review_version\":0}"});
        JSONObject old = sync(id);
        assertEquals("error", old.getString("status"));
        assertTrue(old.getString("error").startsWith("服务端版本过旧"));
        // An old server version fails at the health check, before any upload.
        assertEquals(1, requests.size());

        store.update(id, "status", "ready");
        replies.put("GET /v1/health", new Object[] {200, "{\"review_version\":2}"});
        replies.put("PUT /v1/jobs/" + id, new Object[] {503, "{\"error\":\"服务器忙\"}"});
        JSONObject busy = sync(id);
        // A 503 keeps the session ready, stores the server's error text and leaves a retry job
        // pending.
        assertEquals("ready", busy.getString("status"));
        assertEquals("服务器忙", busy.getString("error"));
        assertNotNull(pending());

        replies.put("PUT /v1/jobs/" + id, new Object[] {400, "{}"});
        JSONObject refused = sync(id);
        assertEquals("error", refused.getString("status"));
        // A 400 with no error field ends the session in error with a generic message carrying the
        // code.
        assertEquals("服务器返回错误 400", refused.getString("error"));

        store.update(id, "status", "ready");
        // With the server gone the session stays ready with the network message.
        server.stop(0);
        JSONObject offline = sync(id);
        assertEquals("ready", offline.getString("status"));
        assertEquals("网络暂不可用，将自动重试；录音已保留", offline.getString("error"));
    }
}
