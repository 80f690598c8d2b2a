// Stand-in for Minecraft's draw context: paints fills, fixed-width text, textures and players into an image.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class class_332 {
    private static final int PLACEHOLDER = 0xFF808080;
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 9);

    private final BufferedImage image;
    private final class_1060 textures;

    public class_332(BufferedImage image, class_1060 textures) {
        this.image = image;
        this.textures = textures;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        for (int y = Math.max(0, Math.min(y1, y2)); y < Math.min(image.getHeight(), Math.max(y1, y2)); y++) {
            for (int x = Math.max(0, Math.min(x1, x2)); x < Math.min(image.getWidth(), Math.max(x1, x2)); x++) {
                blend(x, y, color);
            }
        }
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        int textColor = text instanceof class_5250 literal && literal.formatting() != null ? literal.formatting().color() : color;
        method_25303(textRenderer, text.getString(), centerX - textRenderer.method_1727(text.getString()) / 2, y, textColor);
    }

    /** Text with a shadow one pixel down and right, one character every 6 pixels. */
    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        Graphics2D graphics = image.createGraphics();
        graphics.setFont(FONT);
        int[] codePoints = text.codePoints().toArray();
        for (int pass = 0; pass < 2; pass++) {
            int argb = pass == 0 ? (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2) : color;
            graphics.setColor(new Color(argb, true));
            for (int i = 0; i < codePoints.length; i++) {
                // Each character gets its own 6-pixel cell, while Minecraft's font gives glyphs
                // their own widths.
                graphics.drawString(new String(codePoints, i, 1), x + i * 6 + 1 - pass, y + 8 - pass);
            }
        }
        graphics.dispose();
    }

    /** Draws a region of a registered texture scaled to width×height; an unregistered one is a grey block. */
    public void method_25302(class_10799 pipeline, class_2960 id, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        class_1011 texture = textures.image(id);
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                if (texture == null) {
                    blend(x + dx, y + dy, PLACEHOLDER);
                    continue;
                }
                int sx = (int) ((u + dx * regionWidth / (float) width) * texture.method_4307() / textureWidth);
                int sy = (int) ((v + dy * regionHeight / (float) height) * texture.method_4323() / textureHeight);
                if (sx < texture.method_4307() && sy < texture.method_4323()) {
                    blend(x + dx, y + dy, texture.method_61940(sx, sy));
                }
            }
        }
    }

    /** Draws a player as its skin's front faces, or as its cape when the rotation turns its back to the viewer. */
    public void method_70856(class_10017 state, float scale, Vector3f translation, Quaternionf rotation, Quaternionf cameraAngle, int x1, int y1, int x2, int y2) {
        // Scale, translation and camera angle are ignored, and only flat front or back faces are
        // drawn, where Minecraft renders the whole model in 3D.
        int pixel = Math.max(1, Math.min((x2 - x1) / 16, (y2 - y1) / 32));
        int left = (x1 + x2) / 2 - 8 * pixel;
        int top = y1 + Math.max(0, (y2 - y1 - 32 * pixel) / 2);
        boolean back = rotation.transform(new Vector3f(0.0F, 0.0F, 1.0F)).z < 0.0F;
        class_8685 skin = state.skinTextures();
        class_2960 body = skin.comp_1626().id();
        if (!back) {
            int[][] parts = {{8, 8, 8, 8, 4, 0}, {20, 20, 8, 12, 4, 8}, {44, 20, 4, 12, 0, 8}, {36, 52, 4, 12, 12, 8}, {4, 20, 4, 12, 4, 20}, {20, 52, 4, 12, 8, 20}};
            for (int[] p : parts) {
                method_25302(class_10799.field_56883, body, left + p[4] * pixel, top + p[5] * pixel, p[0], p[1], p[2] * pixel, p[3] * pixel, p[2], p[3], 64, 64);
            }
        } else {
            method_25302(class_10799.field_56883, body, left + 4 * pixel, top, 24, 8, 8 * pixel, 8 * pixel, 8, 8, 64, 64);
            if (skin.comp_1627() != null) {
                method_25302(class_10799.field_56883, skin.comp_1627().id(), left + 3 * pixel, top + 8 * pixel, 12, 1, 10 * pixel, 16 * pixel, 10, 16, 64, 32);
            } else {
                method_25302(class_10799.field_56883, body, left + 4 * pixel, top + 8 * pixel, 32, 20, 8 * pixel, 12 * pixel, 8, 12, 64, 64);
            }
        }
    }

    private void blend(int x, int y, int color) {
        if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) {
            return;
        }
        int alpha = color >>> 24;
        if (alpha == 0) {
            return;
        }
        int under = image.getRGB(x, y);
        int r = mix(color >> 16, under >> 16, alpha);
        int g = mix(color >> 8, under >> 8, alpha);
        int b = mix(color, under, alpha);
        image.setRGB(x, y, 0xFF000000 | r << 16 | g << 8 | b);
    }

    private static int mix(int over, int under, int alpha) {
        return ((over & 0xFF) * alpha + (under & 0xFF) * (255 - alpha)) / 255;
    }
}
