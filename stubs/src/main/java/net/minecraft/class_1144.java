// Stand-in for Minecraft's sound manager: playing a sound prints it.
package net.minecraft;

import host.Console;

import java.util.Locale;

public final class class_1144 {
    public void method_4873(class_1109 sound) {
        Console.print(String.format(Locale.ROOT, "sound %s pitch %.1f volume %.2f", sound.sound().id(), sound.pitch(), sound.volume()));
    }
}
