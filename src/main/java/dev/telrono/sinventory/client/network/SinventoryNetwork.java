/*
 * Runs the client side of a request/response protocol with the server over one custom payload
 * channel, carrying JSON messages split into frames. After a join, tick() repeats a HELLO until a
 * matching HELLO_ACK sets ready, and only then does request() send anything. Each request gets a
 * random requestId and a CompletableFuture kept in pending. Incoming frames are decoded by
 * FrameCodec, reassembled by ChunkAssembler and routed by handleMessage, which completes or fails
 * the matching future or calls the texture handlers for server notices. Disconnecting or joining
 * again fails every pending future.
 */
package dev.telrono.sinventory.client.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.telrono.sinventory.client.model.DeleteResult;
import dev.telrono.sinventory.client.model.TextureAsset;
import dev.telrono.sinventory.client.model.UploadSession;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;

public final class SinventoryNetwork {
    /**
     * Sent in HELLO and on every frame; incoming messages and HELLO_ACKs carrying any other value
     * are dropped.
     */
    public static final int PROTOCOL_VERSION = 2;
    /**
     * A 50,000-byte message goes out as (50000 + 23999) / 24000 = 3 frames of 24,000, 24,000 and
     * 2,000 bytes.
     */
    public static final int MAX_CHUNK_BYTES = 24_000;
    /**
     * 512 KiB, or 524,288 bytes, for a whole JSON message: sendNow checks outgoing messages and
     * ChunkAssembler checks incoming ones.
     */
    public static final int MAX_MESSAGE_BYTES = 512 * 1024;
    public static final int MAX_CHUNKS = 32;

    private static final int MAX_TEXTURE_NAME_LENGTH = 16;
    private static final int INITIAL_HELLO_DELAY_TICKS = 10;
    private static final int HELLO_RETRY_TICKS = 40;
    /**
     * A request with no response in 15 seconds fails with the TimeoutException from orTimeout.
     */
    private static final int REQUEST_TIMEOUT_SECONDS = 15;

    private final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .create();

    private final ChunkAssembler assembler = new ChunkAssembler();
    /**
     * Keyed by requestId. A concurrent map is used because timeout completions, and the
     * whenComplete removals they trigger, can run on the timer thread rather than the client
     * thread.
     */
    private final Map<UUID, CompletableFuture<JsonObject>> pending = new ConcurrentHashMap<>();

    /**
     * connected follows the JOIN and DISCONNECT events, and ready is set only by a matching
     * HELLO_ACK.
     */
    private volatile boolean connected;
    private volatile boolean ready;
    /**
     * Ticks left before the next HELLO; only used while connected and not ready.
     */
    private int helloDelayTicks;

    /**
     * Each handler may be null, in which case that event is ignored.
     */
    private BiConsumer<UUID, TextureAsset> textureChangedHandler;
    private BiConsumer<UUID, String> textureRemovedHandler;
    private Runnable disconnectHandler;

    /**
     * Registers one payload ID and codec for both directions, then hooks the receiver and the join
     * and disconnect events.
     */
    public void init() {
        PayloadTypeRegistry.playC2S().register(
                RawPayload.ID,
                RawPayload.CODEC
        );

        PayloadTypeRegistry.playS2C().register(
                RawPayload.ID,
                RawPayload.CODEC
        );

        ClientPlayNetworking.registerGlobalReceiver(
                RawPayload.ID,
                (payload, context) -> {
                    class_310 client = context.client();
                    // Decoding, reassembly and dispatch are queued onto the client thread instead
                    // of running on the network thread that delivers the payload.
                    client.execute(() -> handleRaw(payload.data()));
                }
        );

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Futures left over from an earlier connection fail here instead of waiting out their
            // timeout.
            failPending(new IllegalStateException("Connection reset"));

            this.connected = true;
            this.ready = false;
            this.helloDelayTicks = INITIAL_HELLO_DELAY_TICKS;
            // Partial transfers from the previous server are dropped so they can't mix with the
            // new one.
            this.assembler.clear();
        });

        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> disconnect()
        );
    }

    /**
     * Called every client tick; does nothing while disconnected or once the handshake is done.
     */
    public void tick() {
        if (!this.connected || this.ready) {
            return;
        }

        // Example: after JOIN sets 10, ticks 1 to 10 only count down and the first HELLO goes out
        // on tick 11.
        if (this.helloDelayTicks > 0) {
            this.helloDelayTicks--;
            return;
        }

        // The tick that sends counts as the first of the 40, so the next HELLO follows 40 ticks later.
        this.helloDelayTicks = HELLO_RETRY_TICKS - 1;

        JsonObject hello = new JsonObject();
        hello.addProperty("protocol", PROTOCOL_VERSION);

        try {
            sendNow(PacketType.HELLO, hello);
        } catch (RuntimeException ignored) {
        }
    }

    public boolean isReady() {
        return this.ready;
    }

    public CompletableFuture<List<TextureAsset>> requestLibrary(String textureType) {
        JsonObject payload = new JsonObject();
        payload.addProperty("textureType", textureType);

        return request(PacketType.LIBRARY_REQUEST, payload)
                .thenApply(json -> {
                    // A missing, null or empty "assets" array yields an empty list. A null element
                    // makes List.copyOf throw, which fails the returned future.
                    TextureAsset[] assets = this.gson.fromJson(
                            json.get("assets"),
                            TextureAsset[].class
                    );

                    if (assets == null || assets.length == 0) {
                        return List.of();
                    }

                    return List.copyOf(Arrays.asList(assets));
                });
    }

    public CompletableFuture<UploadSession> requestSkinUploadToken() {
        return requestUploadToken(TextureAsset.TYPE_SKIN);
    }

    public CompletableFuture<UploadSession> requestCapeUploadToken() {
        return requestUploadToken(TextureAsset.TYPE_CAPE);
    }

    public CompletableFuture<TextureAsset> activate(String assetId) {
        // An invalid assetId throws IllegalArgumentException to the caller directly, whereas the
        // name checks in rename return a failed future.
        requireAssetId(assetId);

        JsonObject payload = new JsonObject();
        payload.addProperty("assetId", assetId);

        return request(PacketType.ACTIVATE_REQUEST, payload)
                .thenApply(this::requireAsset);
    }

    public CompletableFuture<TextureAsset> rename(String assetId, String name) {
        requireAssetId(assetId);

        if (name == null) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Texture name is missing")
            );
        }

        // Leading and trailing whitespace is removed before the checks, so "  abc " is sent as
        // "abc" and an all-space name counts as empty.
        String normalizedName = name.strip();

        if (normalizedName.isEmpty()) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Texture name is empty")
            );
        }

        // Counts code points, not chars: 16 characters outside the Basic Multilingual Plane (32
        // Java chars) still pass, while 17 characters of any kind fail.
        if (normalizedName.codePointCount(0, normalizedName.length()) > MAX_TEXTURE_NAME_LENGTH) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Texture name exceeds 16 characters")
            );
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("assetId", assetId);
        payload.addProperty("name", normalizedName);

        return request(PacketType.RENAME_REQUEST, payload)
                .thenApply(this::requireAsset);
    }

    public CompletableFuture<DeleteResult> delete(String assetId) {
        requireAssetId(assetId);

        JsonObject payload = new JsonObject();
        payload.addProperty("assetId", assetId);

        return request(PacketType.DELETE_REQUEST, payload)
                .thenApply(json -> {
                    DeleteResult result = this.gson.fromJson(
                            json.get("result"),
                            DeleteResult.class
                    );

                    // A response with no "result", or a JSON null there, fails the returned
                    // future.
                    if (result == null) {
                        throw new IllegalStateException("Delete response has no result");
                    }

                    return result;
                });
    }

    private CompletableFuture<UploadSession> requestUploadToken(String textureType) {
        JsonObject payload = new JsonObject();
        payload.addProperty("textureType", textureType);

        return request(PacketType.UPLOAD_TOKEN_REQUEST, payload)
                .thenApply(json -> {
                    // A missing field makes get return null and the call throw inside thenApply,
                    // which fails the returned future.
                    UploadSession session = new UploadSession(
                            json.get("token").getAsString(),
                            json.get("textureType").getAsString(),
                            json.get("expiresIn").getAsInt(),
                            json.get("uploadUrl").getAsString()
                    );

                    // The server must echo the requested type; a SKIN request answered with a CAPE
                    // session fails.
                    if (!textureType.equals(session.textureType())) {
                        throw new IllegalStateException("Upload session texture type mismatch");
                    }

                    return session;
                });
    }

    private CompletableFuture<JsonObject> request(PacketType type, JsonObject payload) {
        // Fails at once until a HELLO_ACK has set ready.
        if (!this.ready) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Sinventory is not connected")
            );
        }

        UUID requestId = UUID.randomUUID();
        // Written into the caller's JsonObject. Responses carry it back, so completeRequest and
        // handleError can find the future.
        payload.addProperty("requestId", requestId.toString());

        CompletableFuture<JsonObject> future = new CompletableFuture<>();
        // Registered before the send is queued, so a response handled after the send always finds
        // its future.
        this.pending.put(requestId, future);

        // sendNow runs on the client thread; if it throws, the future is removed and failed
        // straight away instead of waiting for the timeout.
        class_310.method_1551().execute(() -> {
            try {
                sendNow(type, payload);
            } catch (RuntimeException exception) {
                CompletableFuture<JsonObject> removed = this.pending.remove(requestId);

                if (removed != null) {
                    removed.completeExceptionally(exception);
                }
            }
        });

        // whenComplete removes the entry on success, error, timeout or failed send alike, and the
        // caller receives this dependent stage.
        return future
                .orTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .whenComplete((response, throwable) -> this.pending.remove(requestId));
    }

    /**
     * Any malformed frame, protocol violation, bad JSON or exception thrown while handling a
     * message is dropped silently. A request whose response is lost this way ends by timeout.
     */
    private void handleRaw(byte[] bytes) {
        try {
            ProtocolFrame frame = FrameCodec.decode(bytes);

            this.assembler.accept(frame)
                    .ifPresent(this::handleMessage);
        } catch (RuntimeException ignored) {
        }
    }

    private void handleMessage(ProtocolMessage message) {
        // Messages of another protocol version are dropped after reassembly, before any JSON is
        // parsed.
        if (message.protocolVersion() != PROTOCOL_VERSION) {
            return;
        }

        String json = new String(
                message.payload(),
                StandardCharsets.UTF_8
        );

        // getAsJsonObject throws for JSON that isn't an object; handleRaw swallows the exception.
        JsonObject object = JsonParser.parseString(json)
                .getAsJsonObject();

        switch (message.packetType()) {
            case HELLO_ACK -> handleHelloAck(object);

            // All five responses are matched the same way, by requestId; type-specific parsing
            // happens in the thenApply of the calling method.
            case LIBRARY_RESPONSE,
                 UPLOAD_TOKEN_RESPONSE,
                 ACTIVATE_RESPONSE,
                 RENAME_RESPONSE,
                 DELETE_RESPONSE -> completeRequest(object);

            case TEXTURE_CHANGED -> handleTextureChanged(object);

            case TEXTURE_REMOVED -> handleTextureRemoved(object);

            case ERROR -> handleError(object);

            // Request types arriving from the server are ignored.
            default -> {
            }
        }
    }

    private void handleHelloAck(JsonObject object) {
        // A missing "protocol" throws, and the message is dropped in handleRaw.
        int protocol = object.get("protocol").getAsInt();

        if (protocol != PROTOCOL_VERSION) {
            return;
        }

        // Setting ready stops tick() from sending HELLOs and lets request() send.
        this.ready = true;
        this.helloDelayTicks = 0;
    }

    private void handleTextureChanged(JsonObject object) {
        // A missing or malformed playerUuid throws and drops the message; a null or missing
        // "asset" is ignored after this.
        UUID playerUuid = UUID.fromString(
                object.get("playerUuid").getAsString()
        );

        TextureAsset asset = this.gson.fromJson(
                object.get("asset"),
                TextureAsset.class
        );

        if (asset == null) {
            return;
        }

        // The handler is read once into a local, so a setter call in between can't swap it after
        // the null check.
        BiConsumer<UUID, TextureAsset> handler = this.textureChangedHandler;

        if (handler != null) {
            handler.accept(playerUuid, asset);
        }
    }

    private void handleTextureRemoved(JsonObject object) {
        UUID playerUuid = UUID.fromString(
                object.get("playerUuid").getAsString()
        );

        String textureType = object.get("textureType").getAsString();

        BiConsumer<UUID, String> handler = this.textureRemovedHandler;

        if (handler != null) {
            handler.accept(playerUuid, textureType);
        }
    }

    private void completeRequest(JsonObject object) {
        UUID requestId = requestId(object);

        // Responses with no requestId are dropped, as are responses whose future has already timed
        // out or been removed.
        if (requestId == null) {
            return;
        }

        CompletableFuture<JsonObject> future = this.pending.remove(requestId);

        if (future != null) {
            future.complete(object);
        }
    }

    private void handleError(JsonObject object) {
        // Errors with no requestId are ignored. Otherwise the matching future fails with
        // NetworkRequestException, with the code defaulting to "UNKNOWN" and the message to a
        // generic text.
        UUID requestId = requestId(object);

        if (requestId == null) {
            return;
        }

        String code = object.has("code") && !object.get("code").isJsonNull()
                ? object.get("code").getAsString()
                : "UNKNOWN";

        String message = object.has("message") && !object.get("message").isJsonNull()
                ? object.get("message").getAsString()
                : "Unknown Sinventory error";

        CompletableFuture<JsonObject> future = this.pending.remove(requestId);

        if (future != null) {
            future.completeExceptionally(
                    new NetworkRequestException(code, message)
            );
        }
    }

    /**
     * Returns null when the field is absent or JSON null; a string that isn't a UUID throws
     * IllegalArgumentException.
     */
    private UUID requestId(JsonObject object) {
        if (!object.has("requestId") || object.get("requestId").isJsonNull()) {
            return null;
        }

        return UUID.fromString(
                object.get("requestId").getAsString()
        );
    }

    /**
     * Shared by activate and rename; a response with no "asset" fails their future.
     */
    private TextureAsset requireAsset(JsonObject object) {
        TextureAsset asset = this.gson.fromJson(
                object.get("asset"),
                TextureAsset.class
        );

        if (asset == null) {
            throw new IllegalStateException("Response has no texture asset");
        }

        return asset;
    }

    /**
     * Accepts only strings that UUID.fromString can parse; the parse error is rethrown with a
     * short message.
     */
    private void requireAssetId(String assetId) {
        if (assetId == null || assetId.isBlank()) {
            throw new IllegalArgumentException("assetId is missing");
        }

        try {
            UUID.fromString(assetId);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("assetId is invalid");
        }
    }

    /**
     * Serializes the object and splits it into slices of MAX_CHUNK_BYTES that share one random
     * transferId, sending each slice as its own payload in index order. Size problems throw
     * ProtocolException before any frame is sent.
     */
    private void sendNow(PacketType packetType, JsonObject object) {
        byte[] bytes = this.gson
                .toJson(object)
                .getBytes(StandardCharsets.UTF_8);

        if (bytes.length > MAX_MESSAGE_BYTES) {
            throw new ProtocolException("Outgoing message exceeds maximum size");
        }

        UUID transferId = UUID.randomUUID();
        // Ceiling division, at least 1: the 2-byte "{}" gives 1 frame, exactly 24,000 bytes gives
        // 1, and 24,001 gives 2.
        int chunkCount = Math.max(
                1,
                (bytes.length + MAX_CHUNK_BYTES - 1) / MAX_CHUNK_BYTES
        );

        if (chunkCount > MAX_CHUNKS) {
            throw new ProtocolException("Too many chunks");
        }

        for (int index = 0; index < chunkCount; index++) {
            int from = index * MAX_CHUNK_BYTES;
            // Only the last slice can be shorter than MAX_CHUNK_BYTES.
            int to = Math.min(bytes.length, from + MAX_CHUNK_BYTES);

            byte[] chunk = Arrays.copyOfRange(bytes, from, to);

            ProtocolFrame frame = new ProtocolFrame(
                    PROTOCOL_VERSION,
                    packetType,
                    transferId,
                    index,
                    chunkCount,
                    chunk
            );

            ClientPlayNetworking.send(
                    new RawPayload(
                            FrameCodec.encode(frame)
                    )
            );
        }
    }

    private void disconnect() {
        this.connected = false;
        // ready is cleared before the futures fail, so a callback that calls request() gets an
        // immediate failed future instead of a new pending entry.
        this.ready = false;
        this.helloDelayTicks = 0;

        this.assembler.clear();

        failPending(new IllegalStateException("Disconnected from server"));

        Runnable handler = this.disconnectHandler;

        if (handler != null) {
            // The handler runs after every pending future has already failed.
            handler.run();
        }
    }

    private void failPending(RuntimeException exception) {
        // Each failed future's whenComplete removes its own entry during the iteration, which the
        // ConcurrentHashMap iterator tolerates; clear() drops anything that is left.
        this.pending.values().forEach(future -> future.completeExceptionally(exception));
        this.pending.clear();
    }

    /**
     * Handlers are called from handleMessage on the client thread.
     */
    public void setTextureChangedHandler(BiConsumer<UUID, TextureAsset> textureChangedHandler) {
        this.textureChangedHandler = textureChangedHandler;
    }

    public void setTextureRemovedHandler(BiConsumer<UUID, String> textureRemovedHandler) {
        this.textureRemovedHandler = textureRemovedHandler;
    }

    public void setDisconnectHandler(Runnable disconnectHandler) {
        this.disconnectHandler = disconnectHandler;
    }
}
