// Stand-in for Minecraft's texture manager: the textures registered under their identifiers.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_1060 {
    private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();

    public void method_4616(class_2960 id, class_1043 texture) {
        class_1043 previous = textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public void method_4615(class_2960 id) {
        class_1043 removed = textures.remove(id);
        if (removed != null) {
            removed.close();
        }
    }

    /** The registered texture's pixels, or null when nothing (uploaded) is registered under the id. */
    public class_1011 image(class_2960 id) {
        class_1043 texture = id == null ? null : textures.get(id);
        return texture == null ? null : texture.image();
    }
}
