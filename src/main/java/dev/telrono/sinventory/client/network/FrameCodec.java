/*
 * Converts one ProtocolFrame to and from its wire bytes: a 35-byte big-endian header followed by
 * the payload. encode() lays out magic, version, packet id, transfer id, chunk index, chunk count
 * and payload length; decode() reads them back in the same order. decode() throws
 * ProtocolException for any frame whose header values or length don't hold together.
 */
package dev.telrono.sinventory.client.network;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class FrameCodec {
    // ASCII "SINV"
    private static final int MAGIC = 0x53494E56;
    /**
     * 4 magic + 2 version + 1 packet id + 16 transfer id + 4 index + 4 count + 4 length = 35; a
     * 100-byte payload gives a 135-byte frame.
     */
    private static final int HEADER_SIZE = 35;

    private FrameCodec() {
    }

    public static byte[] encode(ProtocolFrame frame) {
        if (frame.payload().length > SinventoryNetwork.MAX_CHUNK_BYTES) {
            throw new ProtocolException("Chunk exceeds maximum size");
        }

        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + frame.payload().length);
        buffer.putInt(MAGIC);
        // Truncated to 16 bits; decode masks with 0xFFFF, so versions 0 to 65535 round trip
        // unchanged.
        buffer.putShort((short) frame.protocolVersion());
        // One byte per packet id; the enum's ids run from 1 to 127.
        buffer.put((byte) frame.packetType().id());
        buffer.putLong(frame.transferId().getMostSignificantBits());
        buffer.putLong(frame.transferId().getLeastSignificantBits());
        buffer.putInt(frame.chunkIndex());
        buffer.putInt(frame.chunkCount());
        buffer.putInt(frame.payload().length);
        buffer.put(frame.payload());

        return buffer.array();
    }

    public static ProtocolFrame decode(byte[] data) {
        if (data.length < HEADER_SIZE) {
            throw new ProtocolException("Frame is too small");
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);

        int magic = buffer.getInt();

        if (magic != MAGIC) {
            throw new ProtocolException("Invalid frame magic");
        }

        // Masking reads the short and byte as unsigned; an id with no PacketType throws inside
        // fromId.
        int protocolVersion = buffer.getShort() & 0xFFFF;
        PacketType packetType = PacketType.fromId(buffer.get() & 0xFF);

        UUID transferId = new UUID(
                buffer.getLong(),
                buffer.getLong()
        );

        int chunkIndex = buffer.getInt();
        int chunkCount = buffer.getInt();
        int payloadLength = buffer.getInt();

        // Count must be 1 to 32, and the index must fall inside it, before ChunkAssembler sizes
        // its array from them.
        if (chunkCount < 1 || chunkCount > SinventoryNetwork.MAX_CHUNKS) {
            throw new ProtocolException("Invalid chunk count");
        }

        if (chunkIndex < 0 || chunkIndex >= chunkCount) {
            throw new ProtocolException("Invalid chunk index");
        }

        if (payloadLength < 0 || payloadLength > SinventoryNetwork.MAX_CHUNK_BYTES) {
            throw new ProtocolException("Invalid payload size");
        }

        // Rejects both truncated frames and frames with bytes left over after the payload.
        if (buffer.remaining() != payloadLength) {
            throw new ProtocolException("Payload size mismatch");
        }

        byte[] payload = new byte[payloadLength];
        buffer.get(payload);

        return new ProtocolFrame(
                protocolVersion,
                packetType,
                transferId,
                chunkIndex,
                chunkCount,
                payload
        );
    }
}
