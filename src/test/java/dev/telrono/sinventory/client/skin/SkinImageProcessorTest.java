/*
 * Checks SkinImageProcessor.read and SkinLimits using generated PNGs whose pixel colours encode
 * their own positions, so any misplaced pixel shows where it came from. Legacy half-height skins
 * must come back square, with the top half unchanged and the limb faces copied mirrored into the
 * lower half; the same holds at double size.
 */
package dev.telrono.sinventory.client.skin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import net.minecraft.class_1011;
import org.junit.jupiter.api.Test;

class SkinImageProcessorTest {
    // Legacy faces {srcX, srcY, dstX, dstY, w, h} in 64-wide texels; each is copied flipped horizontally.
    private static final int[][] FACES = {
        {4, 16, 20, 48, 4, 4}, {8, 16, 24, 48, 4, 4},
        {0, 20, 24, 52, 4, 12}, {4, 20, 20, 52, 4, 12}, {8, 20, 16, 52, 4, 12}, {12, 20, 28, 52, 4, 12},
        {44, 16, 36, 48, 4, 4}, {48, 16, 40, 48, 4, 4},
        {40, 20, 40, 52, 4, 12}, {44, 20, 36, 52, 4, 12}, {48, 20, 32, 52, 4, 12}, {52, 20, 44, 52, 4, 12},
    };

    // Every pixel gets a distinct opaque colour encoding its own position.
    private static int colour(int x, int y) {
        // x goes into bits 8 and up and y into the low byte, so positions stay distinct while y is
        // below 256; for example, (7, 16) gives 0xFF000710.
        return 0xFF000000 | x << 8 | y;
    }

    static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, colour(x, y));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    void legacySkinGetsMirroredLimbsInLowerHalf() throws IOException {
        class_1011 image = SkinImageProcessor.read(png(64, 32));
        assertEquals(64, image.method_4307());
        assertEquals(64, image.method_4323());

        // Lower-half pixels that no face covers stay 0 here, so they must come back as 0.
        int[][] expected = new int[64][64];
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                expected[y][x] = colour(x, y);
            }
        }
        for (int[] f : FACES) {
            for (int y = 0; y < f[5]; y++) {
                for (int x = 0; x < f[4]; x++) {
                    // Mirrors along x: the first face {4, 16, 20, 48, 4, 4} puts source (7, 16) at
                    // (20, 48) and source (4, 16) at (23, 48).
                    expected[f[3] + y][f[2] + x] = colour(f[0] + f[4] - 1 - x, f[1] + y);
                }
            }
        }
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                assertEquals(expected[y][x], image.method_61940(x, y), "pixel " + x + "," + y);
            }
        }
    }

    @Test
    void doubleSizeLegacySkinScalesTheConversion() throws IOException {
        // Trace for the check below: destination x 64 is 32 × 2, the face's left edge, and
        // mirroring maps it to the right edge of the scaled source 96..103, so 96 + 8 - 1 = 103;
        // row 52 × 2 = 104 takes source row 20 × 2 = 40.
        class_1011 image = SkinImageProcessor.read(png(128, 64));
        assertEquals(128, image.method_4323());
        // Arm face at texels (48..51, 20..31) lands at (32..35, 52..63); scaled by 2 and flipped.
        assertEquals(colour(103, 40), image.method_61940(64, 104));
    }

    @Test
    void rejectsUnsupportedSizes() {
        // A 64×48 ratio, a width below 64 and a width above 256 are all refused.
        for (int[] size : new int[][] {{64, 48}, {32, 32}, {512, 256}}) {
            assertThrows(IllegalArgumentException.class, () -> SkinImageProcessor.read(png(size[0], size[1])));
        }
    }

    @Test
    void limitsAcceptSquareOrHalfHeightAtSupportedWidths() {
        for (int w : new int[] {64, 128, 256}) {
            // Supported widths accept a height equal to the width or half of it; only the
            // half-height form counts as legacy.
            assertTrue(SkinLimits.isSupportedDimensions(w, w));
            assertTrue(SkinLimits.isSupportedDimensions(w, w / 2));
            assertFalse(SkinLimits.isSupportedDimensions(w, w * 3 / 4));
            assertFalse(SkinLimits.isSupportedDimensions(w, w * 2));
            assertTrue(SkinLimits.isLegacy(w, w / 2));
            assertFalse(SkinLimits.isLegacy(w, w));
        }
        for (int w : new int[] {32, 512, 96}) {
            assertFalse(SkinLimits.isSupportedDimensions(w, w));
            assertFalse(SkinLimits.isSupportedDimensions(w, w / 2));
        }
    }
}
