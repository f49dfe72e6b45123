/*
 * Builds a 192-value speaker voiceprint from a recording and its turn list, using a bundled ONNX
 * model. The constructor copies the model asset into app storage when needed and opens a
 * single-threaded session. samples picks up to three long stretches where only the given speaker
 * talks. extract reads each stretch, screens its level and clipping, turns it into features
 * through SpeakerFeatures, runs the model, and averages the unit-length results once it has
 * checked that they agree. close releases the session.
 */
package cn.calnovex.dialogue;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpeakerModel implements AutoCloseable {
    /**
     * Also serves as the cached model's file name, so changing it makes the constructor copy the
     * asset again.
     */
    public static final String VERSION = "campplus-zh-f682b514-v1";
    private final OrtEnvironment environment = OrtEnvironment.getEnvironment();
    private final OrtSession session;

    public SpeakerModel(Context context) throws Exception {
        File model = new File(context.getNoBackupFilesDir(), VERSION + ".onnx");
        // A missing file, or one that is not the expected size such as a partial copy, is replaced
        // from the asset.
        if (!model.isFile() || model.length() != 28_281_138L) {
            File temporary = new File(model.getPath() + ".tmp");
            try (InputStream input = context.getAssets().open("speaker_campplus.onnx");
                 OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[32_768];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            }
            // Writing under a temporary name and then renaming means the final name only points at
            // a finished copy.
            if (!temporary.renameTo(model)) throw new IOException("声纹模型初始化失败");
        }
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            options.setIntraOpNumThreads(1);
            options.setInterOpNumThreads(1);
            session = environment.createSession(model.getAbsolutePath(), options);
        }
    }

    public static final class Sample {
        public final long start;
        public final long end;

        public Sample(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    public static List<Sample> samples(JSONArray turns, String speaker) {
        ArrayList<Sample> candidates = new ArrayList<>();
        // Null turns or the speaker "unknown" yield an empty list, which extract then reports as
        // too little speech.
        if (turns == null || speaker.equals("unknown")) return candidates;
        for (int index = 0; index < turns.length(); index++) {
            JSONObject turn = turns.optJSONObject(index);
            if (turn == null || !speaker.equals(turn.optString("speaker"))) continue;
            // Trims 80 from both ends and caps the length at 6000 past the new start: a turn from
            // 1000 to 9000 becomes 1080 to 7080, while 1000 to 2900 shrinks to 1740 and is dropped
            // by the 1800 minimum.
            long start = Math.max(0, turn.optLong("start")) + 80;
            long end = Math.min(turn.optLong("end") - 80, start + 6_000);
            if (end - start < 1_800) continue;
            boolean overlapped = false;
            for (int other = 0; other < turns.length(); other++) {
                JSONObject otherTurn = turns.optJSONObject(other);
                if (otherTurn == null || speaker.equals(otherTurn.optString("speaker"))) continue;
                // Two ranges overlap when the later start comes before the earlier end, so ranges
                // that only touch do not count.
                if (Math.max(start, otherTurn.optLong("start")) < Math.min(end, otherTurn.optLong("end"))) {
                    overlapped = true;
                    break;
                }
            }
            if (!overlapped) candidates.add(new Sample(start, end));
        }
        // Longest candidates first, so the greedy pass below keeps the longest stretches that do
        // not overlap one another.
        Collections.sort(candidates, (a, b) ->
                Long.compare(b.end - b.start, a.end - a.start));
        ArrayList<Sample> result = new ArrayList<>();
        for (Sample candidate : candidates) {
            boolean overlaps = false;
            for (Sample chosen : result)
                if (Math.max(chosen.start, candidate.start) < Math.min(chosen.end, candidate.end)) {
                    overlaps = true;
                    break;
                }
            if (!overlaps) result.add(candidate);
            if (result.size() == 3) break;
        }
        return result;
    }

    public float[] extract(File audio, JSONArray turns, String speaker, boolean confirmLowCoverage) throws Exception {
        if (!audio.isFile()) throw new IOException("需要手机上保留原始录音，示例文字不能建立声纹");
        List<float[]> vectors = new ArrayList<>();
        long usableSpeechMilliseconds = 0;
        for (Sample chosen : samples(turns, speaker)) {
            float[] pcm = VoiceAudio.read(audio, chosen.start, chosen.end);
            double energy = 0;
            int clipped = 0;
            for (float value : pcm) {
                energy += value * value;
                if (Math.abs(value) > .99) clipped++;
            }
            // Skips stretches whose RMS level is under 0.002 or where more than a tenth of the
            // samples are near full scale.
            if (Math.sqrt(energy / pcm.length) < .002 || clipped > pcm.length / 10) continue;
            // Wraps the frames in a batch of one, giving the model a [1][frames][80] input under
            // the name "x".
            float[][][] input = {SpeakerFeatures.compute(pcm, true)};
            try (OnnxTensor tensor = OnnxTensor.createTensor(environment, input);
                 OrtSession.Result result = session.run(Collections.singletonMap("x", tensor))) {
                float[][] rawEmbeddings = (float[][]) result.get(0).getValue();
                float[] vector = SpeakerFeatures.normalized(rawEmbeddings[0]);
                if (vector.length != 192) throw new IOException("声纹模型输出不匹配");
                vectors.add(vector);
                // Dividing the sample count by 16 gives milliseconds at 16 kHz: 32000 samples
                // count as 2000 ms.
                usableSpeechMilliseconds += pcm.length / 16;
            }
        }
        // Needs 3000 ms of usable speech in total, or 6000 ms when confirmLowCoverage is set.
        if (usableSpeechMilliseconds < (confirmLowCoverage ? 6_000 : 3_000) || vectors.isEmpty())
            throw new IOException(confirmLowCoverage
                    ? "需要至少 6 秒清晰独说片段（每句至少约 2 秒），请换一段录音"
                    : "可用独说声音不足，待手动确认");
        // Every pair of kept vectors must score at least 0.50; a single outlier rejects the whole
        // set rather than being left out.
        for (int left = 0; left < vectors.size(); left++) {
            for (int right = left + 1; right < vectors.size(); right++)
                if (SpeakerFeatures.similarity(vectors.get(left), vectors.get(right)) < .50f)
                    throw new IOException("这组声音不够一致，请先检查人物是否分错或有人抢话");
        }
        float[] mean = new float[192];
        for (float[] vector : vectors)
            for (int index = 0; index < mean.length; index++) mean[index] += vector[index];
        // The sum of unit vectors is not unit length, so it is normalized again; the sum's
        // direction equals the mean's.
        return SpeakerFeatures.normalized(mean);
    }

    @Override
    public void close() throws OrtException {
        session.close();
    }
}
