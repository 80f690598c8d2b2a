// Part of the stand-in host: prints what the game shows (action bar, sounds, companion mods) and lets tests listen.
package host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Console {
    private static final List<Consumer<String>> LISTENERS = new CopyOnWriteArrayList<>();

    private Console() {
    }

    public static void print(String line) {
        System.out.println(line);
        LISTENERS.forEach(listener -> listener.accept(line));
    }

    public static void listen(Consumer<String> listener) {
        LISTENERS.add(listener);
    }
}
