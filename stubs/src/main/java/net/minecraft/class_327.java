// Stand-in for Minecraft's text renderer: a fixed-width font, 6 px a character, 9 px high.
package net.minecraft;

public final class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }
}
