// Stand-in for Minecraft's play connection: sends payload bytes to the server and hands on what comes back.
package net.minecraft;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class class_634 {
    private final class_310 client;
    private final BiConsumer<class_2960, byte[]> toServer;

    public class_634(class_310 client, BiConsumer<class_2960, byte[]> toServer) {
        this.client = client;
        this.toServer = toServer;
    }

    public void send(class_2960 channel, byte[] bytes) {
        toServer.accept(channel, bytes);
    }

    /** Called on the network thread with a payload the server sent. */
    public void receive(class_2960 channel, byte[] bytes) {
        ClientPlayNetworking.receive(client, channel, bytes);
    }
}
