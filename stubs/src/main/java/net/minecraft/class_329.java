// Stand-in for Minecraft's in-game HUD: the action-bar message and its remaining ticks.
package net.minecraft;

import host.Console;

public class class_329 {
    private class_2561 overlayMessage;
    private int field_2041;

    public void setOverlayMessage(class_2561 message) {
        overlayMessage = message;
        field_2041 = message == null ? 0 : 60;
        if (message != null) {
            Console.print("action bar: " + message.getString());
        }
    }

    /** The message still shown, or null. */
    public class_2561 overlayMessage() {
        return field_2041 > 0 ? overlayMessage : null;
    }

    public int overlayRemaining() {
        return field_2041;
    }

    public void tick() {
        if (field_2041 > 0) {
            field_2041--;
        }
    }
}
