// Stand-in for Minecraft's recipe book widget: open or closed, and the screen's left edge for each.
package net.minecraft;

public class class_507<T> {
    private boolean open;

    public boolean method_2605() {
        return open;
    }

    public void method_2591() {
        open = !open;
    }

    public int method_2595(int width, int backgroundWidth) {
        return open && width >= 379 ? 177 + (width - backgroundWidth - 200) / 2 : (width - backgroundWidth) / 2;
    }
}
