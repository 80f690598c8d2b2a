// Stand-in for Minecraft's player entity.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;

    protected class_1657(class_638 world, GameProfile profile) {
        super(profile.id(), profile.name());
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }

    public boolean method_74091(class_1664 part) {
        return true;
    }

    /** Chat or action-bar message to this player; only the local player shows them. */
    public void method_7353(class_2561 message, boolean overlay) {
    }
}
