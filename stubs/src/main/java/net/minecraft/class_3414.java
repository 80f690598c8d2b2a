// Stand-in for Minecraft's sound event: just its id.
package net.minecraft;

public record class_3414(String id) {
}
