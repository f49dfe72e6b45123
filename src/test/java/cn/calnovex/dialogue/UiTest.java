/*
 * Robolectric UI tests for MainActivity that drive it only through visible labels: `find` searches
 * the decor view for a text or hint and `tap` clicks it and drains the main looper. Sessions are
 * written through the inherited `store` before the activity is built, so `open` can reach a
 * conversation by tapping its title. The tests cover microphone permission and the listen service,
 * settings and sync scheduling, transcript and Markdown rendering, chunked read-aloud, and export,
 * resubmit and delete.
 */
package cn.calnovex.dialogue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

public class UiTest extends AppCase {
    private MainActivity activity;

    /**
     * Walks the tree depth first and appends every TextView, EditText included, to `out`, which it
     * also returns, so results come in layout order.
     */
    static List<TextView> texts(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * Returns the first view in layout order whose text contains `text`; for an EditText the hint
     * also counts, so empty fields are found by their placeholder.
     */
    private TextView find(String text) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (view.getText().toString().contains(text) || view instanceof EditText && String.valueOf(view.getHint()).contains(text)) return view;
        throw new AssertionError("not shown: " + text);
    }

    private void tap(String text) {
        find(text).performClick();
        // Draining the main looper runs work posted by the click before the caller asserts on its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The session is created and merged before the activity is set up, then opened by tapping its
     * title; the id is returned for later `store` reads.
     */
    private String open(String json) throws Exception {
        JSONObject session = store.create();
        store.merge(session.getString("id"), new JSONObject(json));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(new JSONObject(json).getString("title"));
        return session.getString("id");
    }

    @Test public void listeningAsksForTheMicrophoneThenStartsAndStopsTheService() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap("开始聆听");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivers the grant to the activity by hand with request code 1, since Robolectric does
        // not call back after `grantPermissions`.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ListenService.class.getName(), started.getComponent().getClassName());
        Sound.hear(new short[1], false);
        var service = Robolectric.buildService(ListenService.class, started).create();
        // Advancing the clock one second lets the service's delayed main-thread work run before
        // listening is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tap("停止聆听");
        assertEquals(ListenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    @Test public void settingsAreStoredAndScheduleTheSync() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap("设置");
        find("服务器地址").setText("http://localhost:9");
        find("访问密钥").setText("k");
        // Tapping the toggle turns the Wi-Fi preference from its default true to false, which is
        // why the pending job 17 requires NETWORK_TYPE_ANY rather than an unmetered network.
        tap("仅在 Wi-Fi");
        tap("保存");
        assertEquals("k", Store.prefs(app).getString("token", ""));
        assertFalse(Store.prefs(app).getBoolean("wifi", true));
        assertTrue(new Api(app).configured());
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(17);
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }

    @Test public void conversationShowsLabelledTranscriptAndRenderedAdvice() throws Exception {
        // Times are in milliseconds: 1000 shows as [00:01] and 65000 as [01:05]; speaker 2 has no
        // entry in `speakers`, so it falls back to a numbered label.
        open("{title:'晚饭', status:'done', voiceStatus:'本机自动匹配 1 位', speakers:{'1':'妈妈'}, segments:[{start:1000, end:3000, speaker:'1', text:'你好'},"
            + "{start:65000, end:66000, speaker:'2', text:'嗯'}], analysis:'## 建议\\n> 引用\\n- 多倾听\\n正文 **重点**'}");
        find("[00:01] 妈妈：你好");
        find("[01:05] 说话人 2：嗯");
        find("本机自动匹配 1 位");
        // The Markdown markers are gone from the shown text, and the list item gains a bullet; the
        // asserts check heading size, quote background, a 32 px indent and the bold span.
        TextView heading = find("建议"), quote = find("引用"), item = find("• 多倾听"), body = find("正文 重点");
        assertTrue(heading.getTextSize() > body.getTextSize());
        assertTrue(quote.getBackground() instanceof android.graphics.drawable.ColorDrawable);
        assertEquals(32, item.getPaddingLeft());
        assertTrue(body.getText() instanceof android.text.Spanned);
    }

    @Test public void readAloudSpeaksChunksInOrderAndResumesTheSameChunk() throws Exception {
        // The first chunk is 201 characters ending in the full stop and the second is 100, so the
        // text splits into exactly two chunks.
        String first = "甲".repeat(200) + "。", second = "乙".repeat(100);
        open("{title:'长文', status:'done', analysis:'" + first + second + "'}");
        ShadowTextToSpeech.addVoice(new Voice("zh", Locale.SIMPLIFIED_CHINESE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        tap("朗读");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Runs one posted task only, so speaking has begun on chunk 1 of 2 but has not moved on.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("正在朗读 · 1 / 2", find("正在朗读").getText().toString());
        find("暂停").performClick();
        find("继续").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming restarts the current chunk, so the first chunk is spoken twice
        // before the second.
        assertEquals(List.of(first, first, second), shadowOf(engine).getSpokenTextList());
    }

    @Test public void exportResubmitAndDelete() throws Exception {
        String id = open("{title:'出错', status:'error', error:'格式不对', segments:[{start:0, end:900, speaker:'1', text:'*好*'}]}");
        tap("导出");
        // Export starts a chooser; the ACTION_SEND intent is wrapped in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Store.markdown(store.read(id), true), share.getStringExtra(Intent.EXTRA_TEXT));
        tap("重新提交");
        assertEquals("ready", store.read(id).getString("status"));
        tap("删除");
        assertNull(store.read(id));
        // After deletion the activity is back on the main screen, where the listen button is shown
        // again.
        find("开始聆听");
    }
}
