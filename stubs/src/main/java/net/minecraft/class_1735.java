// Stand-in for Minecraft's inventory slot: its id and its position inside the screen's background.
package net.minecraft;

public class class_1735 {
    public final int field_7874;
    public final int x;
    public final int y;

    public class_1735(int id, int x, int y) {
        this.field_7874 = id;
        this.x = x;
        this.y = y;
    }
}
