/*
 * Wraps one encoded frame as a custom payload on the "sinventory:main" channel, registered with
 * the same codec for both directions.
 */
package dev.telrono.sinventory.client.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RawPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<RawPayload> ID =
            new class_8710.class_9154<>(
                    class_2960.method_60655(
                            "sinventory",
                            "main"
                    )
            );

    public static final class_9139<class_9129, RawPayload> CODEC =
            class_9139.method_56438(
                    (payload, buffer) -> buffer.method_52983(payload.data()),
                    buffer -> {
                        // Sized to every readable byte left in the buffer, so one payload holds
                        // exactly one frame; the frame header carries its own length.
                        byte[] data = new byte[buffer.readableBytes()];
                        buffer.method_52979(data);
                        return new RawPayload(data);
                    }
            );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Returns the shared ID so this payload is matched with the codec registered in
        // SinventoryNetwork.init.
        return ID;
    }
}
