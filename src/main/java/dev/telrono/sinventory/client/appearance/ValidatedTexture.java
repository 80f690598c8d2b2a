/*
 * Pairs a chosen texture file's path with its bytes.
 */
package dev.telrono.sinventory.client.appearance;

import java.nio.file.Path;

public record ValidatedTexture(Path path, byte[] bytes) {

}
