/*
 * Checks FrameCodec against its fixed layout of a 35-byte header followed by the payload. One test
 * round-trips extreme header values and a full-size payload. Another patches single header fields
 * of a valid encoding to build frames that decode must refuse. The last checks that encode refuses
 * a payload over MAX_CHUNK_BYTES.
 */
package dev.telrono.sinventory.client.network;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class FrameCodecTest {
    private static final int MAX = SinventoryNetwork.MAX_CHUNK_BYTES;

    private static byte[] good(int payloadLength) {
        return FrameCodec.encode(new ProtocolFrame(2, PacketType.HELLO, UUID.randomUUID(), 1, 3, new byte[payloadLength]));
    }

    private static byte[] patched(Consumer<ByteBuffer> patch) {
        // Patches start from a 4-byte payload, so the unpatched frame is 39 bytes long.
        byte[] data = good(4);
        patch.accept(ByteBuffer.wrap(data));
        return data;
    }

    @Test
    void roundTripKeepsEveryHeaderFieldAndThePayload() {
        byte[] payload = new byte[MAX];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 31);
        }
        UUID id = UUID.randomUUID();
        int last = SinventoryNetwork.MAX_CHUNKS - 1;
        // Version 0xFFFF and the highest index allowed by a count of MAX_CHUNKS probe the upper
        // end of those fields.
        byte[] data = FrameCodec.encode(new ProtocolFrame(0xFFFF, PacketType.ERROR, id, last, last + 1, payload));
        assertEquals(35 + MAX, data.length);

        ProtocolFrame frame = FrameCodec.decode(data);
        assertEquals(0xFFFF, frame.protocolVersion());
        assertEquals(PacketType.ERROR, frame.packetType());
        assertEquals(id, frame.transferId());
        assertEquals(last, frame.chunkIndex());
        assertEquals(last + 1, frame.chunkCount());
        assertArrayEquals(payload, frame.payload());
    }

    @Test
    void decodeRejectsMalformedFrames() {
        byte[] full = good(MAX);
        byte[] overMax = Arrays.copyOf(full, full.length + 1);
        // Offset 31 holds the payload length; the copy is one byte longer and declares MAX + 1, so
        // the length and the data agree but exceed the limit.
        ByteBuffer.wrap(overMax).putInt(31, MAX + 1);
        byte[] ok = good(4);

        // The cases are: a header one byte short, empty input, a different leading int,
        // packet-type bytes 3 and 0xFF at offset 6, a zero chunk count at 27, a count above
        // MAX_CHUNKS, index -1 and an index equal to the count at 23, a negative length at 31, an
        // oversized payload, and one byte too many or too few after the declared payload.
        byte[][] bad = {
            Arrays.copyOf(ok, 34),
            new byte[0],
            patched(b -> b.putInt(0, 0x53494E57)),
            patched(b -> b.put(6, (byte) 3)),
            patched(b -> b.put(6, (byte) 0xFF)),
            patched(b -> b.putInt(27, 0)),
            patched(b -> b.putInt(23, 0).putInt(27, SinventoryNetwork.MAX_CHUNKS + 1)),
            patched(b -> b.putInt(23, -1)),
            patched(b -> b.putInt(23, 3)),
            patched(b -> b.putInt(31, -1)),
            overMax,
            Arrays.copyOf(ok, ok.length + 1),
            Arrays.copyOf(ok, ok.length - 1),
        };
        for (int i = 0; i < bad.length; i++) {
            byte[] data = bad[i];
            // The case index in the failure message identifies which entry was accepted.
            assertThrows(ProtocolException.class, () -> FrameCodec.decode(data), "case " + i);
        }
    }

    @Test
    void encodeRefusesOversizedPayload() {
        ProtocolFrame frame = new ProtocolFrame(2, PacketType.HELLO, UUID.randomUUID(), 0, 1, new byte[MAX + 1]);
        assertThrows(ProtocolException.class, () -> FrameCodec.encode(frame));
    }
}
