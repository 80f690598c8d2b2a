/*
 * Holds texture metadata; only the model name, which TextureAsset.isSlim reads.
 */
package dev.telrono.sinventory.client.model;

public record TextureMetadata(String model) {
}
