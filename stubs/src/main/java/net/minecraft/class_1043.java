// Stand-in for Minecraft's texture backed by a native image.
package net.minecraft;

import java.util.function.Supplier;

public final class class_1043 implements AutoCloseable {
    private final class_1011 image;
    private boolean uploaded;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.image = image;
    }

    public void method_4524() {
        uploaded = true;
    }

    /**
     * Null until uploaded here, while Minecraft's texture returns its image either way.
     */
    public class_1011 image() {
        return uploaded ? image : null;
    }

    @Override
    public void close() {
        image.close();
    }
}
