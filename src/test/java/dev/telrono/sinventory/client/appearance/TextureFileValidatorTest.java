/*
 * Checks TextureFileValidator on real files in a temporary directory. A 64×64 skin and a 64×32
 * cape are accepted with their path and exact bytes, while oversized, unreadable, non-PNG and
 * wrongly sized files fail with IllegalArgumentException. The test images are blank RGB pictures
 * that ImageIO encodes on the fly.
 */
package dev.telrono.sinventory.client.appearance;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextureFileValidatorTest {
    @TempDir
    Path dir;

    /**
     * Encodes a blank image of the given size in the given ImageIO format, so the bytes form a
     * genuine file of that type.
     */
    private static byte[] image(int width, int height, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    private Path file(String name, byte[] bytes) throws IOException {
        return Files.write(dir.resolve(name), bytes);
    }

    @Test
    void acceptsValidSkinAndCape() throws IOException {
        // The result must carry the same path and the byte-for-byte content that was written.
        byte[] skin = image(64, 64, "png");
        Path skinPath = file("skin.png", skin);
        ValidatedTexture result = TextureFileValidator.validateSkin(skinPath);
        assertEquals(skinPath, result.path());
        assertArrayEquals(skin, result.bytes());

        byte[] cape = image(64, 32, "png");
        Path capePath = file("cape.png", cape);
        result = TextureFileValidator.validateCape(capePath);
        assertEquals(capePath, result.path());
        assertArrayEquals(cape, result.bytes());
    }

    @Test
    void sizeLimitIsOneMebibyte() throws IOException {
        // A valid PNG padded with trailing bytes still decodes, so only the size limit can refuse it.
        byte[] png = image(64, 64, "png");
        // copyOf pads with zero bytes: 1,048,576 bytes is exactly one mebibyte and passes, while
        // one byte more fails.
        Path exact = file("exact.png", Arrays.copyOf(png, 1_048_576));
        assertEquals(1_048_576, TextureFileValidator.validateSkin(exact).bytes().length);
        Path over = file("over.png", Arrays.copyOf(png, 1_048_577));
        assertThrows(IllegalArgumentException.class, () -> TextureFileValidator.validateSkin(over));
    }

    @Test
    void refusesUnusableFiles() throws IOException {
        byte[] png = image(64, 64, "png");
        // Covers a missing file, a directory, an empty file, a real JPEG, plain text under a .png
        // name and a PNG cut after 16 bytes; each must fail for skins and capes alike.
        Path[] bad = {
            dir.resolve("missing.png"),
            dir,
            file("empty.png", new byte[0]),
            file("photo.jpg", image(64, 64, "jpg")),
            file("text.png", "not an image".getBytes()),
            file("truncated.png", Arrays.copyOf(png, 16)),
        };
        for (Path path : bad) {
            // The path string is the failure message, naming the case that was not refused.
            assertThrows(IllegalArgumentException.class, () -> TextureFileValidator.validateSkin(path), path.toString());
            assertThrows(IllegalArgumentException.class, () -> TextureFileValidator.validateCape(path), path.toString());
        }
    }

    @Test
    void refusesUnsupportedDimensions() throws IOException {
        // 64×48, 32×32 and 512×512 are all refused as skins.
        for (int[] size : new int[][] {{64, 48}, {32, 32}, {512, 512}}) {
            Path path = file("skin" + size[0] + "x" + size[1] + ".png", image(size[0], size[1], "png"));
            assertThrows(IllegalArgumentException.class, () -> TextureFileValidator.validateSkin(path));
        }
        // For capes, the skin size 64×64, the half size 32×16 and the double size 128×128 are all
        // refused.
        for (int[] size : new int[][] {{64, 64}, {32, 16}, {128, 128}}) {
            Path path = file("cape" + size[0] + "x" + size[1] + ".png", image(size[0], size[1], "png"));
            assertThrows(IllegalArgumentException.class, () -> TextureFileValidator.validateCape(path));
        }
    }
}
