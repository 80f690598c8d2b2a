// Stand-in for Minecraft's screen: size, client, text renderer, child widgets and focus, input hooks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    private final List<class_364> children = new ArrayList<>();
    private class_364 focused;
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;

    protected class_437(class_2561 title) {
    }

    /** Called by setScreen with the GUI size; clears the widgets and runs the screen's own init. */
    public final void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        // A flat translucent dark fill, without the blur or menu background Minecraft draws.
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    /**
     * Draws only the children, while Minecraft's screen draws its background first.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        for (class_364 child : children) {
            child.render(context, mouseX, mouseY);
        }
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : children) {
            if (child.method_25402(click, doubled)) {
                focused = child;
                return true;
            }
        }
        return false;
    }

    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        return false;
    }

    public boolean method_25406(class_11909 click) {
        return false;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public List<? extends class_364> method_25396() {
        return children;
    }

    protected <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_48265(class_364 child) {
        focused = child;
    }

    public boolean charTyped(char character) {
        return focused != null && focused.charTyped(character);
    }

    public boolean backspace() {
        return focused != null && focused.backspace();
    }
}
