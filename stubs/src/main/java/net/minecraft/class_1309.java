// Stand-in for Minecraft's living entity: an id and a name.
package net.minecraft;

import java.util.UUID;

public abstract class class_1309 {
    private final UUID uuid;
    private final String name;

    protected class_1309(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
}
