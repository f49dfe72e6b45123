// STAND-IN for the CAM++ speaker model (speaker_campplus.onnx), which no registry here serves.
// Writes a small ONNX model with the same interface, input "x" float [1, T, 80] (fbank rows centred
// per band) and output float [1, 192], that computes a voice print from its input for real: the
// harmonic ripple across neighbouring bands (a band less the mean of its two neighbours), its
// variance over the frames per band, logged, centred across the bands and multiplied by a fixed
// 78 x 192 projection. A voice's pitch sets where that ripple lies, so windows of one voice agree
// and clearly different voices score apart. It is no real speaker model.
// Run: java stubs/SpeakerModelStub.java OUTPUT.onnx   (the build does this)
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class SpeakerModelStub {
    /** A protobuf message under construction. */
    static final class Message {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Message varint(int field, long value) { key(field, 0); raw(value); return this; }
        Message bytes(int field, byte[] value) { key(field, 2); raw(value.length); out.writeBytes(value); return this; }
        Message text(int field, String value) { return bytes(field, value.getBytes(StandardCharsets.UTF_8)); }
        Message message(int field, Message value) { return bytes(field, value.out.toByteArray()); }
        private void key(int field, int type) { raw((long) field << 3 | type); }
        private void raw(long value) {
            for (; (value & ~0x7FL) != 0; value >>>= 7) out.write((int) (value & 0x7F | 0x80));
            out.write((int) value);
        }
    }

    static Message node(String op, String output, Message attribute, String... inputs) {
        Message node = new Message();
        for (String input : inputs) node.text(1, input);
        node.text(2, output).text(3, output).text(4, op);
        return attribute == null ? node : node.message(5, attribute);
    }

    /** ReduceMean over axis 1 (opset 13 takes the axes as an attribute). */
    static Message mean(String output, String input, int keep) {
        Message node = node("ReduceMean", output, new Message().text(1, "axes").varint(8, 1).varint(20, 7), input);
        return node.message(5, new Message().text(1, "keepdims").varint(3, keep).varint(20, 2));
    }

    static Message tensor(String name, int type, long[] dims, ByteBuffer data) {
        Message tensor = new Message();
        for (long dim : dims) tensor.varint(1, dim);
        return tensor.varint(2, type).text(8, name).bytes(9, data.array());
    }

    static Message floats(String name, long[] dims, float... values) {
        ByteBuffer data = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) data.putFloat(value);
        return tensor(name, 1, dims, data);
    }

    static Message longs(String name, long value) {
        return tensor(name, 7, new long[] {1}, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value));
    }

    static Message value(String name, Object... dims) {
        Message shape = new Message();
        for (Object dim : dims) shape.message(1, dim instanceof String ? new Message().text(2, (String) dim) : new Message().varint(1, (Integer) dim));
        Message tensor = new Message().varint(1, 1).message(2, shape);
        return new Message().text(1, name).message(2, new Message().message(1, tensor));
    }

    public static void main(String[] args) throws Exception {
        float[] projection = new float[78 * 192];
        Random random = new Random(20240517L);
        for (int i = 0; i < projection.length; i++) projection[i] = (float) (random.nextGaussian() / Math.sqrt(78));
        Message graph = new Message().text(2, "voiceprint-stand-in");
        Message[] nodes = {
            node("Slice", "left", null, "x", "zero", "last", "band"),
            node("Slice", "middle", null, "x", "one", "end1", "band"),
            node("Slice", "right", null, "x", "two", "end2", "band"),
            node("Add", "sides", null, "left", "right"),
            node("Mul", "neighbours", null, "sides", "half"),
            node("Sub", "ripple", null, "middle", "neighbours"),
            node("Mul", "squared", null, "ripple", "ripple"),
            mean("variance", "squared", 0),
            node("Add", "floored", null, "variance", "epsilon"),
            node("Log", "logged", null, "floored"),
            mean("level", "logged", 1),
            node("Sub", "shape", null, "logged", "level"),
            node("MatMul", "embedding", null, "shape", "projection"),
        };
        for (Message node : nodes) graph.message(1, node);
        Message[] initializers = {
            floats("projection", new long[] {78, 192}, projection), floats("half", new long[0], 0.5f), floats("epsilon", new long[0], 1e-6f),
            longs("zero", 0), longs("one", 1), longs("two", 2), longs("last", 78), longs("end1", 79), longs("end2", 80), longs("band", 2),
        };
        for (Message initializer : initializers) graph.message(5, initializer);
        graph.message(11, value("x", 1, "T", 80)).message(12, value("embedding", 1, 192));
        Message model = new Message().varint(1, 7).text(2, "calnovex-stubs").message(8, new Message().text(1, "").varint(2, 13)).message(7, graph);
        try (FileOutputStream out = new FileOutputStream(args[0])) { model.out.writeTo(out); }
    }
}
