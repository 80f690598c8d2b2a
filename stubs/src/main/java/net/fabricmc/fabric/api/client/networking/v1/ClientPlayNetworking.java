// Stand-in for Fabric API's client networking: payloads encoded with the registered codecs over the client's connection.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static void send(class_8710 payload) {
        class_634 connection = class_310.method_1551().connection;
        if (connection == null) {
            throw new IllegalStateException("Not connected");
        }
        class_2960 channel = payload.method_56479().id();
        class_9139<class_9129, class_8710> codec = PayloadTypeRegistry.playC2S().codec(channel);
        if (codec == null) {
            throw new IllegalArgumentException("Payload not registered: " + channel);
        }
        class_9129 buffer = new class_9129();
        codec.encode(buffer, payload);
        connection.send(channel, buffer.toByteArray());
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id.id(), handler) == null;
    }

    /** Decodes bytes from the server with the registered codec and hands the payload to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(class_310 client, class_2960 channel, byte[] bytes) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(channel);
        class_9139<class_9129, class_8710> codec = PayloadTypeRegistry.playS2C().codec(channel);
        if (handler != null && codec != null) {
            handler.receive(codec.decode(new class_9129(bytes)), () -> client);
        }
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /**
     * Only the client is offered here, while Fabric API's context also gives the player and a
     * response sender.
     */
    public interface Context {
        class_310 client();
    }
}
