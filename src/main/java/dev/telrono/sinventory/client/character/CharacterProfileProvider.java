/*
 * Builds the character profile shown to the player.
 */
package dev.telrono.sinventory.client.character;

import net.minecraft.class_310;

public final class CharacterProfileProvider {

    private CharacterProfileProvider() {
    }

    public static CharacterProfile current(class_310 client) {
        // Uses the player's name, or "-" when no player exists. Every other field is a fixed dash
        // string.
        String nickname = client.field_1724 != null ? client.field_1724.method_5477().getString() : "-";

        return new CharacterProfile(nickname, "-", "-", "-", "- / -");
    }
}
