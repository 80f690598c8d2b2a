/*
 * Lists the message kinds and the one-byte id each carries on the wire. Ids are grouped by feature
 * in tens: request, response and server notice at offsets 0, 1 and 2.
 */
package dev.telrono.sinventory.client.network;

import java.util.Arrays;

public enum PacketType {
    HELLO(1),
    HELLO_ACK(2),

    LIBRARY_REQUEST(10),
    LIBRARY_RESPONSE(11),

    UPLOAD_TOKEN_REQUEST(20),
    UPLOAD_TOKEN_RESPONSE(21),

    ACTIVATE_REQUEST(30),
    ACTIVATE_RESPONSE(31),
    TEXTURE_CHANGED(32),

    RENAME_REQUEST(40),
    RENAME_RESPONSE(41),

    DELETE_REQUEST(50),
    DELETE_RESPONSE(51),
    TEXTURE_REMOVED(52),

    ERROR(127);

    private final int id;

    PacketType(int id) {
        this.id = id;
    }

    public int id() {
        return this.id;
    }

    /**
     * Linear search; an unknown id throws ProtocolException, which makes FrameCodec.decode reject
     * the frame.
     */
    public static PacketType fromId(int value) {
        return Arrays.stream(values())
                .filter(packetType -> packetType.id == value)
                .findFirst()
                .orElseThrow(() -> new ProtocolException("Unknown packet id: " + value));
    }
}
