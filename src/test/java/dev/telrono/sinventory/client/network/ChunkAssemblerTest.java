/*
 * Feeds ProtocolFrames for one transfer id into one ChunkAssembler and checks when accept yields a
 * whole message. A message is produced only once every chunk index has arrived, in any order, and
 * duplicate chunks are ignored. A changed chunk count or an oversized total is rejected with
 * ProtocolException, and a one-chunk frame is returned immediately. Both fields belong to the test
 * instance, so each test starts with an empty assembler and a fresh id.
 */
package dev.telrono.sinventory.client.network;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ChunkAssemblerTest {
    private final ChunkAssembler assembler = new ChunkAssembler();
    private final UUID id = UUID.randomUUID();

    private Optional<ProtocolMessage> send(int index, int count, byte[] payload) {
        // Every frame carries protocol 2 and LIBRARY_RESPONSE; the completed message keeps these
        // header values, as the first test checks.
        return assembler.accept(new ProtocolFrame(2, PacketType.LIBRARY_RESPONSE, id, index, count, payload));
    }

    private Optional<ProtocolMessage> send(int index, int count, String payload) {
        return send(index, count, payload.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(ProtocolMessage message) {
        return new String(message.payload(), StandardCharsets.UTF_8);
    }

    @Test
    void joinsChunksDeliveredOutOfOrder() {
        assertTrue(send(2, 3, "ef").isEmpty());
        assertTrue(send(0, 3, "ab").isEmpty());
        ProtocolMessage message = send(1, 3, "cd").orElseThrow();
        assertEquals(2, message.protocolVersion());
        assertEquals(PacketType.LIBRARY_RESPONSE, message.packetType());
        assertEquals("abcdef", text(message));
    }

    @Test
    void ignoresDuplicateChunkAndCompletesOnce() {
        assertTrue(send(0, 2, "ab").isEmpty());
        // The repeat of index 0 is dropped, so the first payload ab is the one kept.
        assertTrue(send(0, 2, "XY").isEmpty());
        assertEquals("abcd", text(send(1, 2, "cd").orElseThrow()));
        // Once the message has completed, sending the same chunk again does not produce another
        // message.
        assertTrue(send(1, 2, "cd").isEmpty());
    }

    @Test
    void rejectsChunkCountChangedMidTransfer() {
        send(0, 2, "ab");
        assertThrows(ProtocolException.class, () -> send(1, 3, "cd"));
    }

    @Test
    void rejectsMessageOverMaximumSize() {
        int chunk = SinventoryNetwork.MAX_CHUNK_BYTES;
        // For example, with a 100-byte maximum and 30-byte chunks this gives 4 chunks: three full
        // ones, plus a last one holding 100 - 90 = 10 bytes, so the total lands exactly on the
        // maximum.
        int chunks = SinventoryNetwork.MAX_MESSAGE_BYTES / chunk + 1;
        int rest = SinventoryNetwork.MAX_MESSAGE_BYTES - (chunks - 1) * chunk;
        for (int i = 0; i < chunks - 1; i++) {
            assertTrue(send(i, chunks, new byte[chunk]).isEmpty());
        }
        // Exactly the maximum still completes; one byte more does not.
        assertEquals(SinventoryNetwork.MAX_MESSAGE_BYTES, send(chunks - 1, chunks, new byte[rest]).orElseThrow().payload().length);
        // The same id is reused with the same full chunks, so in the second pass only the last
        // chunk's one extra byte differs.
        for (int i = 0; i < chunks - 1; i++) {
            send(i, chunks, new byte[chunk]);
        }
        assertThrows(ProtocolException.class, () -> send(chunks - 1, chunks, new byte[rest + 1]));
    }

    @Test
    void returnsSingleChunkFrameAtOnce() {
        assertEquals("{}", text(send(0, 1, "{}").orElseThrow()));
    }
}
