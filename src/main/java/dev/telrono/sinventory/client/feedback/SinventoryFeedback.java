/*
 * Shows a short success or error message in the action bar and plays a matching sound.
 */
package dev.telrono.sinventory.client.feedback;

import dev.telrono.sinventory.client.mixin.InGameHudAccessor;

import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

public final class SinventoryFeedback {

    /**
     * At 20 ticks per second, this keeps the message visible for 5 seconds.
     */
    private static final int ACTION_BAR_TICKS = 100;

    private SinventoryFeedback() {
    }

    public static void success() {
        show(class_2561.method_43470("✔ Успешно!").method_27692(class_124.field_1060), class_3417.field_14709, 1.1F, 1.0F);
    }

    public static void error() {
        show(class_2561.method_43470("⚠ Произошла ошибка!").method_27692(class_124.field_1061), class_3417.field_14731, 0.8F, 1.0F);
    }

    /**
     * Queued through the client's execute so that callers on any thread can use it, such as the
     * upload chain's completion stages.
     */
    private static void show(class_2561 text, class_3414 sound, float pitch, float volume) {
        class_310 client = class_310.method_1551();

        client.execute(() -> {
            // Does nothing when no player exists to receive the message.
            if (client.field_1724 == null) {
                return;
            }

            ((InGameHudAccessor) client.field_1705).setOverlayRemaining(0);
            // The true flag sends the message to the action bar instead of chat.
            client.field_1724.method_7353(text, true);

            ((InGameHudAccessor) client.field_1705).setOverlayRemaining(ACTION_BAR_TICKS);

            // Success plays at pitch 1.1 and error at 0.8, both at volume 1.0.
            client.method_1483().method_4873(class_1109.method_4757(sound, pitch, volume));
        });
    }
}
