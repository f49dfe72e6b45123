/*
 * Loads an ONNX model from the app's assets into a single-threaded session, then scores 512-sample
 * 16-bit PCM windows one call at a time and returns the model's first output value. A recurrent
 * state and the last 64 samples of the previous window carry over between calls, so windows must
 * come in order and one instance serves one stream.
 */
package cn.calnovex.dialogue;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.Map;

/** Voice activity detector for 16 kHz 512-sample windows, run from a bundled ONNX model asset. */
public final class Vad implements AutoCloseable {
  private final OrtEnvironment env = OrtEnvironment.getEnvironment();
  private final OrtSession session;
  /**
   * Starts as zeros and is replaced by the model's second output after each successful run.
   */
  private float[][][] state = new float[2][1][128];
  /**
   * Normalized tail of the previous window, prefixed to the next input; zeros before the first
   * call.
   */
  private final float[] context = new float[64];

  public Vad(Context ctx) throws Exception {
    var out = new ByteArrayOutputStream();
    try (InputStream in = ctx.getAssets().open("silero_vad.onnx")) {
      var b = new byte[8192];
      for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
    }
    try (OrtSession.SessionOptions o = new OrtSession.SessionOptions()) {
      o.setIntraOpNumThreads(1);
      o.setInterOpNumThreads(1);
      session = env.createSession(out.toByteArray(), o);
    }
  }

  /**
   * Needs at least 512 samples in pcm; any beyond index 511 are ignored.
   */
  public float accept(short[] pcm) throws OrtException {
    var x = new float[576];
    System.arraycopy(context, 0, x, 0, 64);
    // Scales to roughly [-1, 1): -32768 becomes -1.0 and 32767 about 0.99997.
    for (int i = 0; i < 512; i++) x[64 + i] = pcm[i] / 32768f;
    // Keeps x[512..575], the last 64 samples of this window, for the next call.
    System.arraycopy(x, 512, context, 0, 64);
    try (var input = OnnxTensor.createTensor(env, FloatBuffer.wrap(x), new long[] {1, 576});
        var st = OnnxTensor.createTensor(env, state);
        var sr = OnnxTensor.createTensor(env, LongBuffer.wrap(new long[] {16000}), new long[0]);
        var r = session.run(Map.of("input", input, "state", st, "sr", sr))) {
      var p = (float[][]) r.get(0).getValue();
      // Only updated after run succeeds, so a failed call leaves the previous state.
      state = (float[][][]) r.get(1).getValue();
      return p[0][0];
    }
  }

  @Override
  public void close() throws OrtException {
    session.close();
  }
}
