/*
 * Reads a time range from a 16 kHz mono 16-bit PCM WAV file as floats in [-1, 1). It walks the
 * RIFF chunks, checks the fmt chunk, stops at the data chunk, then clips the range to that chunk's
 * declared size.
 */
package cn.calnovex.dialogue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class VoiceAudio {
  /** Reads the samples between two millisecond offsets of a 16 kHz mono 16-bit WAV file. */
  public static float[] read(File file, long startMs, long endMs) throws IOException {
    // Ranges must start at zero or later, be non-empty and last at most 12 seconds.
    if (startMs < 0 || endMs <= startMs || endMs - startMs > 12_000) throw new IOException("声音片段长度无效");
    try (var f = new RandomAccessFile(file, "r")) {
      var head = new byte[12];
      f.readFully(head);
      if (!new String(head, 0, 4, "ASCII").equals("RIFF")
          || !new String(head, 8, 4, "ASCII").equals("WAVE")) throw new IOException("");
      long offset = -1, size = 0;
      boolean ok = false;
      while (f.getFilePointer() + 8 <= f.length()) {
        var h = new byte[8];
        f.readFully(h);
        var name = new String(h, 0, 4, "ASCII");
        size = Integer.toUnsignedLong(ByteBuffer.wrap(h, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // Chunks with an odd size carry one pad byte, hence size & 1.
        long next = f.getFilePointer() + size + (size & 1);
        // Allows one byte past the end, for a final odd-sized chunk whose pad byte is missing.
        if (next > f.length() + 1) throw new IOException("录音文件不完整");
        if (name.equals("fmt ")) {
          if (size < 16) throw new IOException("无效音频格式");
          var fmt =
              ByteBuffer.wrap(new byte[16]).order(ByteOrder.LITTLE_ENDIAN);
          f.readFully(fmt.array());
          // Needs format tag 1, one channel, 16000 Hz and 16 bits per sample; the fmt chunk must
          // come before data, since the loop ends at data.
          ok =
              fmt.getShort(0) == 1 && fmt.getShort(2) == 1 && fmt.getInt(4) == 16_000 && fmt.getShort(14) == 16;
        }
        else if (name.equals("data")) {
          offset = f.getFilePointer();
          break;
        }
        f.seek(next);
      }
      if (!ok || offset < 0) throw new IOException("");
      // 16 samples per millisecond: startMs 1000 and endMs 3000 give first 16000 and count 32000,
      // unless the data chunk holds fewer than 48000 samples.
      long first = startMs * 16, count = Math.max(0, Math.min(endMs * 16, size / 2) - first);
      // Anything under one second of samples fails, including a start past the data's end.
      if (count < 16_000) throw new IOException("可用声音片段太短");
      var bytes = new byte[(int) count * 2];
      f.seek(offset + first * 2);
      f.readFully(bytes);
      var in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
      var out = new float[bytes.length / 2];
      for (int i = 0; i < out.length; i++) out[i] = in.getShort() / 32768f;
      return out;
    }
  }
}
