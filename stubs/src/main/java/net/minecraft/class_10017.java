// Stand-in for Minecraft's entity render state: the skin textures a player is drawn with.
package net.minecraft;

public record class_10017(class_8685 skinTextures) {
}
