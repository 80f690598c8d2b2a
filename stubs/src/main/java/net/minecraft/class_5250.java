// Stand-in for Minecraft's mutable text: a literal string with an optional formatting colour.
package net.minecraft;

public final class class_5250 implements class_2561 {
    private final String text;
    private class_124 formatting;

    class_5250(String text) {
        this.text = text;
    }

    public class_5250 method_27692(class_124 formatting) {
        this.formatting = formatting;
        return this;
    }

    public class_124 formatting() {
        return formatting;
    }

    @Override
    public String getString() {
        return text;
    }
}
