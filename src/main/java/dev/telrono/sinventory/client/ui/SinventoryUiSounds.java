/*
 * Plays one fixed sound effect through the current client's sound output; each call to the static
 * method plays it once and keeps no state.
 */
package dev.telrono.sinventory.client.ui;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3417;

public final class SinventoryUiSounds {
    private SinventoryUiSounds() {}

    public static void click() {
        class_310 client = class_310.method_1551();
        client.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
    }
}
