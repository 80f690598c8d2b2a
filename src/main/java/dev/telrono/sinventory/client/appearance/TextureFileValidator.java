/*
 * Checks a local file before it is uploaded as a skin or a cape. Checks run in this order: the
 * path is a regular file, it is not empty, it is within SkinLimits.MAX_FILE_SIZE, it starts with
 * the PNG signature, and it decodes to allowed dimensions. Every rejection is an
 * IllegalArgumentException carrying a Russian message for the player, and read errors are wrapped
 * the same way. On success it returns a ValidatedTexture holding the path and the bytes already
 * read.
 */
package dev.telrono.sinventory.client.appearance;

import dev.telrono.sinventory.client.skin.SkinLimits;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1011;

public final class TextureFileValidator {
  /**
   * isPng compares the start of the file against these bytes one by one.
   */
  private static final byte[] PNG_SIGNATURE = {
      (byte) 0x89,
      0x50,
      0x4E,
      0x47,
      0x0D,
      0x0A,
      0x1A,
      0x0A
  };

  private TextureFileValidator() {
  }

  public static ValidatedTexture validateSkin(Path path) {
    return validate(path, true);
  }

  public static ValidatedTexture validateCape(Path path) {
    return validate(path, false);
  }

  private static ValidatedTexture validate(
      Path path,
      boolean skin) {
    try {
      if (!Files.isRegularFile(path)) {
        throw new IllegalArgumentException(
            "Файл не найден");
      }

      // The size is checked before the whole file is read into memory, so oversized files are
      // rejected without loading them.
      long size = Files.size(path);

      if (size <= 0) {
        throw new IllegalArgumentException(
            "Файл пустой");
      }

      if (size > SkinLimits.MAX_FILE_SIZE) {
        throw new IllegalArgumentException(
            "Максимальный размер файла - 1 MiB");
      }

      byte[] bytes = Files.readAllBytes(path);

      if (!isPng(bytes)) {
        throw new IllegalArgumentException(
            "Файл должен быть PNG");
      }

      // The decoded image is only needed for its width and height; try-with-resources closes it as
      // soon as they are checked.
      try (class_1011 image = class_1011.method_49277(bytes)) {
        int width = image.method_4307();
        int height = image.method_4323();

        // Skin sizes come from SkinLimits.isSupportedDimensions; capes use the local 2:1 rule.
        if (skin) {
          if (!SkinLimits.isSupportedDimensions(
              width,
              height)) {
            throw new IllegalArgumentException(
                "Поддерживаются размеры 64×64, 128×128, 256×256 и legacy 64×32, 128×64, 256×128");
          }
        } else if (!isSupportedCapeDimensions(
            width,
            height)) {
          throw new IllegalArgumentException(
              "Поддерживаются размеры 64×32, 128×64 и 256×128");
        }
      }

      // The bytes already read are returned, so callers do not have to read the file again.
      return new ValidatedTexture(path, bytes);
    } catch (IOException exception) {
      throw new IllegalArgumentException(
          "Не удалось прочитать PNG",
          exception);
    }
  }

  /**
   * Capes need a 2:1 ratio at widths 64, 128 or 256, e.g. 128×64 passes and 128×128 fails.
   */
  private static boolean isSupportedCapeDimensions(
      int width,
      int height) {
    return (width == 64
        || width == 128
        || width == 256)
        && height * 2 == width;
  }

  /**
   * A file shorter than the signature fails at once, before any byte is compared.
   */
  private static boolean isPng(byte[] bytes) {
    if (bytes.length < PNG_SIGNATURE.length) {
      return false;
    }

    for (int i = 0; i < PNG_SIGNATURE.length; i++) {
      if (bytes[i] != PNG_SIGNATURE[i]) {
        return false;
      }
    }

    return true;
  }
}
