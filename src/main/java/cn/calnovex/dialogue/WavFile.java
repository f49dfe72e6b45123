/*
 * Writes 16 kHz mono 16-bit PCM to a WAV file. It reserves a 44-byte header, appends samples, and
 * rewrites the header with the current data length on checkpoint and close. After each operation
 * the file pointer is left at the end of the data, so the next write appends. repair rebuilds the
 * header of a file that was never closed.
 */
package cn.calnovex.dialogue;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WavFile implements Closeable {
  private final RandomAccessFile file;
  /**
   * Bytes of PCM after the header, two per sample.
   */
  private long size;

  public WavFile(File output) throws IOException {
    file = new RandomAccessFile(output, "rw");
    // Drops any earlier content and writes a zeroed placeholder header.
    file.setLength(0);
    file.write(new byte[44]);
  }

  public void write(short[] pcm, int count) throws IOException {
    var buffer = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (var i = 0; i < count; i++) buffer.putShort(pcm[i]);
    file.write(buffer.array());
    size += (long) count * 2;
  }

  /** Duration of the PCM written so far, in milliseconds. */
  public long durationMs() {
    // 32000 bytes per second, so 48000 bytes gives 1500 ms.
    return size * 1000 / 32_000;
  }

  /** Truncates the recording to at most the given length in milliseconds. */
  public void trimToMs(long ms) throws IOException {
    // Only shrinks: 2500 ms caps the data at 80000 bytes, and a negative value empties it.
    size = Math.min(size, Math.max(0, ms) * 32L);
    file.setLength(44 + size);
    file.seek(44 + size);
  }

  public void checkpoint() throws IOException {
    header(file, size);
    // header leaves the pointer at byte 44, so move back to the end of the data.
    file.seek(44 + size);
  }

  @Override
  public void close() throws IOException {
    try {
      checkpoint();
    } finally {
      file.close();
    }
  }

  /** Drops a trailing odd byte, rewrites the header and returns the duration in milliseconds. */
  public static long repair(File input) throws IOException {
    try (var f = new RandomAccessFile(input, "rw")) {
      // Rounds down to whole samples; a file shorter than 44 bytes gives 0 and is extended to a
      // bare header.
      long bytes = Math.max(0, f.length() - 44) / 2 * 2;
      f.setLength(44 + bytes);
      header(f, bytes);
      return bytes * 1000 / 32_000;
    }
  }

  private static void header(RandomAccessFile f, long size) throws IOException {
    var h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size is 36 plus the data bytes; the byte rate is 32000 and the block align is 2.
    h.put("RIFF".getBytes(StandardCharsets.US_ASCII))
        .putInt((int) (36 + size))
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
        .putInt(16)
        .putShort((short) 1)
        .putShort((short) 1)
        .putInt(16_000)
        .putInt(32_000)
        .putShort((short) 2)
        .putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII))
        .putInt((int) size);
    f.seek(0);
    f.write(h.array());
  }
}
