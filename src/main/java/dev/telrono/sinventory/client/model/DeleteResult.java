/*
 * Carries the server's answer to a delete: the asset, its type, and whether it was active.
 */
package dev.telrono.sinventory.client.model;

public record DeleteResult(String assetId, String textureType, boolean wasActive) {
}
