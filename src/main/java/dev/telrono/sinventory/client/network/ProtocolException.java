package dev.telrono.sinventory.client.network;

/**
 * A frame or message that breaks the wire protocol; the receive path drops it.
 */
public final class ProtocolException extends RuntimeException {
    public ProtocolException(String message) {
        super(message);
    }
}
