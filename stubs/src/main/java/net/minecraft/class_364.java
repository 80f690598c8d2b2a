// Stand-in for Minecraft's GUI element: a widget that can take clicks, typed text and be drawn.
package net.minecraft;

public interface class_364 {
    default boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }

    default boolean charTyped(char character) {
        return false;
    }

    default boolean backspace() {
        return false;
    }

    default void render(class_332 context, int mouseX, int mouseY) {
    }
}
