/*
 * Marks speech segments in a stream of 16 kHz audio from per-frame levels: eight consecutive
 * voiced frames open a segment. The segment closes after the configured silence or at the maximum
 * length. Callers pass each frame's level and sample count to accept and act on the returned
 * event.
 */
package cn.calnovex.dialogue;

public final class SegmentGate
{
    public enum Event { NONE, START, END, LIMIT }
    private final long silenceSamples;
    private final long maxSamples;
    private long position;
    private long start;
    private long lastSpeech;
    private boolean active;
    private int voicedFrames;

    public SegmentGate(int silenceSeconds, int maxSeconds)
    {
        silenceSamples = silenceSeconds * 16000L;
        maxSamples = maxSeconds * 16000L;
    }

    public Event accept(float level, int count)
    {
        position += count;
        // Lower threshold while a segment is active, for hysteresis.
        boolean voiced = level >= (active ? 0.35f : 0.50f);
        voicedFrames = voiced ? voicedFrames + 1 : 0;
        if (voiced) lastSpeech = position;
        if (!active && voicedFrames >= 8) { active = true; start = position; return Event.START; }
        // Silence is tested before the length limit, so END wins when both apply to one frame.
        if (active && position - lastSpeech >= silenceSamples) { active = false; voicedFrames = 0; return Event.END; }
        if (active && position - start >= maxSamples) { active = false; voicedFrames = 0; return Event.LIMIT; }
        return Event.NONE;
    }

    public boolean isActive() { return active; }
}
