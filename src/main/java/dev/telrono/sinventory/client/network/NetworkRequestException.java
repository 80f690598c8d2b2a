package dev.telrono.sinventory.client.network;

/**
 * A request the server answered with ERROR; code and message are taken from that reply.
 */
public final class NetworkRequestException extends RuntimeException {
    private final String code;

    public NetworkRequestException(String code, String message) {
        super(code + ": " + message);
        this.code = code;
    }

    public String code() {
        return this.code;
    }
}
