/*
 * Tests ReviewTask's review and chat flows against a local HTTP server that records each POSTed
 * request and answers with the request's mode and how many POSTs it has seen. Conversations are
 * stored with done status and segments, finished polls until no task runs and the review has left
 * the running state, and the tests then check status, the chain of request modes and the refusals
 * to continue a chat.
 */
package cn.calnovex.dialogue;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReviewTest extends AppCase {
    /**
     * Bodies of every POST in arrival order; written on the server thread and read by the test
     * thread.
     */
    private final List<JSONObject> asked = new CopyOnWriteArrayList<>();
    /**
     * The handler waits on this latch before answering; a count of 0 answers at once, and a test
     * sets 1 to hold a request in flight.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;

    @Before public void setUp() throws Exception {
        // Port 0 picks a free loopback port, which is written into the server preference below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String reply = "{\"review_version\":2,\"analysis\":true}";
            if (exchange.getRequestMethod().equals("POST")) try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                asked.add(body);
                hold.await();
                // The analysis names the request's mode and the POST count so far, e.g. a third
                // POST with mode combine answers "combine 3".
                reply = new JSONObject().put("verdict", "manual").put("analysis", body.getString("mode") + " " + asked.size()).toString();
            } catch (Exception e) { throw new RuntimeException(e); }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        Store.prefs(app).edit().putString("server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After public void tearDown() { server.stop(0); }

    private JSONObject conversation(int segments) throws Exception {
        JSONArray list = new JSONArray();
        // Segment i runs from i*1000 to i*1000+900 ms, all by speaker 1.
        for (int i = 0; i < segments; i++) list.put(new JSONObject().put("start", i * 1000).put("end", i * 1000 + 900).put("speaker", "1").put("text", "第" + i + "句"));
        String id = store.create().getString("id");
        store.merge(id, new JSONObject().put("status", "done").put("segments", list).put("analysis", "多倾听"));
        return store.read(id);
    }

    private JSONObject finished(String id) throws Exception {
        // Null while ReviewTask reports a running id or the review is still running, so await
        // keeps polling.
        return Sound.await(() -> ReviewTask.runningId.isEmpty() && !store.review(id).getString("status").equals("running") ? store.review(id) : null);
    }

    private String modes() throws Exception {
        StringBuilder out = new StringBuilder();
        for (JSONObject body : asked) out.append(body.getString("mode")).append(' ');
        return out.toString().trim();
    }

    @Test public void smallReviewAsksOnce() throws Exception {
        String id = ReviewTask.start(app, List.of(conversation(3), conversation(2)), "谁说得多？");
        JSONObject review = finished(id);
        assertEquals("done", review.getString("status"));
        assertEquals("ask 1", review.getString("analysis"));
        assertFalse(review.getBoolean("summarized"));
        assertEquals(2, asked.get(0).getJSONArray("documents").length());
        // The review's working file is removed once it completes.
        assertFalse(new File(app.getFilesDir(), "review-" + id).exists());
    }

    @Test public void largeReviewPausesResumesCombinesAndDeletes() throws Exception {
        hold = new CountDownLatch(1);
        String id = ReviewTask.start(app, List.of(conversation(200), conversation(150)), "问题");
        // Waits until the first request has arrived and is held by the latch, so pause lands
        // mid-request.
        Sound.await(() -> asked.isEmpty() ? null : true);
        ReviewTask.pause(id);
        hold.countDown();
        JSONObject paused = finished(id);
        assertEquals("error", paused.getString("status"));
        // The held first extract is kept as step 1: after resume only one more extract and a
        // combine are posted, three POSTs in all.
        assertEquals(1, paused.getInt("step"));
        ReviewTask.resume(app, id);
        JSONObject review = finished(id);
        assertEquals("extract extract combine", modes());
        assertEquals("combine 3", review.getString("analysis"));
        assertTrue(review.getBoolean("summarized"));
        ReviewTask.delete(app, id);
        assertNull(store.review(id));
    }

    @Test public void chatCarriesHistoryAndRefusesWhatItCannotContinue() throws Exception {
        JSONObject source = conversation(2);
        String sid = source.getString("id");
        String first = ReviewTask.chat(app, sid, "为什么？", "");
        assertEquals("done", finished(first).getString("status"));
        String second = ReviewTask.chat(app, sid, "然后呢？", first);
        finished(second);
        JSONArray history = asked.get(1).getJSONArray("history");
        // The second chat's history holds three entries, with the first question at index 1 and
        // its answer "ask 1" at index 2.
        assertEquals(3, history.length());
        assertEquals("为什么？", history.getJSONObject(1).getString("content"));
        assertEquals("ask 1", history.getJSONObject(2).getString("content"));

        JSONObject parent = store.review(second);
        JSONArray longHistory = new JSONArray();
        // Twenty stored turns make the next chat refuse with the long-context message.
        for (int i = 0; i < 20; i++) longHistory.put(new JSONObject().put("role", "user").put("content", "问"));
        store.saveReview(parent.put("history", longHistory));
        Exception tooLong = assertThrows(Exception.class, () -> ReviewTask.chat(app, sid, "再问", second));
        assertTrue(tooLong.getMessage().startsWith("本轮聊天上下文已较长"));
        store.saveReview(parent.put("status", "error"));
        assertEquals("上次回答尚未完成，请先继续处理或开启新话题", assertThrows(Exception.class, () -> ReviewTask.chat(app, sid, "再问", second)).getMessage());
        // Changing the source conversation's title makes continuing from first refused as a
        // changed source.
        store.update(sid, "title", "改过");
        assertEquals("原文或人物已改变，请开启新话题，基于最新文字提问", assertThrows(Exception.class, () -> ReviewTask.chat(app, sid, "再问", first)).getMessage());

        // A review stored as running is marked error by recover.
        store.saveReview(new JSONObject().put("id", "stale").put("created", 1).put("status", "running"));
        ReviewTask.recover(app);
        assertEquals("error", store.review("stale").getString("status"));
    }
}
