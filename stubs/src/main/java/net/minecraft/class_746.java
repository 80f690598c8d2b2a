// Stand-in for Minecraft's local player: its overlay messages go to the action bar.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    private final class_310 client;

    public class_746(class_310 client, class_638 world, GameProfile profile) {
        super(world, profile);
        this.client = client;
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) {
            client.field_1705.setOverlayMessage(message);
        }
    }
}
