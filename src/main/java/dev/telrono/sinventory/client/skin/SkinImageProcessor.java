/*
 * Decodes skin image bytes, rejects unsupported sizes and turns legacy 2:1 skins into square ones.
 * read checks the size through SkinLimits and then either returns the decoded image or passes it
 * to convertLegacy. convertLegacy copies it into a square image, closes the original and has
 * copyMirrored fill each new left-limb region from a right-limb region, scaled by width/64.
 */
package dev.telrono.sinventory.client.skin;

import java.io.IOException;

import net.minecraft.class_1011;

public final class SkinImageProcessor {
    private SkinImageProcessor() {
    }

    public static class_1011 read(byte[] bytes) throws IOException {
        class_1011 image = class_1011.method_49277(bytes);
        int width = image.method_4307();
        int height = image.method_4323();

        // The rejected image is closed before throwing, so the caller gets nothing to release.
        if (!SkinLimits.isSupportedDimensions(width, height)) {
            image.close();
            throw new IllegalArgumentException("Поддерживаются размеры 64×64, 128×128, 256×256 и legacy 64×32, 128×64, 256×128");
        }
        // Square images are returned as decoded; a 128×64 image is legacy and comes back as
        // 128×128.
        return SkinLimits.isLegacy(width, height) ? convertLegacy(image) : image;
    }

    // Expands a legacy 2:1 skin to a square one, filling the left limbs with mirrored copies of the right limbs.
    private static class_1011 convertLegacy(class_1011 source) {
        int width = source.method_4307();
        // For a 128×64 source the scale is 2, so every coordinate in the calls below is doubled.
        int scale = width / 64;
        class_1011 result = new class_1011(width, width, true);
        // Only the source rows are copied; the lower half is written only by the copyMirrored
        // calls below.
        for (int y = 0; y < source.method_4323(); y++) {
            for (int x = 0; x < width; x++) {
                result.method_61941(x, y, source.method_61940(x, y));
            }
        }
        source.close();

        copyMirrored(result, 4, 16, 16, 32, 4, 4, scale);
        copyMirrored(result, 8, 16, 16, 32, 4, 4, scale);
        copyMirrored(result, 0, 20, 24, 32, 4, 12, scale);
        copyMirrored(result, 4, 20, 16, 32, 4, 12, scale);
        copyMirrored(result, 8, 20, 8, 32, 4, 12, scale);
        copyMirrored(result, 12, 20, 16, 32, 4, 12, scale);
        copyMirrored(result, 44, 16, -8, 32, 4, 4, scale);
        copyMirrored(result, 48, 16, -8, 32, 4, 4, scale);
        copyMirrored(result, 40, 20, 0, 32, 4, 12, scale);
        copyMirrored(result, 44, 20, -8, 32, 4, 12, scale);
        copyMirrored(result, 48, 20, -16, 32, 4, 12, scale);
        copyMirrored(result, 52, 20, -8, 32, 4, 12, scale);
        return result;
    }

    private static void copyMirrored(
            class_1011 image,
            int sourceX,
            int sourceY,
            int offsetX,
            int offsetY,
            int width,
            int height,
            int scale
    ) {
        // Example from the first call at scale 1: the 4×4 block at (4,16) lands at (20,48) with
        // each row reversed; at scale 2 it becomes an 8×8 block moved from (8,32) to (40,96).
        int sx = sourceX * scale;
        int sy = sourceY * scale;
        int dx = (sourceX + offsetX) * scale;
        int dy = (sourceY + offsetY) * scale;
        int copyWidth = width * scale;
        int copyHeight = height * scale;
        // Buffering the whole block before writing keeps the result correct even if source and
        // destination were to overlap.
        int[] pixels = new int[copyWidth * copyHeight];

        for (int y = 0; y < copyHeight; y++) {
            for (int x = 0; x < copyWidth; x++) {
                pixels[y * copyWidth + x] = image.method_61940(sx + x, sy + y);
            }
        }
        for (int y = 0; y < copyHeight; y++) {
            for (int x = 0; x < copyWidth; x++) {
                int mirroredX = copyWidth - 1 - x;
                image.method_61941(dx + x, dy + y, pixels[y * copyWidth + mirroredX]);
            }
        }
    }
}
