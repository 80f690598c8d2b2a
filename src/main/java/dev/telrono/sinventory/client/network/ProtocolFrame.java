/*
 * One frame of a possibly chunked transfer, as FrameCodec encodes and decodes it.
 */
package dev.telrono.sinventory.client.network;

import java.util.UUID;

public record ProtocolFrame(
        int protocolVersion,
        PacketType packetType,
        UUID transferId,
        int chunkIndex,
        int chunkCount,
        byte[] payload
) {
}
