/*
 * Builds every screen of the app in code: home, settings, one conversation, family voices, ask and
 * one review. Each build goes into a fresh vertical layout set as the scrolling content view.
 * While the activity is resumed, a one-second tick compares a string signature of the data behind
 * the current screen with the one taken at build time. When they differ, the screen is rebuilt and
 * typed field text and checkbox states are carried over; otherwise only the status line is
 * refreshed. Button actions are wrapped so that any exception becomes a toast. SpeechPlayer
 * callbacks update the read-aloud line under the shown Markdown.
 */
package cn.calnovex.dialogue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's one activity: its screens are built in code and swapped in its content view. */
public final class MainActivity extends Activity implements SpeechPlayer.Listener {
    /**
     * Unlike Runnable, this may throw checked exceptions, which button() turns into toasts.
     */
    private interface Action { void run() throws Exception; }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every second. It is posted in onResume and removed in onPause, so polling
     * only happens while the activity is visible.
     */
    private final Runnable tick = new Runnable() { @Override public void run() { refresh(); handler.postDelayed(this, 1000); } };
    private LinearLayout page;
    private TextView status, reading;
    /**
     * screen and openId name the current screen and its record. shown is the signature taken when
     * that screen was built.
     */
    private String screen = "home", openId = "", shown = "";
    private SpeechPlayer player;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Store.get(this).recover();
        ReviewTask.recover(this);
        SyncJob.schedule(this, 0);
        FamilyVoices.queueScan(this);
        player = new SpeechPlayer(this, this);
        show("home", "");
    }

    @Override protected void onResume() { super.onResume(); handler.post(tick); }
    @Override protected void onPause() { handler.removeCallbacks(tick); super.onPause(); }
    @Override protected void onDestroy() { player.close(); super.onDestroy(); }

    /**
     * Back from any screen other than home returns to home, and back on home leaves the activity.
     */
    @Override public void onBackPressed() { if (screen.equals("home")) super.onBackPressed(); else show("home", ""); }

    /**
     * reading exists only on screens where markdown() added read-aloud controls; otherwise it is
     * null and this does nothing.
     */
    @Override public void changed() { if (reading != null) reading.setText(player.active() ? player.status() : ""); }
    @Override public void error(String message) { toast(message); }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    private void show(String name, String id) {
        // same is true for a tick-driven rebuild of the current screen. Moving to another screen
        // or record stops playback.
        boolean same = name.equals(screen) && id.equals(openId);
        if (!same) player.stop();
        // The signature is taken before building, so data that changes while the screen is built
        // triggers another rebuild on the next tick.
        screen = name; openId = id; shown = signature();
        // Only a rebuild of the same screen keeps what was typed.
        Map<String, Object> typed = new HashMap<>();
        // Values are keyed by field hint or checkbox label. This is why the per-speaker and
        // per-profile fields put a name into their hints.
        if (page != null && same) for (View view : views(page)) {
            if (view instanceof EditText) typed.put("hint:" + ((EditText) view).getHint(), ((EditText) view).getText().toString());
            else if (view instanceof CheckBox) typed.put("box:" + ((CheckBox) view).getText(), ((CheckBox) view).isChecked());
        }
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(24, 24, 24, 24);
        status = new TextView(this);
        // Only markdown() sets reading again, so screens without Markdown leave it null.
        reading = null;
        switch (name) {
            case "settings": settings(); break;
            case "session": session(Store.get(this).read(id)); break;
            case "family": family(); break;
            case "ask": ask(); break;
            case "review": review(Store.get(this).review(id)); break;
            default: home();
        }
        // Restoring runs after building, so typed text replaces the initial values the builders
        // set.
        for (View view : views(page)) {
            if (view instanceof EditText && typed.containsKey("hint:" + ((EditText) view).getHint())) ((EditText) view).setText((String) typed.get("hint:" + ((EditText) view).getHint()));
            else if (view instanceof CheckBox && typed.containsKey("box:" + ((CheckBox) view).getText())) ((CheckBox) view).setChecked((Boolean) typed.get("box:" + ((CheckBox) view).getText()));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        // Fills the status line right away instead of waiting up to a second for the tick.
        refresh();
    }

    /** What the shown screen is built from: a change rebuilds it, keeping what was typed. */
    private String signature() {
        Store store = Store.get(this);
        switch (screen) {
            // A session screen depends on its record and on the family profiles, whose labels
            // appear in its buttons. Joining both strings means a change in either rebuilds it.
            case "session": return store.read(openId) + "|" + FamilyVoices.profiles(this);
            case "review": return store.review(openId) + "|" + ReviewTask.revision;
            case "family": return FamilyVoices.profiles(this).toString();
            case "settings": return "";
            // Includes the running flag so that starting or stopping the listener relabels the
            // home button.
            default: return store.all() + "|" + store.reviews() + ListenService.running;
        }
    }

    private void refresh() {
        // show() calls refresh itself, so the rest is skipped after a rebuild.
        if (!signature().equals(shown)) { show(screen, openId); return; }
        StringBuilder line = new StringBuilder(ListenService.running ? "正在聆听" : "未在聆听");
        if (!SyncJob.phase.isEmpty()) line.append("\n").append(SyncJob.phase);
        if (!FamilyVoices.state.isEmpty()) line.append("\n").append(FamilyVoices.state);
        if (!ReviewTask.runningId.isEmpty()) line.append("\n复盘进行中");
        status.setText(line);
        // Also updates the read-aloud status line.
        changed();
    }

    /**
     * Lists root first, then every descendant depth-first, so nested fields are found for saving
     * and restoring.
     */
    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    private TextView text(CharSequence value, float size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setPadding(0, 8, 0, 8);
        page.addView(view);
        return view;
    }

    private Button button(String label, Action action) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setOnClickListener(v -> {
            // An exception without a message still gets a toast, with a fixed failure text.
            try { action.run(); } catch (Exception error) { toast(error.getMessage() == null ? "操作失败" : error.getMessage()); }
        });
        page.addView(view);
        return view;
    }

    private EditText field(String hint, String value) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        page.addView(view);
        return view;
    }

    /** The name typed in a field; an empty one is refused. */
    private static String typedName(EditText field) throws Exception {
        String name = field.getText().toString().trim();
        if (name.isEmpty()) throw new Exception("请先填写名字");
        return name;
    }

    /**
     * Maps stored status keys to display text; an unknown status is shown as it is.
     */
    private static String named(String status) {
        switch (status) {
            case "recording": return "录音中";
            case "ready": return "等待上传";
            case "processing": return "服务器处理中";
            case "done": return "已完成";
            case "running": return "进行中";
            case "error": return "出错";
            default: return status;
        }
    }

    /** Advice or an answer, each Markdown block styled by its kind, with read-aloud controls. */
    private void markdown(String value) {
        // A blank value adds nothing, not even the playback buttons, so reading stays null.
        if (value.trim().isEmpty()) return;
        for (ReadingText.Block block : ReadingText.blocks(value)) {
            // ReadingText turns each block into HTML, which is rendered as styled text, and the
            // view is then restyled by block kind.
            TextView view = text(Html.fromHtml(ReadingText.html(block.text), Html.FROM_HTML_MODE_LEGACY), 15);
            if (block.kind.equals("heading")) { view.setTextSize(18); view.setTypeface(Typeface.DEFAULT_BOLD); }
            else if (block.kind.equals("quote")) { view.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC)); view.setBackgroundColor(0xFFEEEEEE); view.setPadding(24, 8, 8, 8); }
            else if (block.kind.equals("list")) view.setPadding(32, 4, 0, 4);
        }
        // Playback reads the whole value, not a single block.
        button("朗读", () -> player.play(value));
        button("暂停", player::pause);
        button("继续", player::resume);
        button("停止", player::stop);
        reading = text("", 13);
    }

    private void home() {
        text("家庭对话", 22);
        page.addView(status);
        // The label is fixed at build time. The home signature includes the running flag, so the
        // next tick rebuilds the screen with the other label.
        button(ListenService.running ? "停止聆听" : "开始聆听", () -> {
            // Without the microphone permission this only asks for it; onRequestPermissionsResult
            // starts the service if it is granted.
            if (ListenService.running) stopService(new Intent(this, ListenService.class));
            else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
            else startForegroundService(new Intent(this, ListenService.class));
        });
        button("设置", () -> show("settings", ""));
        button("家人声音", () -> show("family", ""));
        button("提问复盘", () -> show("ask", ""));
        for (JSONObject session : Store.get(this).all()) {
            TextView item = text(session.optString("title") + "\n" + named(session.optString("status")) + " · "
                + Store.time(session.optLong("duration")) + "\n" + Store.preview(session), 15);
            item.setOnClickListener(v -> show("session", session.optString("id")));
        }
        for (JSONObject review : Store.get(this).reviews()) {
            TextView item = text("问：" + review.optString("question") + "\n" + named(review.optString("status")), 15);
            item.setOnClickListener(v -> show("review", review.optString("id")));
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Only one permission is ever requested, so only the first result is checked and the
        // request code is not.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startForegroundService(new Intent(this, ListenService.class));
        else toast("需要麦克风权限才能聆听");
    }

    private void settings() {
        text("设置", 22);
        EditText server = field("服务器地址", Store.prefs(this).getString("server", ""));
        EditText token = field("访问密钥", Store.prefs(this).getString("token", ""));
        CheckBox wifi = new CheckBox(this);
        wifi.setText("仅在 Wi-Fi 下上传");
        wifi.setChecked(Store.prefs(this).getBoolean("wifi", true));
        page.addView(wifi);
        button("保存", () -> {
            // commit writes synchronously, so the new address, key and Wi-Fi choice are stored
            // before the sync is scheduled.
            Store.prefs(this).edit().putString("server", server.getText().toString().trim())
                .putString("token", token.getText().toString().trim()).putBoolean("wifi", wifi.isChecked()).commit();
            SyncJob.schedule(this, 0);
            toast("设置已保存");
        });
    }

    private void session(JSONObject session) {
        // A record that no longer exists, for example one just deleted, sends the user back home.
        if (session == null) { show("home", ""); return; }
        Store store = Store.get(this);
        String id = session.optString("id");
        text(session.optString("title"), 20);
        page.addView(status);
        text(named(session.optString("status")) + " · " + Store.time(session.optLong("duration")), 14);
        // Note, error and voice status are each shown, in that order, only when non-empty.
        for (String note : new String[] {"note", "error", "voiceStatus"}) if (!session.optString(note).isEmpty()) text(session.optString(note), 13);
        JSONArray segments = session.optJSONArray("segments");
        // Keeps each speaker label once, in order of first appearance: labels 1, 2, 1 give 1, 2.
        LinkedHashSet<String> labels = new LinkedHashSet<>();
        if (segments != null) for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            labels.add(segment.optString("speaker"));
            text("[" + Store.time(segment.optLong("start")) + "] " + Store.label(session, segment.optString("speaker")) + "：" + segment.optString("text"), 15);
        }
        JSONArray profiles = FamilyVoices.profiles(this);
        for (String label : labels) {
            // The default-name suffix keeps button labels and field hints distinct per speaker,
            // which the typed-text restore relies on.
            String who = "（" + Store.defaultName(label) + "）";
            text(Store.label(session, label), 16).setTypeface(Typeface.DEFAULT_BOLD);
            EditText name = field(Store.defaultName(label) + " 的名字", "");
            button("命名" + who, () -> {
                // typedName throws on an empty field, so nothing is named and a toast appears
                // instead.
                FamilyVoices.manualName(store, id, label, typedName(name));
                show("session", id);
            });
            button("取消匹配" + who, () -> { FamilyVoices.reject(store, id, label); show("session", id); });
            button("存为家人" + who, () -> {
                // Enrollment reports its outcome through the toast callback, and this button does
                // not rebuild the screen.
                FamilyVoices.enroll(this, id, label, typedName(name), "", this::toast);
            });
            // One update button per saved profile, passing that profile's id and name instead of
            // an empty id.
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.optJSONObject(i);
                button("更新 " + profile.optString("name") + who, () -> FamilyVoices.enroll(this, id, label, profile.optString("name"), profile.optString("id"), this::toast));
            }
        }
        if (!session.optString("analysis").isEmpty()) text("沟通建议", 18);
        markdown(session.optString("analysis"));
        EditText question = field("关于这段对话的问题", "");
        // ReviewTask.chat returns the id of the review that the screen then opens.
        button("提问", () -> show("review", ReviewTask.chat(this, id, question.getText().toString(), "")));
        button("导出", () -> {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, session.optString("title")).putExtra(Intent.EXTRA_TEXT, Store.markdown(session, true));
            startActivity(Intent.createChooser(send, "导出对话"));
        });
        // Offered only for a conversation in error: it goes back to ready and is queued for upload
        // again.
        if (session.optString("status").equals("error")) button("重新提交", () -> {
            store.update(id, "status", "ready");
            SyncJob.schedule(this, 0);
            show("session", id);
        });
        button("删除", () -> { store.delete(id); toast("已删除"); show("home", ""); });
    }

    private void family() {
        text("家人声音", 22);
        page.addView(status);
        JSONArray profiles = FamilyVoices.profiles(this);
        if (profiles.length() == 0) text("还没有家人的声音档案：在对话中把说话人存为家人", 14);
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            String name = profile.optString("name"), who = "（" + name + "）";
            text(name, 16).setTypeface(Typeface.DEFAULT_BOLD);
            EditText renamed = field(name + " 的新名字", "");
            button("改名" + who, () -> {
                FamilyVoices.rename(this, profile.optString("id"), typedName(renamed));
                show("family", "");
            });
            button("删除" + who, () -> { FamilyVoices.delete(this, profile.optString("id")); show("family", ""); });
        }
        button("重新匹配", () -> { FamilyVoices.queueScan(this); toast("已开始匹配"); });
    }

    private void ask() {
        text("提问复盘", 22);
        List<CheckBox> boxes = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (JSONObject session : Store.get(this).all()) {
            JSONArray segments = session.optJSONArray("segments");
            if (segments == null || segments.length() == 0) continue;
            CheckBox box = new CheckBox(this);
            box.setText(session.optString("title"));
            page.addView(box);
            boxes.add(box);
            ids.add(session.optString("id"));
        }
        EditText question = field("问题", "");
        button("开始", () -> {
            List<JSONObject> selected = new ArrayList<>();
            // boxes and ids were filled together, so index i pairs a checkbox with its
            // conversation id. Conversations without segments never got a box.
            for (int i = 0; i < boxes.size(); i++) if (boxes.get(i).isChecked()) selected.add(Store.get(this).read(ids.get(i)));
            show("review", ReviewTask.start(this, selected, question.getText().toString()));
        });
    }

    private void review(JSONObject review) {
        if (review == null) { show("home", ""); return; }
        String id = review.optString("id"), state = review.optString("status");
        text("问：" + review.optString("question"), 18);
        page.addView(status);
        text(named(state) + " · " + review.optString("progress"), 14);
        if (!review.optString("error").isEmpty()) text(review.optString("error"), 13);
        markdown(review.optString("analysis"));
        JSONArray sources = review.optJSONArray("sources");
        text("来源", 16);
        if (sources != null) for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            text(source.optString("title") + (ReviewTask.sourceChanged(Store.get(this), source) ? "（原文已修改）" : ""), 14);
        }
        if (state.equals("running")) button("暂停", () -> ReviewTask.pause(id));
        if (state.equals("error")) button("继续", () -> ReviewTask.resume(this, id));
        // A follow-up is offered only on a finished chat review with exactly one source, and it
        // passes that source's id together with this review's id.
        if (review.optBoolean("chat") && state.equals("done") && sources != null && sources.length() == 1) {
            EditText question = field("追问的问题", "");
            button("追问", () -> show("review", ReviewTask.chat(this, sources.optJSONObject(0).optString("id"), question.getText().toString(), id)));
        }
        button("删除", () -> { ReviewTask.delete(this, id); show("home", ""); });
    }
}
