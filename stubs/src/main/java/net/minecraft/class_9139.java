// Stand-in for Minecraft's packet codec: encodes a value into a buffer and decodes it back.
package net.minecraft;

public interface class_9139<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    static <B, V> class_9139<B, V> method_56438(Encoder<B, V> encoder, Decoder<B, V> decoder) {
        return new class_9139<>() {
            @Override
            public V decode(B buffer) {
                return decoder.decode(buffer);
            }

            @Override
            public void encode(B buffer, V value) {
                encoder.encode(value, buffer);
            }
        };
    }

    interface Encoder<B, V> {
        void encode(V value, B buffer);
    }

    interface Decoder<B, V> {
        V decode(B buffer);
    }
}
