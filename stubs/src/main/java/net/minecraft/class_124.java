// Stand-in for Minecraft's text formatting: the two colours the mod uses.
package net.minecraft;

public enum class_124 {
    field_1060(0xFF55FF55),
    field_1061(0xFFFF5555);

    private final int color;

    class_124(int color) {
        this.color = color;
    }

    public int color() {
        return color;
    }
}
