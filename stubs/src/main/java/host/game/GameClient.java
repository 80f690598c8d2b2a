// Part of the stand-in host: the game client. A client thread at 20 ticks a second runs queued tasks, fires
// END_CLIENT_TICK, counts down the action bar and draws a frame; typed commands become input on that thread.
package host.game;

import com.mojang.authlib.GameProfile;

import host.Console;
import host.Host;
import host.server.StandInServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_10017;
import net.minecraft.class_11909;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_8685;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Builds the server and world from the data folder, runs each entrypoint, then starts a daemon
 * client thread and joins. Commands passed to run are queued onto that thread and the caller
 * blocks until they finish; wait and screenshot also block on the tick counter, which the loop
 * raises under tickLock after each frame.
 */
public final class GameClient implements Host {
    public static final UUID LOCAL_UUID = UUID.fromString("5d1f0b2e-7c4a-4f3e-9a61-0c2b8e4d7f10");
    private static final class_2960 CHANNEL = class_2960.method_60655("sinventory", "main");

    private final class_310 client = new class_310();
    private final StandInServer server;
    private final List<class_640> tabList = new ArrayList<>();
    private final Object tickLock = new Object();
    private volatile boolean running = true;
    private volatile BufferedImage frame;
    private long ticks;
    private int mouseX;
    private int mouseY;
    private StandInServer.Connection serverConnection;

    public GameClient(String name, Path data, List<String> entrypoints) throws Exception {
        server = new StandInServer(data, name, LOCAL_UUID);
        client.field_1687 = new class_638();
        for (StandInServer.OnlinePlayer player : server.players()) {
            GameProfile profile = new GameProfile(player.uuid(), player.name());
            class_742 entity = player.uuid().equals(LOCAL_UUID)
                    ? (client.field_1724 = new class_746(client, client.field_1687, profile))
                    : new class_745(client.field_1687, profile);
            client.field_1687.players().add(entity);
            tabList.add(new class_640(profile));
        }
        for (String entrypoint : entrypoints) {
            ((ClientModInitializer) Class.forName(entrypoint, true, getClass().getClassLoader()).getConstructor().newInstance()).onInitializeClient();
            Console.print("entrypoint " + entrypoint + " initialised");
        }
        Thread thread = new Thread(this::loop, "client thread");
        thread.setDaemon(true);
        thread.start();
        run("join");
    }

    @Override
    public ClassLoader classLoader() {
        return getClass().getClassLoader();
    }

    @Override
    public void run(String command) {
        String[] words = command.split(" ");
        switch (words[0]) {
            case "wait" -> {
                // The empty task first drains earlier queued work, so the tick count starts after
                // previous commands have run.
                onClientThread(() -> {
                });
                waitTicks(Integer.parseInt(words[1]));
            }
            case "screenshot" -> screenshot(Path.of(command.substring("screenshot ".length())));
            case "quit" -> {
                onClientThread(this::disconnect);
                running = false;
                server.close();
            }
            default -> onClientThread(() -> input(words, command));
        }
    }

    private void input(String[] words, String command) {
        class_437 screen = client.field_1755;
        switch (words[0]) {
            case "key" -> {
                if (words[1].equals("e") && screen == null) {
                    client.method_1507(new class_490(client.field_1724));
                } else if (words[1].equals("escape") && screen != null) {
                    screen.method_25419();
                } else if (words[1].equals("backspace") && screen != null) {
                    screen.backspace();
                }
            }
            case "type" -> {
                for (char character : command.substring("type ".length()).toCharArray()) {
                    if (client.field_1755 != null) {
                        client.field_1755.charTyped(character);
                    }
                }
            }
            case "click", "drag", "release" -> mouse(words, screen);
            case "players" -> players();
            case "disconnect" -> disconnect();
            case "join" -> join();
            default -> Console.print("unknown command: " + command);
        }
    }

    private void mouse(String[] words, class_437 screen) {
        int x = Integer.parseInt(words[1]);
        int y = Integer.parseInt(words[2]);
        class_11909 click = new class_11909(x, y, words.length > 3 ? Integer.parseInt(words[3]) : 0);
        int dx = x - mouseX;
        int dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        if (screen == null) {
            return;
        }
        switch (words[0]) {
            case "click" -> screen.method_25402(click, false);
            case "drag" -> screen.method_25403(click, dx, dy);
            default -> screen.method_25406(click);
        }
    }

    private void players() {
        for (class_742 player : client.field_1687.players()) {
            Console.print("player " + player.method_5477().getString() + " " + textures(player.method_52814()));
        }
        for (class_640 entry : tabList) {
            Console.print("tab " + entry.method_2966().name() + " " + textures(entry.method_52810()));
        }
    }

    private static String textures(class_8685 textures) {
        return "skin " + textures.comp_1626().id() + " " + textures.comp_1629() + " cape " + (textures.comp_1627() == null ? "none" : textures.comp_1627().id());
    }

    private void join() {
        if (client.connection != null) {
            return;
        }
        // The one-slot array lets the server's callback reach a handler that is only created after
        // connect returns.
        class_634[] handler = new class_634[1];
        serverConnection = server.connect(LOCAL_UUID, bytes -> handler[0].receive(CHANNEL, bytes));
        StandInServer.Connection link = serverConnection;
        handler[0] = new class_634(client, (channel, bytes) -> {
            if (channel.equals(CHANNEL)) {
                link.send(bytes);
            }
        });
        client.connection = handler[0];
        ClientPlayConnectionEvents.JOIN.listeners().forEach(listener -> listener.onPlayReady(handler[0], ClientPlayNetworking::send, client));
        Console.print("joined");
    }

    private void disconnect() {
        class_634 handler = client.connection;
        if (handler == null) {
            return;
        }
        serverConnection.close();
        client.connection = null;
        ClientPlayConnectionEvents.DISCONNECT.listeners().forEach(listener -> listener.onPlayDisconnect(handler, client));
        Console.print("disconnected");
    }

    private void loop() {
        while (running) {
            long start = System.nanoTime();
            client.runTasks();
            ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
            client.field_1705.tick();
            try {
                frame = render();
            } catch (RuntimeException exception) {
                Console.print("frame failed: " + exception);
            }
            synchronized (tickLock) {
                ticks++;
                tickLock.notifyAll();
            }
            // Sleeps what remains of the 50 ms tick: a tick taking 12 ms sleeps 38 ms, passed as
            // 38 millis and 0 nanos; an overrun tick starts the next at once.
            long sleep = 50_000_000L - (System.nanoTime() - start);
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException exception) {
                    return;
                }
            }
        }
    }

    /** The world's players in a row with their names, then the screen, then the action-bar message. */
    private BufferedImage render() {
        BufferedImage image = new BufferedImage(class_310.GUI_WIDTH, class_310.GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        class_332 context = new class_332(image, client.method_1531());
        context.method_25294(0, 0, class_310.GUI_WIDTH, class_310.GUI_HEIGHT, 0xFF6E9BD2);
        List<class_742> players = client.field_1687.players();
        for (int i = 0; i < players.size(); i++) {
            int x = 20 + i * 70;
            class_742 player = players.get(i);
            context.method_70856(new class_10017(player.method_52814()), 30, new Vector3f(), new Quaternionf().rotateZ((float) Math.PI), new Quaternionf(), x, 60, x + 50, 160);
            context.method_27534(client.field_1772, player.method_5477(), x + 25, 165, 0xFFFFFFFF);
        }
        class_437 screen = client.field_1755;
        if (screen != null) {
            screen.method_25420(context, mouseX, mouseY, 0.0F);
            screen.method_25394(context, mouseX, mouseY, 0.0F);
        }
        if (client.field_1705.overlayMessage() != null) {
            context.method_27534(client.field_1772, client.field_1705.overlayMessage(), class_310.GUI_WIDTH / 2, class_310.GUI_HEIGHT - 40, 0xFFFFFFFF);
        }
        return image;
    }

    private void onClientThread(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        client.execute(() -> {
            try {
                task.run();
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    private void waitTicks(int count) {
        synchronized (tickLock) {
            // Counts from the tick number at call time, so a count of zero or less returns at
            // once.
            long until = ticks + count;
            while (ticks < until) {
                try {
                    tickLock.wait();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The latest frame (drawn after the commands so far) at 2× scale as PNG. */
    private void screenshot(Path file) {
        waitTicks(1);
        BufferedImage scaled = new BufferedImage(class_310.GUI_WIDTH * 2, class_310.GUI_HEIGHT * 2, BufferedImage.TYPE_INT_ARGB);
        scaled.createGraphics().drawImage(frame.getScaledInstance(scaled.getWidth(), scaled.getHeight(), Image.SCALE_FAST), 0, 0, null);
        try {
            ImageIO.write(scaled, "png", file.toFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        Console.print("screenshot " + file);
    }
}
