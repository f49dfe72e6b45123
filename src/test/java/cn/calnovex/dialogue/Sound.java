/*
 * Builds test audio and a fake microphone: speech renders text with espeak-ng and sox into 16 kHz
 * mono 16-bit samples, hear installs a Robolectric AudioRecord source that plays them, and await
 * polls a condition until it yields a value.
 */
package cn.calnovex.dialogue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAudioRecord;

/** Test helpers: speech made by espeak-ng, a microphone that hears it. */
final class Sound {
    static short[] speech(String voice, String text) throws Exception {
        File raw = File.createTempFile("speech", ".raw"), wav = File.createTempFile("speech", ".wav");
        run("espeak-ng", "-v", voice, "-w", wav.getPath(), text);
        run("sox", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed", "-t", "raw", raw.getPath());
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(raw.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Read as little-endian 16-bit, two bytes per sample.
        short[] pcm = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(pcm);
        return pcm;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Drains the merged output so the process cannot block on a full pipe before waitFor; a
        // nonzero exit throws naming the command.
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command));
    }

    /** The microphone hears pcm (again and again when looped), then silence. */
    static void hear(short[] pcm, boolean loop) {
        // A one-element array so the lambda can advance it; one counter serves every source this
        // provider makes.
        long[] position = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] dst, int offset, int length, boolean blocking) {
                // Looping wraps with the modulo, otherwise zeros follow the end; unlike Phone's
                // source there is no sleep, so reads return at once.
                for (int i = 0; i < length; i++, position[0]++)
                    dst[offset + i] = loop || position[0] < pcm.length ? pcm[(int) (position[0] % pcm.length)] : 0;
                return length;
            }
        });
    }

    static <T> T await(Callable<T> value) throws Exception {
        // Polls every 50 ms for up to 120 s; null means not yet.
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T result = value.call();
            if (result != null) return result;
        }
        throw new AssertionError("timed out");
    }
}
