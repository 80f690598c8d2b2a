/*
 * Size rules for downloaded textures: widths of 64, 128 or 256, with the height equal to the width
 * (square) or half of it (legacy).
 */
package dev.telrono.sinventory.client.skin;

public final class SkinLimits {
    public static final int MAX_FILE_SIZE = 1024 * 1024;
    public static final int MAX_DIMENSION = 256;

    private SkinLimits() {
    }

    public static boolean isSupportedDimensions(int width, int height) {
        if (width != 64 && width != 128 && width != 256) {
            return false;
        }
        // For example, 128×64 passes and 128×96 fails.
        return height == width || height * 2 == width;
    }

    public static boolean isLegacy(int width, int height) {
        return height * 2 == width;
    }
}
