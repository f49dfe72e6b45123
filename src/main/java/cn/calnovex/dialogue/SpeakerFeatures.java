/*
 * Turns 16 kHz mono PCM into per-frame log mel filterbank features, and compares the speaker
 * embeddings a model produces from them. A static block builds a shared window curve and 80
 * triangular mel filters once. compute frames the signal, cleans and windows each frame, runs the
 * in-place radix-2 fft, and sums the filtered power per band. normalized scales an embedding to
 * unit length, similarity takes the dot product of two embeddings, and bestMatch uses that score
 * to pick one enrolled speaker or none.
 */
package cn.calnovex.dialogue;

// 声纹特征需与 speaker_campplus.onnx 的输入一致：
// 16kHz、25ms/10ms 分帧、512点FFT、80维 fbank，可选逐维均值中心化。
public final class SpeakerFeatures {
    private static final int BINS = 80;
    private static final int WINDOW = 400;
    private static final int SHIFT = 160;
    private static final int FFT = 512;
    /**
     * Weights for each sample of a frame: a Hann curve raised to the power 0.85, filled in the
     * static block.
     */
    private static final double[] WINDOW_WEIGHTS = new double[WINDOW];
    /**
     * Filter weights indexed by band and FFT bin; bin b sits at b * 16000 / 512 = 31.25 * b Hz.
     */
    private static final double[][] FILTERS = new double[BINS][FFT / 2 + 1];

    static {
        for (int i = 0; i < WINDOW; i++)
            WINDOW_WEIGHTS[i] = Math.pow(0.5 - 0.5 * Math.cos(2 * Math.PI * i / (WINDOW - 1)), 0.85);
        double minMel = mel(20), maxMel = mel(7600);
        // Band edges are spaced evenly in mel between 20 Hz and 7600 Hz; dividing by BINS + 1
        // leaves room for the outer edges, so band k spans minMel + k*step to minMel + (k+2)*step
        // and peaks halfway.
        double step = (maxMel - minMel) / (BINS + 1);
        for (int band = 0; band < BINS; band++)
            for (int bin = 0; bin < FFT / 2; bin++) {
                double frequency = bin * 16000d / FFT, value = mel(frequency);
                double left = minMel + band * step;
                double center = left + step;
                double right = center + step;
                // Bins outside the band keep their zero weight; inside it, the weight rises
                // linearly to 1 at the center and falls back to 0 at the right edge.
                if (value <= left || value >= right) continue;
                FILTERS[band][bin] = value <= center
                        ? (value - left) / step
                        : (right - value) / step;
            }
    }

    private static double mel(double hz) {
        // Natural-log mel scale; for example mel(700) = 1127 * ln 2, about 781.
        return 1127d * Math.log1p(hz / 700d);
    }

    public static float[][] compute(float[] pcm, boolean centerEachBin) {
        if (pcm.length < WINDOW) throw new IllegalArgumentException("声音片段太短");
        // One frame per 160-sample shift, rounded to the nearest: 16000 samples give (16000 + 80)
        // / 160 = 100 frames.
        int frames = (pcm.length + SHIFT / 2) / SHIFT;
        float[][] result = new float[frames][BINS];
        double[] mean = new double[BINS];
        for (int frame = 0; frame < frames; frame++) {
            double[] real = new double[FFT], imaginary = new double[FFT];
            // Each 400-sample window is centered on the middle of its shift, so frame 0 starts at
            // 80 - 200 = -120 and needs samples from before the clip.
            int start = frame * SHIFT + SHIFT / 2 - WINDOW / 2;
            double dcOffset = 0;
            for (int i = 0; i < WINDOW; i++) {
                int source = start + i;
                // 越界时按边缘镜像取样
                while (source < 0 || source >= pcm.length)
                    source = source < 0 ? -source - 1 : pcm.length * 2 - source - 1;
                real[i] = pcm[source];
                dcOffset += real[i];
            }
            dcOffset /= WINDOW;
            // 去直流 → 预加重 0.97 → 加窗。
            for (int i = 0; i < WINDOW; i++) real[i] -= dcOffset;
            // Running backwards lets each sample subtract 0.97 times the unmodified previous one;
            // the first sample has no predecessor and is scaled by 1 - 0.97 instead.
            for (int i = WINDOW - 1; i > 0; i--) real[i] -= 0.97 * real[i - 1];
            real[0] *= 0.03;
            for (int i = 0; i < WINDOW; i++) real[i] *= WINDOW_WEIGHTS[i];
            // Only the first 400 entries are nonzero, so the rest of the 512 acts as zero padding,
            // and imaginary is all zero on entry.
            fft(real, imaginary);
            for (int band = 0; band < BINS; band++) {
                double energy = 0;
                for (int bin = 0; bin < FFT / 2; bin++)
                    energy += FILTERS[band][bin]
                            * (real[bin] * real[bin] + imaginary[bin] * imaginary[bin]);
                // The floor keeps the log finite when a band has no energy, as in digital silence.
                result[frame][band] = (float) Math.log(Math.max(1.1920928955078125e-07, energy));
                mean[band] += result[frame][band];
            }
        }
        // Subtracting each band's mean over the whole clip removes a constant offset per band;
        // SpeakerModel passes true here.
        if (centerEachBin)
            for (int frame = 0; frame < frames; frame++)
                for (int band = 0; band < BINS; band++) result[frame][band] -= (float) (mean[band] / frames);
        return result;
    }

    private static void fft(double[] real, double[] imaginary) {
        // Bit-reversal permutation; only real is swapped because the only caller passes an
        // all-zero imaginary array.
        for (int i = 1, j = 0; i < FFT; i++) {
            for (int bit = FFT >> 1; ((j ^= bit) & bit) == 0; bit >>= 1) ;
            if (i < j) {
                double swap = real[i];
                real[i] = real[j];
                real[j] = swap;
            }
        }
        // Butterfly passes over blocks of 2, 4, up to 512 points; within a block the twiddle
        // factor is advanced by multiplying with a fixed complex step instead of calling cos and
        // sin for every index.
        for (int len = 2; len <= FFT; len <<= 1) {
            double angle = -2 * Math.PI / len, stepReal = Math.cos(angle), stepImag = Math.sin(angle);
            for (int start = 0; start < FFT; start += len) {
                double cosine = 1, sine = 0;
                for (int i = 0; i < len / 2; i++) {
                    int even = start + i, odd = even + len / 2;
                    double oddReal = real[odd] * cosine - imaginary[odd] * sine;
                    double oddImaginary = real[odd] * sine + imaginary[odd] * cosine;
                    real[odd] = real[even] - oddReal;
                    imaginary[odd] = imaginary[even] - oddImaginary;
                    real[even] += oddReal;
                    imaginary[even] += oddImaginary;
                    double nextCos = cosine * stepReal - sine * stepImag;
                    sine = cosine * stepImag + sine * stepReal;
                    cosine = nextCos;
                }
            }
        }
    }

    public static float[] normalized(float[] embedding) {
        double sum = 0;
        for (float value : embedding) {
            if (!Float.isFinite(value))
                throw new IllegalArgumentException("声纹数据无效");
            sum += value * value;
        }
        // Rejects vectors whose squared length is effectively zero, which would otherwise make the
        // division below blow up.
        if (sum < 1e-12)
            throw new IllegalArgumentException("未取得有效声纹");
        // Scales a copy, so the caller's array is left as it was.
        float[] result = embedding.clone();
        double norm = Math.sqrt(sum);
        for (int i = 0; i < result.length; i++) result[i] /= norm;
        return result;
    }

    /**
     * Gives the cosine similarity only when both inputs are already unit length, as normalized
     * returns them; arrays of different lengths get the lowest score, -1.
     */
    public static float similarity(float[] left, float[] right) {
        if (left.length != right.length)
            return -1;
        double result = 0;
        for (int i = 0; i < left.length; i++) result += left[i] * right[i];
        // Clamping absorbs rounding that could push the dot product of two unit vectors slightly
        // past 1 or -1.
        return (float) Math.max(-1, Math.min(1, result));
    }

    public static int bestMatch(float[] value, float[][] speakers) {
        int bestIndex = -1;
        float best = -1;
        float second = -1;
        for (int i = 0; i < speakers.length; i++) {
            float score = similarity(value, speakers[i]);
            // Tracks the top two scores in one pass; a score equal to best lands in second, so a
            // tie gives a gap of zero and no match.
            if (score > best) {
                second = best;
                best = score;
                bestIndex = i;
            } else if (score > second) {
                second = score;
            }
        }
        // 需同时满足绝对阈值与候选间差距。
        return bestIndex >= 0 && best >= .70f && best - second >= .08f
                ? bestIndex
                : -1;
    }
}
