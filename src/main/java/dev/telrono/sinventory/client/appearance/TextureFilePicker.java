package dev.telrono.sinventory.client.appearance;

import java.nio.file.Path;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Native open-file dialog limited to PNG files; blocks, so it is called off the client thread.
 */
public final class TextureFilePicker {
    private TextureFilePicker() {
    }

    /**
     * Returns the chosen file, or null when the dialog was cancelled.
     */
    public static Path choose(String title) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*.png")).flip();

            String chosen = TinyFileDialogs.tinyfd_openFileDialog(title, null, filters, "PNG", false);

            return chosen == null ? null : Path.of(chosen);
        }
    }
}
