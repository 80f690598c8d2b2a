// Stand-in for Minecraft's texture asset info: a skin body texture and a cape or elytra texture.
package net.minecraft;

public final class class_12079 {
    private class_12079() {
    }

    public record class_12080(class_2960 id, String url) {
    }

    public record class_10726(class_2960 id, class_2960 texturePath) {
    }
}
