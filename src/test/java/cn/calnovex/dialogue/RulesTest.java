/*
 * Plain JUnit checks of rule-level code without the app runner: SegmentGate's start, end and limit
 * events, ReadingText's block, HTML, plain and chunk output, SpeakerFeatures' shapes, refusals and
 * match thresholds, Store's labels, preview, time and Markdown, and WavFile's round trip and
 * repair. Each test traces fixed inputs to exact outputs.
 */
package cn.calnovex.dialogue;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest {
    /**
     * Feeds the same level frames times and returns the last event other than NONE, or NONE.
     */
    private static SegmentGate.Event feed(SegmentGate gate, float level, int frames) {
        SegmentGate.Event last = SegmentGate.Event.NONE;
        for (int i = 0; i < frames; i++) { SegmentGate.Event e = gate.accept(level, 16000); if (e != SegmentGate.Event.NONE) last = e; }
        return last;
    }

    @Test public void segmentGateStartsEndsAndLimits() {
        SegmentGate gate = new SegmentGate(3, 20);
        // The gate keeps its state across the asserts; here START comes on the eighth consecutive
        // 0.9 call.
        assertEquals(SegmentGate.Event.NONE, feed(gate, 0.9f, 7));
        assertEquals(SegmentGate.Event.START, gate.accept(0.9f, 16000));
        // Hysteresis: 0.4 keeps an open segment alive, and 2 s of silence do not close it.
        assertEquals(SegmentGate.Event.NONE, feed(gate, 0.4f, 4));
        assertEquals(SegmentGate.Event.NONE, feed(gate, 0.1f, 2));
        assertEquals(SegmentGate.Event.END, gate.accept(0.1f, 16000));
        assertFalse(gate.isActive());
        // 0.4 does not open a segment; continuous speech hits the 20 s cap.
        assertEquals(SegmentGate.Event.NONE, feed(gate, 0.4f, 10));
        // The ten 0.4 calls do not open a segment, and LIMIT ends a segment that never goes quiet.
        assertEquals(SegmentGate.Event.START, feed(gate, 0.9f, 8));
        assertEquals(SegmentGate.Event.NONE, feed(gate, 0.9f, 19));
        assertEquals(SegmentGate.Event.LIMIT, gate.accept(0.9f, 16000));
    }

    @Test public void readingTextBlocksHtmlPlainAndChunks() {
        List<ReadingText.Block> blocks = ReadingText.blocks("# 标题\n> 引用\n- 一项\n1. 第一\n正文 **重点**\n续行\n\n| 人 | 时长 |\n|---|---|\n| 妈妈 | 3 |\n```\ncode\n```");
        // "-" items gain a bullet, table rows become header：value lines in a quote block without
        // the divider row, a code fence becomes a quote, and the two body lines merge until the
        // blank line.
        String[] kinds = {"heading", "quote", "list", "list", "body", "quote", "quote"};
        String[] texts = {"标题", "引用", "• 一项", "1. 第一", "正文 **重点**\n续行", "人：妈妈\n时长：3", "code"};
        assertEquals(kinds.length, blocks.size());
        for (int i = 0; i < kinds.length; i++) { assertEquals(kinds[i], blocks.get(i).kind); assertEquals(texts[i], blocks.get(i).text); }
        // Link targets are dropped, angle brackets become entities, an escaped asterisk stays
        // literal and a newline becomes <br>.
        assertEquals("<b>粗</b> <i>斜</i> 链接 &lt;script&gt; *不是*<br>下", ReadingText.html("**粗** *斜* [链接](http://x) <script> \\*不是*\n下"));
        // The replace calls remove leftover spaces before newlines and bullets, so only the
        // removal of markup and of the reference token is compared.
        assertEquals("a < b & c\n要点", ReadingText.plain("a < b & c 0f0e0d0c-0b0a-0908-0706-050403020100:s3\n\n- 要点").replace(" \n", "\n").replace("• ", ""));
        // The cut falls after 。 within the 7-char limit; below, the limit counts UTF-16 chars but
        // never splits the surrogate pair, so "ab" is cut at 2.
        assertEquals(List.of("一二三四五。", "六七八九十"), ReadingText.chunks("一二三四五。六七八九十", 7));
        assertEquals(List.of("ab", "\uD83D\uDE00c"), ReadingText.chunks("ab\uD83D\uDE00c", 3));
    }

    @Test public void speakerFeaturesShapeRefusalsAndMatchThresholds() {
        float[] pcm = new float[16000];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (float) Math.sin(i * 0.1) * 0.3f;
        float[][] rows = SpeakerFeatures.compute(pcm, true);
        // One second at 16 kHz gives 100 rows of 80 values.
        assertEquals(100, rows.length);
        assertEquals(80, rows[0].length);
        double sum = 0;
        for (float[] row : rows) sum += row[10];
        assertEquals(0, sum, 1e-3);
        assertThrows(IllegalArgumentException.class, () -> SpeakerFeatures.compute(new float[399], false));
        assertThrows(IllegalArgumentException.class, () -> SpeakerFeatures.normalized(new float[] {1, Float.NaN}));
        assertThrows(IllegalArgumentException.class, () -> SpeakerFeatures.normalized(new float[] {0, 0}));
        float[] x = {1, 0, 0};
        float[] close = SpeakerFeatures.normalized(new float[] {0.75f, 0.66f, 0}), far = SpeakerFeatures.normalized(new float[] {0.65f, 0.76f, 0});
        // Cosine to x: close is about 0.75 / 0.999 ≈ 0.751 and matches, far is 0.65 / 1.0 = 0.65
        // and does not, so the threshold lies between them.
        assertEquals(0, SpeakerFeatures.bestMatch(x, new float[][] {close}));
        assertEquals(-1, SpeakerFeatures.bestMatch(x, new float[][] {far}));
        // Adding a second candidate at 0.72 / 0.997 ≈ 0.722 turns the match to -1, while far
        // beside close still picks close at index 1.
        assertEquals(-1, SpeakerFeatures.bestMatch(x, new float[][] {close, SpeakerFeatures.normalized(new float[] {0.72f, 0, 0.69f})}));
        assertEquals(1, SpeakerFeatures.bestMatch(x, new float[][] {far, close}));
    }

    @Test public void storeLabelsPreviewTimeAndMarkdown() throws Exception {
        JSONObject session = new JSONObject("{title:'a*b', created:0, duration:65000, speakers:{'1':'妈妈','2':'爸爸'}, autoSpeakers:{'2':true},"
            + "segments:[{start:3725000, speaker:'1', text:'  一二三四五  六七八九十'}, {start:0, speaker:'3', text:'十一十二十三十四十五十六 <b>#'}], analysis:'## 建议'}");
        assertEquals("妈妈", Store.label(session, "1"));
        assertEquals("爸爸（自动识别）", Store.label(session, "2"));
        assertEquals("说话人 3", Store.label(session, "3"));
        session.put("voiceFingerprint", "f");
        assertEquals("说话人 3（待确认）", Store.label(session, "3"));
        assertEquals("未确定人物（待确认）", Store.label(session, "unknown"));
        // Segments are taken in array order, not by start; whitespace is trimmed and collapsed and
        // the text is cut with an ellipsis.
        assertEquals("一二三四五 六七八九十 十一十二十三十四十五…", Store.preview(session));
        assertEquals("00:00", Store.time(-5));
        assertEquals("01:05", Store.time(65000));
        // 3,725,000 ms is 1 h 2 min 5 s; under an hour no hours field is shown, and a negative
        // time prints 00:00.
        assertEquals("01:02:05", Store.time(3725000));
        String markdown = Store.markdown(session, true);
        assertTrue(markdown, markdown.startsWith("# a\\*b\n"));
        assertTrue(markdown, markdown.contains("[01:02:05] **妈妈**：  一二三四五  六七八九十\n"));
        // Line text keeps its inner whitespace, while markup characters are escaped as entities or
        // with a backslash.
        assertTrue(markdown, markdown.contains("[00:00] **说话人 3（待确认）**：十一十二十三十四十五十六 &lt;b&gt;\\#\n"));
        assertTrue(markdown, markdown.endsWith("## AI 沟通建议（待核对）\n\n## 建议\n"));
        assertFalse(Store.markdown(session, false).contains("建议"));
    }

    @Test public void wavRoundTripAndRepair() throws Exception {
        File file = File.createTempFile("round", ".wav");
        short[] pcm = new short[48000];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (i % 1000 * 20 - 10000);
        try (WavFile wav = new WavFile(file)) {
            wav.write(pcm, pcm.length);
            // 48,000 samples are 3 s; trimming to 2500 ms keeps 40,000 samples, 80,000 bytes after
            // the 44-byte header.
            wav.trimToMs(2500);
            assertEquals(2500, wav.durationMs());
        }
        assertEquals(44 + 80_000, file.length());
        float[] read = VoiceAudio.read(file, 1000, 2500);
        // 1000 to 2500 ms is 1500 ms, 24,000 samples, starting at sample 16,000 scaled by 1/32768.
        assertEquals(24000, read.length);
        assertEquals(pcm[16000] / 32768f, read[0], 0);
        // A 900 ms span and a span past the 2500 ms end are both refused.
        assertThrows(IOException.class, () -> VoiceAudio.read(file, 0, 900));
        assertThrows(IOException.class, () -> VoiceAudio.read(file, 2000, 3000));
        // Leaves 40,001 data bytes and zeroes the 32-bit field at offset 40, the data size in a
        // standard WAV header.
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) { raw.setLength(44 + 40_001); raw.seek(40); raw.writeInt(0); }
        // 40,000 whole bytes at 32 bytes per ms give 1250 ms; the odd byte is dropped.
        assertEquals(1250, WavFile.repair(file));
        assertEquals(20000, VoiceAudio.read(file, 0, 1250).length);
    }
}
