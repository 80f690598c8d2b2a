// Stand-in for Minecraft's native image: ARGB pixels in memory, decoded from PNG with javax.imageio.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The boolean is ignored, so pixels always start zeroed; in Minecraft only true requests
     * zeroed memory, and false leaves the new pixels undefined.
     */
    public class_1011(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        if (decoded == null) {
            throw new IOException("Not an image");
        }
        class_1011 image = new class_1011(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public int method_61940(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void method_61941(int x, int y, int argb) {
        pixels()[index(x, y)] = argb;
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("Pixel out of bounds: " + x + ", " + y);
        }
        return y * width + x;
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is closed");
        }
        return pixels;
    }
}
