// Stand-in for the game's server part of the sinventory protocol (written for this project, not the real server).
package host.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The server side of the sinventory protocol: players and their libraries from a data folder, one
 * server thread that answers framed requests, and the texture web service.
 */
public final class StandInServer implements AutoCloseable {
    private final Library library = new Library();
    private final List<OnlinePlayer> players = new ArrayList<>();
    /** Only touched on the server thread. */
    private final List<Client> clients = new ArrayList<>();
    private final WebService web;
    private final ExecutorService thread;

    /** Loads the data folder (may be null), starts the texture web service on 127.0.0.1 at a free port, and the server thread. */
    public StandInServer(Path dataDir, String localName, UUID localUuid) throws IOException {
        players.add(new OnlinePlayer(localUuid, localName));
        for (Path folder : dataDir == null ? List.<Path>of() : sorted(dataDir, Files::isDirectory)) {
            String name = folder.getFileName().toString();
            UUID uuid = name.equals(localName) ? localUuid
                    : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            if (!name.equals(localName)) {
                players.add(new OnlinePlayer(uuid, name));
            }
            load(uuid, folder.resolve("skins"), Library.SKIN);
            load(uuid, folder.resolve("capes"), Library.CAPE);
        }
        web = new WebService(library);
        library.baseUrl = web.baseUrl();
        thread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        });
    }

    private void load(UUID player, Path folder, String type) throws IOException {
        if (Files.isDirectory(folder)) {
            List<Path> files = sorted(folder, file -> Files.isRegularFile(file)
                    && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"));
            for (Path file : files) {
                library.load(player, type, Files.readAllBytes(file), file.getFileName().toString(), file == files.get(0));
            }
        }
    }

    private static List<Path> sorted(Path folder, Predicate<Path> filter) throws IOException {
        try (Stream<Path> stream = Files.list(folder)) {
            return stream.filter(filter).sorted(Comparator.comparing(path -> path.getFileName().toString())).toList();
        }
    }

    /** Every player online: the local one first, then one per other subfolder of the data folder, in name order. */
    public List<OnlinePlayer> players() {
        return List.copyOf(players);
    }

    /** Connects a client as the player with this uuid; what the server sends it goes to toClient on the server thread. */
    public Connection connect(UUID playerUuid, Consumer<byte[]> toClient) {
        Client client = new Client(playerUuid, toClient, new Frames.Joiner());
        run(() -> clients.add(client));
        return new Connection() {
            @Override
            public void send(byte[] frame) {
                byte[] copy = frame.clone();
                run(() -> receive(client, copy));
            }

            @Override
            public void close() {
                run(() -> clients.remove(client));
            }
        };
    }

    /** Stops the web service and the server thread. */
    @Override
    public void close() {
        web.close();
        thread.shutdownNow();
    }

    public record OnlinePlayer(UUID uuid, String name) {}

    public interface Connection {
        /** Queued to the server thread. */
        void send(byte[] frame);

        void close();
    }

    private void run(Runnable task) {
        try {
            thread.execute(task);
        } catch (RejectedExecutionException ignored) {
            // The server is closed.
        }
    }

    private record Client(UUID player, Consumer<byte[]> toClient, Frames.Joiner joiner) {}

    private void receive(Client client, byte[] frame) {
        Frames.Message message = clients.contains(client) ? client.joiner().accept(frame) : null;
        if (message == null) {
            return;
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(message.payload(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException exception) {
            return;
        }
        JsonElement requestId = body.get("requestId");
        UUID player = client.player();
        try {
            switch (message.packetId()) {
                case Frames.HELLO -> {
                    send(client, Frames.HELLO_ACK, Frames.json("protocol", Frames.VERSION));
                    for (OnlinePlayer online : players) {
                        for (JsonObject asset : library.active(online.uuid())) {
                            send(client, Frames.TEXTURE_CHANGED, Frames.json("playerUuid", online.uuid().toString(), "asset", asset));
                        }
                    }
                }
                case Frames.LIBRARY_REQUEST -> send(client, Frames.LIBRARY_RESPONSE, Frames.json("requestId", requestId,
                        "assets", library.list(player, Library.checkType(string(body, "textureType")))));
                case Frames.UPLOAD_TOKEN_REQUEST -> {
                    String type = Library.checkType(string(body, "textureType"));
                    send(client, Frames.UPLOAD_TOKEN_RESPONSE, Frames.json("requestId", requestId,
                            "token", library.issueToken(player, type), "textureType", type,
                            "expiresIn", Library.TOKEN_SECONDS, "uploadUrl", web.baseUrl() + "/upload"));
                }
                case Frames.ACTIVATE_REQUEST -> {
                    JsonObject asset = library.activate(player, string(body, "assetId"));
                    send(client, Frames.ACTIVATE_RESPONSE, Frames.json("requestId", requestId, "asset", asset));
                    broadcast(Frames.TEXTURE_CHANGED, Frames.json("playerUuid", player.toString(), "asset", asset));
                }
                case Frames.RENAME_REQUEST -> send(client, Frames.RENAME_RESPONSE, Frames.json("requestId", requestId,
                        "asset", library.rename(player, string(body, "assetId"), string(body, "name"))));
                case Frames.DELETE_REQUEST -> {
                    JsonObject result = library.delete(player, string(body, "assetId"));
                    send(client, Frames.DELETE_RESPONSE, Frames.json("requestId", requestId, "result", result));
                    if (result.get("wasActive").getAsBoolean()) {
                        broadcast(Frames.TEXTURE_REMOVED, Frames.json("playerUuid", player.toString(),
                                "textureType", result.get("textureType")));
                    }
                }
                default -> {
                    // Not a request the server answers.
                }
            }
        } catch (Library.Failure failure) {
            send(client, Frames.ERROR, Frames.json("requestId", requestId, "code", failure.code, "message", failure.getMessage()));
        }
    }

    private static String string(JsonObject body, String field) {
        try {
            return body.get(field).getAsString();
        } catch (RuntimeException exception) {
            throw new Library.Failure("BAD_REQUEST", 400, "Missing or invalid field: " + field);
        }
    }

    private void broadcast(int packetId, JsonObject body) {
        for (Client client : List.copyOf(clients)) {
            send(client, packetId, body);
        }
    }

    private void send(Client client, int packetId, JsonObject body) {
        for (byte[] frame : Frames.split(packetId, body)) {
            try {
                client.toClient().accept(frame);
            } catch (RuntimeException ignored) {
                // A failing client does not stop the server thread.
            }
        }
    }
}
