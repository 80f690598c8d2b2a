// Part of the stand-in host (in place of Fabric Loader and the game's launcher): reads the mod's fabric.mod.json,
// applies its mixins with the real Mixin, and starts the stand-in client, which runs the mod's client entrypoints.
package host;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/**
 * Boots once per JVM: parses options, points the Mixin service at a child-first loader, adds every
 * fabric.mod.json's mixin configs and client entrypoints, moves Mixin to its default phase, then
 * builds the client inside that loader.
 */
public final class Launcher {
    private static Host host;

    private Launcher() {
    }

    /** Options: --mod JAR (repeatable; mods on the class path are found too), --name NAME, --data DIR. */
    public static void main(String[] args) throws Exception {
        Host running = start(args);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.strip().equals("quit")) {
            if (!line.isBlank()) {
                running.run(line.strip());
            }
        }
        running.run("quit");
        System.exit(0);
    }

    /** Boots Mixin and the client once per JVM (Mixin allows one transformer); later calls return the same host. */
    public static synchronized Host start(String... args) throws Exception {
        if (host != null) {
            return host;
        }
        List<URL> mods = new ArrayList<>();
        String name = "Player";
        Path data = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--mod" -> mods.add(Path.of(args[++i]).toUri().toURL());
                case "--name" -> name = args[++i];
                case "--data" -> data = Path.of(args[++i]);
                default -> throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }

        HostClassLoader loader = new HostClassLoader(mods.toArray(URL[]::new), Launcher.class.getClassLoader());
        HostMixinService.loader = loader;
        MixinBootstrap.init();
        List<String> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (InputStream in = url.openStream()) {
                mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            for (JsonElement config : array(mod, "mixins")) {
                Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
            JsonObject points = mod.getAsJsonObject("entrypoints");
            for (JsonElement point : points == null ? List.<JsonElement>of() : array(points, "client")) {
                entrypoints.add(point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString());
            }
            Console.print("loaded mod " + mod.get("id").getAsString());
        }
        HostMixinService.changePhase(MixinEnvironment.Phase.INIT);
        HostMixinService.changePhase(MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        loader.transformer = ((HostMixinService) MixinService.getService()).createTransformer();

        // Companion entries go into the object share before the client is built, because the
        // client's constructor runs the entrypoints that look them up.
        Companions.register(FabricLoader.getInstance().getObjectShare());
        host = (Host) Class.forName("host.game.GameClient", true, loader)
                .getConstructor(String.class, Path.class, List.class)
                .newInstance(name, data, entrypoints);
        return host;
    }

    private static List<JsonElement> array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null ? List.of() : value.getAsJsonArray().asList();
    }
}
