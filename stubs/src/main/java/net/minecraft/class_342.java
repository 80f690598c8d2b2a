// Stand-in for Minecraft's text field: text with a length limit and a change listener.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 implements class_364 {
    private final class_327 textRenderer;
    private final int x;
    private final int y;
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> listener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        this.textRenderer = textRenderer;
        this.x = x;
        this.y = y;
    }

    /**
     * Ignored: nothing is drawn behind the text, while Minecraft draws a bordered box when this is
     * on.
     */
    public void method_1858(boolean drawsBackground) {
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            change(text.substring(0, maxLength));
        }
    }

    public void method_1852(String text) {
        change(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    public void method_1863(Consumer<String> listener) {
        this.listener = listener;
    }

    public String method_1882() {
        return text;
    }

    @Override
    public boolean charTyped(char character) {
        // Typing only appends at the end here, while Minecraft's field inserts at its cursor.
        if (text.length() < maxLength) {
            change(text + character);
        }
        return true;
    }

    @Override
    public boolean backspace() {
        if (!text.isEmpty()) {
            change(text.substring(0, text.length() - 1));
        }
        return true;
    }

    @Override
    public void render(class_332 context, int mouseX, int mouseY) {
        context.method_25303(textRenderer, text, x, y, 0xFFE0E0E0);
    }

    private void change(String value) {
        text = value;
        if (listener != null) {
            listener.accept(value);
        }
    }
}
