/*
 * Upload token details answering UPLOAD_TOKEN_REQUEST; SinventoryNetwork checks the texture type.
 */
package dev.telrono.sinventory.client.model;

public record UploadSession(String token, String textureType, int expiresIn, String uploadUrl) {
}
