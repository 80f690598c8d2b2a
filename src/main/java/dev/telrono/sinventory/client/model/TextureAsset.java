/*
 * Holds one stored skin or cape as the server describes it, parsed from JSON by Gson, with helpers
 * that read its type and model.
 */
package dev.telrono.sinventory.client.model;

public record TextureAsset(
        String assetId,
        String textureType,
        String url,
        String digest,
        TextureMetadata metadata,
        String name,
        boolean active,
        String createdAt,
        String updatedAt
) {
    /**
     * Compared case-sensitively against textureType, so "skin" in lower case matches neither
     * helper.
     */
    public static final String TYPE_SKIN = "SKIN";
    public static final String TYPE_CAPE = "CAPE";

    public boolean isSkin() {
        return TYPE_SKIN.equals(this.textureType);
    }

    public boolean isCape() {
        return TYPE_CAPE.equals(this.textureType);
    }

    public boolean isSlim() {
        // Null metadata, a null model or any model other than "slim" (in any letter case) counts
        // as not slim.
        return this.metadata != null && "slim".equalsIgnoreCase(this.metadata.model());
    }

    public TextureAsset withActive(boolean newActive) {
        // Returns the same instance when nothing changes; otherwise a copy that differs only in
        // active.
        if (this.active == newActive) return this;
        return new TextureAsset(
                this.assetId,
                this.textureType,
                this.url,
                this.digest,
                this.metadata,
                this.name,
                newActive,
                this.createdAt,
                this.updatedAt
        );
    }
}
