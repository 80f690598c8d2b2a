package host;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * Runs each test method of the class it extends inside the stand-in host: the host is started once
 * for the JVM (Mixin allows one transformer), and the test runs on the copy of its class that the
 * host's loader defined, so it sees the transformed game classes and the mod the host started.
 *
 * <p>The data folder: Player (the local player) has skins legacy (64×32, active), s1..s9 and
 * thin-slim, and capes blue (active) and red; Alex has skin alex and cape green.
 */
public final class InGame implements InvocationInterceptor {
    public static final List<String> OUTPUT = new CopyOnWriteArrayList<>();
    private static Host host;

    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context, ExtensionContext extension) throws Throwable {
        invocation.skip();
        Class<?> copy = Class.forName(context.getTargetClass().getName(), true, host().classLoader());
        var constructor = copy.getDeclaredConstructor();
        constructor.setAccessible(true);
        Method method = copy.getDeclaredMethod(context.getExecutable().getName());
        method.setAccessible(true);
        try {
            method.invoke(constructor.newInstance());
        } catch (InvocationTargetException exception) {
            throw exception.getCause();
        }
    }

    public static synchronized Host host() throws Exception {
        if (host == null) {
            Path data = Files.createTempDirectory("sinventory-data");
            for (int i = 1; i <= 9; i++) {
                png(data.resolve("Player/skins/s" + i + ".png"), 64, 64, 0xFF000000 | i * 0x1F1F1F);
            }
            png(data.resolve("Player/skins/thin-slim.png"), 64, 64, 0xFF80C0FF);
            png(data.resolve("Player/skins/legacy.png"), 64, 32, 0xFFC08040);
            png(data.resolve("Player/capes/red.png"), 64, 32, 0xFFFF0000);
            png(data.resolve("Player/capes/blue.png"), 64, 32, 0xFF0000FF);
            png(data.resolve("Alex/skins/alex.png"), 64, 64, 0xFFFFFF00);
            png(data.resolve("Alex/capes/green.png"), 64, 32, 0xFF00FF00);
            Console.listen(OUTPUT::add);
            host = Launcher.start("--name", "Player", "--data", data.toString());
            // Lets the handshake and the server's first texture pushes settle before any test.
            host.run("wait 60");
        }
        return host;
    }

    /** Runs host commands, one a line. */
    public static void run(String... commands) {
        for (String command : commands) {
            host.run(command);
        }
    }

    /** Waits up to ten seconds for the condition, checked on the test thread. */
    public static boolean until(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                return false;
            }
            run("wait 1");
        }
        return true;
    }

    /** Output printed from index on that contains text. */
    public static boolean printedSince(int index, String text) {
        return OUTPUT.subList(index, OUTPUT.size()).stream().anyMatch(line -> line.contains(text));
    }

    public static void png(Path file, int width, int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb ^ (x * 0x10000 + y * 0x100));
            }
        }
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }
}
