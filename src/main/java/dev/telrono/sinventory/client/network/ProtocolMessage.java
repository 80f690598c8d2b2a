/*
 * A complete, reassembled message that ChunkAssembler hands on for dispatch.
 */
package dev.telrono.sinventory.client.network;

public record ProtocolMessage(
        int protocolVersion,
        PacketType packetType,
        byte[] payload
) {
}
