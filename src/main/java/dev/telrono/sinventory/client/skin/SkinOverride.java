/*
 * Per-player skin replacement: registered texture id, source URL and model.
 */
package dev.telrono.sinventory.client.skin;

import net.minecraft.class_2960;
import net.minecraft.class_7920;

public record SkinOverride(class_2960 textureId, String url, class_7920 model) {
}
