/*
 * Runs the app's launch activity in Robolectric as an interactive harness: main starts Run through
 * JUnit, and Run reads one command per stdin line, acts on the screen, then prints what is shown.
 * Between commands phone() plays the system's and the user's part: answering permission requests,
 * starting and stopping ListenService, initialising text-to-speech and running due SyncJob jobs.
 * The microphone plays a WAV clip loaded by mic at real-time pace, shared with the recording
 * thread through the volatile clip and position fields.
 */
package cn.calnovex.dialogue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, plays the phone's part and takes commands from stdin:
 * tap TEXT, type HINT TEXT, mic FILE.wav, wait SECONDS, back, shot FILE.png. Not a test.
 */
public final class Phone {
    public static void main(String[] args) {
        // A value given by the caller is kept; otherwise preinstrumented jars are turned off.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exit code 1 when the run failed, so a calling script can tell.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode, so drawing the window into a Bitmap for shot yields real pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        /**
         * Written by the command thread in mic and read by the recording thread, hence volatile;
         * position is the next sample to play.
         */
        private static volatile short[] clip = new short[0];
        private static volatile int position;
        /**
         * First-seen due time of each pending job, keyed by object identity, so a job rescheduled
         * as a new JobInfo gets a fresh delay.
         */
        private final Map<JobInfo, Long> due = new IdentityHashMap<>();
        private Application app;
        private Activity activity;
        private ServiceController<ListenService> listen;
        /**
         * The last permission request already answered, so each request is granted once.
         */
        private ShadowActivity.PermissionsRequest asked;
        private TextToSpeech speech;
        /**
         * How many of the current engine's spoken texts have already been copied into spoken.
         */
        private int heard;
        private final List<String> spoken = new java.util.ArrayList<>();
        /**
         * Last toast text printed, so the same toast is not printed again on every settle.
         */
        private String toast;

        @Test public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            ShadowTextToSpeech.addVoice(new Voice("zh-CN-x-offline", Locale.SIMPLIFIED_CHINESE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
            // The microphone hears the clip in real time, then silence.
            ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
                @Override public int readInShortArray(short[] dst, int offset, int length, boolean blocking) {
                    for (int i = 0; i < length; i++) dst[offset + i] = position < clip.length ? clip[position++] : 0;
                    // length / 16 ms is the real time those samples take at 16 kHz, e.g. 512
                    // samples sleep 32 ms, so recording keeps wall-clock pace.
                    try { Thread.sleep(length / 16); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    return length;
                }
            });
            // Started with the package's launch intent, as a launcher would start it.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            settle();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                // Command word, then the rest of the line as one argument, e.g. "type Name Ann"
                // gives "type" and "Name Ann".
                String[] words = line.split("\\s+", 2);
                String argument = words.length > 1 ? words[1] : "";
                View view;
                switch (words[0]) {
                    case "tap":
                        if ((view = target(argument)) == null) System.out.println("(no shown view with \"" + argument + "\")");
                        else view.performClick();
                        break;
                    case "type":
                        // The whole hint may stand before the text, else a word of it.
                        String[] parts = argument.split("\\s+", 2);
                        // The space appended to argument lets an argument equal to a whole hint
                        // match and leaves empty text; if several shown fields match, the last one
                        // wins.
                        for (View field : shown())
                            if (field instanceof EditText && (argument + " ").startsWith(((EditText) field).getHint() + " "))
                                parts = new String[] {((EditText) field).getHint().toString(), argument.substring(((EditText) field).getHint().length()).trim()};
                        // find then takes the first shown EditText whose hint contains parts[0],
                        // which need not be the field matched above.
                        if ((view = find(parts[0])) == null) System.out.println("(no field with hint \"" + parts[0] + "\")");
                        else ((EditText) view).setText(parts.length > 1 ? parts[1] : "");
                        break;
                    case "mic":
                        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(argument))).order(ByteOrder.LITTLE_ENDIAN);
                        // The chunk walk starts after the 12-byte RIFF header; each chunk is a
                        // 4-byte id, a 4-byte little-endian size and its body, skipped until
                        // "data".
                        int data = 12;
                        while (!new String(wav.array(), data, 4, StandardCharsets.US_ASCII).equals("data")) data += 8 + wav.getInt(data + 4);
                        // The declared data size is capped at the bytes left in the file, then
                        // halved for 16-bit samples; e.g. data at 36 declaring 100,000 bytes in a
                        // 1,000-byte file gives (1000 - 36 - 8) / 2 = 478 samples.
                        short[] pcm = new short[Math.min(wav.getInt(data + 4), wav.capacity() - data - 8) / 2];
                        wav.position(data + 8);
                        wav.asShortBuffer().get(pcm);
                        // Rewound before the new clip is published so it plays from its start.
                        position = 0;
                        clip = pcm;
                        break;
                    case "wait":
                        // Sleeps real time in 100 ms steps while advancing the main looper by the
                        // same fake time and running phone(), so background threads and delayed
                        // main-thread work stay in step; "wait 1.5" runs 15 steps.
                        for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(argument) * 1000); System.currentTimeMillis() < end; ) {
                            Thread.sleep(100);
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                            phone();
                        }
                        break;
                    case "back": activity.onBackPressed(); break;
                    case "shot":
                        View root = activity.getWindow().getDecorView();
                        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                        root.draw(new Canvas(bitmap));
                        try (FileOutputStream out = new FileOutputStream(argument)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
                        break;
                    default: System.out.println("(commands: tap, type, mic, wait, back, shot)");
                }
                settle();
            }
            // Stops a running ListenService so its recording ends before the run returns.
            if (listen != null) listen.destroy();
        }

        private void settle() {
            // Three rounds, since phone() can cause new main-thread work, such as a permission
            // result or a started service, that the next idle runs.
            for (int i = 0; i < 3; i++) { shadowOf(Looper.getMainLooper()).idle(); phone(); }
            // CheckBox is tested before Button and both before TextView, because a CheckBox is a
            // Button and all three are TextViews; empty plain TextViews print nothing.
            for (View view : shown()) {
                if (view instanceof EditText) System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
                else if (view instanceof CheckBox) System.out.println((((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText());
                else if (view instanceof Button) System.out.println("<" + ((TextView) view).getText() + ">");
                else if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
            }
            // Taking the next started activity consumes it; only an intent carrying EXTRA_INTENT
            // is printed, as the text of the inner intent.
            Intent shared = shadowOf(activity).getNextStartedActivity();
            if (shared != null && shared.hasExtra(Intent.EXTRA_INTENT)) System.out.println("Shared:\n" + ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
            spoken.forEach(text -> System.out.println("Spoken: " + text.replace('\n', ' ')));
            spoken.clear();
            String latest = ShadowToast.getTextOfLatestToast();
            if (latest != null && !latest.equals(toast)) System.out.println("Toast: " + latest);
            toast = latest;
        }

        /** What the system and the user would do: grant, start and stop services, start the engine, run due jobs. */
        private void phone() {
            // Grants every requested permission and reports them all granted to the activity, as a
            // user tapping allow would.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != asked) {
                asked = request;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            // Drains all started-service intents; only a ListenService start while none runs is
            // built, created and given a start command, and the others are dropped.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
                if (listen == null && started.getComponent().getClassName().equals(ListenService.class.getName()))
                    listen = Robolectric.buildService(ListenService.class, started).create().startCommand(0, 1);
            // A stop request or stopSelf destroys the service and clears listen, so a later start
            // builds a new one.
            for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; )
                if (listen != null && stopped.getComponent().getClassName().equals(ListenService.class.getName())) { listen.destroy(); listen = null; }
            if (listen != null && shadowOf(listen.get()).isStoppedBySelf()) { listen.destroy(); listen = null; }
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // New texts are taken from the old engine before switching below, so nothing it spoke
            // is lost when a new instance appears.
            if (speech != null) {
                List<String> texts = shadowOf(speech).getSpokenTextList();
                spoken.addAll(texts.subList(heard, texts.size()));
                heard = texts.size();
            }
            // A new engine instance is reported as initialised successfully and its count restarts
            // at zero.
            if (engine != null && engine != speech) { speech = engine; heard = 0; shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS); }
            JobScheduler scheduler = app.getSystemService(JobScheduler.class);
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                // putIfAbsent keeps the first-seen time, so the delay counts from when phone()
                // first saw the job.
                due.putIfAbsent(job, System.currentTimeMillis() + job.getMinLatencyMillis());
                // A due job waits while a SyncJob pass is busy and is retried on a later call;
                // otherwise it is cancelled and one pass runs directly with null job parameters.
                if (due.get(job) <= System.currentTimeMillis() && !SyncJob.busy) {
                    scheduler.cancel(job.getId());
                    Robolectric.buildService(SyncJob.class).create().get().onStartJob(null);
                }
            }
        }

        /**
         * Visible views of the window in depth-first order, each parent before its children.
         */
        private List<View> shown() {
            List<View> views = new java.util.ArrayList<>();
            collect(activity.getWindow().getDecorView(), views);
            return views;
        }

        private static void collect(View view, List<View> out) {
            // isShown is false when the view or any ancestor is hidden, so a hidden subtree is
            // skipped whole.
            if (!view.isShown()) return;
            out.add(view);
            if (view instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), out);
        }

        private View find(String hint) {
            for (View view : shown())
                if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).contains(hint)) return view;
            return null;
        }

        /** The first shown text that is the whole of text, else the first that holds it. */
        private View target(String text) {
            View holder = null;
            for (View view : shown()) {
                // Editable fields are skipped, so their typed content cannot be tapped.
                if (!(view instanceof TextView) || view instanceof EditText) continue;
                String shown = ((TextView) view).getText().toString();
                // An exact match wins at once; e.g. tapping "Save" with "Save all" shown first and
                // then "Save" picks "Save".
                if (shown.equals(text)) return view;
                if (holder == null && shown.contains(text)) holder = view;
            }
            return holder;
        }
    }
}
