/*
 * Holds the texture id that replaces a player's cape.
 */
package dev.telrono.sinventory.client.cape;

import net.minecraft.class_2960;

public record CapeOverride(class_2960 textureId) {

}
