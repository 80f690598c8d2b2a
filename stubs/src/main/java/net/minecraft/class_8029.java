// Stand-in for Minecraft's screen position.
package net.minecraft;

public record class_8029(int comp_1193, int comp_1194) {
}
