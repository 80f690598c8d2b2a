/*
 * Runs against a live game session through InGame and exercises SinventoryNetwork end to end. It
 * covers the HELLO handshake, matching responses to requests, timeouts and connection loss, server
 * pushes of texture changes, and the public apply and remove calls. To control traffic, tests swap
 * the client's connection for one whose sender only records bytes, and inject frames straight into
 * the connection's receive as if the server had sent them. Work that touches client state goes
 * through onClient, which runs it on the client thread and waits. Tests start with settled and put
 * back the real connection and any override they change, so later tests see the same session.
 */
package dev.telrono.sinventory.client.network;

import static host.InGame.run;
import static host.InGame.until;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import dev.telrono.sinventory.client.Sinventory;
import dev.telrono.sinventory.client.appearance.AppearanceLibraryCache;
import dev.telrono.sinventory.client.cape.CapeOverrideRegistry;
import dev.telrono.sinventory.client.model.TextureAsset;
import dev.telrono.sinventory.client.skin.SkinOverride;
import dev.telrono.sinventory.client.skin.SkinOverrideRegistry;

import host.InGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class SinventoryNetworkTest {
    /**
     * Name-based UUID of this string, which is how offline-mode player ids are derived.
     */
    static final UUID ALEX = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(UTF_8));

    @Test
    void helloRepeatsUntilAnAckOfProtocol2() {
        settled();
        AtomicInteger tick = new AtomicInteger();
        List<Integer> hellos = new CopyOnWriteArrayList<>();
        class_634 real = mc().connection;
        // Registering the tick counter, swapping the connection and firing join all happen in one
        // client task, so ticks are counted from the join.
        onClient(() -> {
            ClientTickEvents.END_CLIENT_TICK.register(client -> tick.incrementAndGet());
            mc().connection = new class_634(mc(), (channel, bytes) -> {
                // Only HELLO frames are recorded, each with the tick on which it was sent.
                if (FrameCodec.decode(bytes).packetType() == PacketType.HELLO) hellos.add(tick.get());
            });
            join();
        });
        assertTrue(until(() -> hellos.size() == 1));
        // Neither ack is accepted: the first has frame version 2 but announces protocol 3, and the
        // second carries protocol 2 in a version 3 frame, so a second HELLO follows.
        inject(2, PacketType.HELLO_ACK, "{\"protocol\":3}");
        inject(3, PacketType.HELLO_ACK, "{\"protocol\":2}");
        assertTrue(until(() -> hellos.size() == 2));
        assertFalse(net().isReady());
        restore(real);
        // With the real connection back, the next HELLO reaches the server and its ack makes the
        // network ready.
        assertTrue(until(net()::isReady));
        // The first HELLO goes out 10 ticks after join, and the retry 40 ticks after that.
        assertEquals(List.of(10, 50), hellos);
    }

    @Test
    void requestsMatchResponsesFailOnErrorTimeoutAndJoin() throws Exception {
        settled();
        String unknown = UUID.randomUUID().toString();
        // An activate for a random id is answered with NOT_FOUND, which shows up both as the code
        // and as the code followed by the message.
        Throwable error = cause(net().activate(unknown));
        assertEquals("NOT_FOUND", ((NetworkRequestException) error).code());
        assertEquals("NOT_FOUND: No such texture: " + unknown, error.getMessage());

        List<byte[]> sent = new CopyOnWriteArrayList<>();
        class_634 real = swap(sent);
        long start = System.nanoTime();
        var silent = net().requestLibrary("CAPE");
        var big = net().requestLibrary("SKIN");
        assertTrue(until(() -> sent.size() == 2));
        restore(real);
        // Pulls the requestId out of the second recorded frame, the SKIN request, with a regex
        // over its JSON payload.
        String id = new String(FrameCodec.decode(sent.get(1)).payload(), UTF_8).replaceAll(".*\"requestId\":\"([^\"]+)\".*", "$1");
        // A response with an unknown requestId must leave pending requests unfinished.
        inject(2, PacketType.LIBRARY_RESPONSE, "{\"requestId\":\"" + UUID.randomUUID() + "\"}");
        run("wait 2");
        assertFalse(big.isDone());
        // The 60,000-character name pushes the JSON past one 24,000-byte chunk, so inject sends it
        // as three chunks and the assembler has to join them.
        inject(2, PacketType.LIBRARY_RESPONSE, "{\"requestId\":\"" + id + "\",\"assets\":[{\"textureType\":\"SKIN\",\"name\":\"" + "n".repeat(60_000) + "\"}]}");
        assertEquals(60_000, big.get(5, SECONDS).get(0).name().length());

        // The CAPE request never reached a server and no response was injected, so it times out;
        // the elapsed time shows the timeout is at least 15 seconds.
        assertInstanceOf(TimeoutException.class, cause(silent));
        assertTrue(System.nanoTime() - start >= 15_000_000_000L);

        swap(sent);
        var reset = net().requestLibrary("CAPE");
        // Firing join again on the real connection fails requests that are still pending with
        // Connection reset, and the handshake runs again.
        onClient(() -> {
            mc().connection = real;
            join();
        });
        assertEquals("Connection reset", cause(reset).getMessage());
        assertTrue(until(net()::isReady));
    }

    @Test
    void texturePushesApplyToAnyPlayerAndActivateLocally() throws Exception {
        settled();
        // Output lines are read from this mark onward, so earlier prints cannot match.
        int mark = InGame.OUTPUT.size();
        run("players");
        // Alex must have a sinventory skin and a sinventory cape, each named by a 64-digit hex
        // digest, in both the player line and the tab line.
        String pushed = " skin sinventory:skins/[0-9a-f]{64} \\S+ cape sinventory:capes/[0-9a-f]{64}";
        assertTrue(printed(mark, "player Alex" + pushed) && printed(mark, "tab Alex" + pushed));

        List<TextureAsset> skins = AppearanceLibraryCache.skins().get(5, SECONDS);
        for (TextureAsset asset : List.of(pick(skins, false), pick(skins, true))) {
            // Each pushed asset is sent with active false, yet the cache must end with only that
            // asset active, so the push itself marks it active; both an inactive and an active
            // asset are tried.
            inject(2, PacketType.TEXTURE_CHANGED, "{\"playerUuid\":\"" + local() + "\",\"asset\":" + new Gson().toJson(asset.withActive(false)) + "}");
            assertTrue(until(() -> AppearanceLibraryCache.cachedSkins().stream().filter(TextureAsset::active).map(TextureAsset::assetId).toList().equals(List.of(asset.assetId()))));
            assertTrue(until(() -> SkinOverrideRegistry.get(local()).textureId().path().equals("skins/" + asset.digest())));
        }

        SkinOverride alex = SkinOverrideRegistry.get(ALEX);
        // Removing Alex's skin falls back to the default skin, while the cape stays.
        inject(2, PacketType.TEXTURE_REMOVED, "{\"playerUuid\":\"" + ALEX + "\",\"textureType\":\"SKIN\"}");
        run("wait 2");
        mark = InGame.OUTPUT.size();
        run("players");
        String unskinned = " skin minecraft:skins/default \\S+ cape sinventory:capes/.*";
        assertTrue(printed(mark, "player Alex" + unskinned) && printed(mark, "tab Alex" + unskinned));
        // Puts Alex's skin back so that settled holds for later tests.
        onClient(() -> SkinOverrideRegistry.put(ALEX, alex));
    }

    @Test
    void disconnectClearsOverridesLibraryAndPendingRequests() throws Exception {
        settled();
        AppearanceLibraryCache.skins().get(5, SECONDS);
        class_634 real = swap(new ArrayList<>());
        var pending = net().requestLibrary("CAPE");
        restore(real);
        run("disconnect");
        // Disconnecting fails the pending request and clears readiness, the loaded skin library
        // and the overrides checked below.
        assertEquals("Disconnected from server", cause(pending).getMessage());
        assertFalse(net().isReady() || AppearanceLibraryCache.skinsLoaded());
        assertTrue(until(() -> SkinOverrideRegistry.get(ALEX) == null && CapeOverrideRegistry.get(ALEX) == null
                && SkinOverrideRegistry.get(local()) == null && CapeOverrideRegistry.get(local()) == null));
        // Rejoins so that the next test starts connected.
        run("join");
        settled();
    }

    @Test
    void publicCallsApplyAndRemoveTextures() throws Exception {
        settled();
        List<TextureAsset> capes = AppearanceLibraryCache.capes().get(5, SECONDS);
        TextureAsset active = pick(capes, true), other = pick(capes, false);
        class_2960 otherId = Sinventory.textureStore().load(other).get(5, SECONDS).identifier();
        UUID someone = UUID.randomUUID();
        assertTrue(Sinventory.applyTexture(someone, other).get(5, SECONDS));
        assertEquals(otherId, CapeOverrideRegistry.get(someone).textureId());
        // removeTexture is given cape in lower case here and CAPE below; both clear the override.
        Sinventory.removeTexture(someone, "cape");
        assertTrue(Sinventory.applyLocalTexture(other).get(5, SECONDS));
        assertEquals(otherId, CapeOverrideRegistry.get(local()).textureId());
        Sinventory.removeLocalTexture("CAPE");
        assertTrue(until(() -> CapeOverrideRegistry.get(someone) == null && CapeOverrideRegistry.get(local()) == null));

        List<CompletableFuture<Boolean>> applied = new CopyOnWriteArrayList<>();
        // Both applies run in one client task, so the second supersedes the first, which then
        // fails with that message.
        onClient(() -> applied.addAll(List.of(Sinventory.applyLocalTexture(other), Sinventory.applyLocalTexture(active))));
        assertTrue(applied.get(1).get(5, SECONDS));
        assertEquals("Texture application was superseded", cause(applied.get(0)).getMessage());
        assertEquals("capes/" + active.digest(), CapeOverrideRegistry.get(local()).textureId().path());
        assertTrue(Sinventory.network().isReady());
    }

    static class_310 mc() {
        return class_310.method_1551();
    }

    static SinventoryNetwork net() {
        return Sinventory.network();
    }

    static UUID local() {
        return mc().field_1724.method_5667();
    }

    static void settled() {
        // A ready network plus skin and cape overrides for both Alex and the local player mark the
        // session as settled.
        assertTrue(until(() -> net().isReady() && SkinOverrideRegistry.get(ALEX) != null && CapeOverrideRegistry.get(ALEX) != null
                && SkinOverrideRegistry.get(local()) != null && CapeOverrideRegistry.get(local()) != null));
    }

    static void onClient(Runnable task) {
        // Blocks the test thread until the task has run on the client thread.
        CompletableFuture.runAsync(task, mc()::execute).join();
    }

    static class_634 swap(List<byte[]> sent) {
        class_634 real = mc().connection;
        // Outgoing bytes go only into the list; nothing reaches the server until restore is
        // called.
        onClient(() -> mc().connection = new class_634(mc(), (channel, bytes) -> sent.add(bytes)));
        return real;
    }

    static void restore(class_634 real) {
        onClient(() -> mc().connection = real);
    }

    static Throwable cause(Future<?> future) {
        // Waits up to 20 seconds, longer than the 15-second request timeout seen above, and
        // expects the future to fail.
        return assertThrows(ExecutionException.class, () -> future.get(20, SECONDS)).getCause();
    }

    static TextureAsset pick(List<TextureAsset> assets, boolean active) {
        return assets.stream().filter(asset -> asset.active() == active).findFirst().orElseThrow();
    }

    static void join() {
        // Calls every JOIN listener with the current connection, as happens when the client joins
        // a server.
        ClientPlayConnectionEvents.JOIN.listeners().forEach(listener -> listener.onPlayReady(mc().connection, ClientPlayNetworking::send, mc()));
    }

    static void inject(int version, PacketType type, String json) {
        byte[] bytes = json.getBytes(UTF_8);
        UUID transfer = UUID.randomUUID();
        // Ceiling division: 60,030 bytes give (60,030 + 23,999) / 24,000 = 3 chunks of 24,000,
        // 24,000 and 12,030 bytes; empty JSON gives zero chunks and sends nothing.
        int count = (bytes.length + 23_999) / 24_000;
        for (int i = 0; i < count; i++) {
            byte[] chunk = Arrays.copyOfRange(bytes, i * 24_000, Math.min(bytes.length, (i + 1) * 24_000));
            // All chunks share one transfer id so the assembler groups them into one message.
            mc().connection.receive(RawPayload.ID.id(), FrameCodec.encode(new ProtocolFrame(version, type, transfer, i, count, chunk)));
        }
    }

    static boolean printed(int mark, String regex) {
        // matches requires the whole line to fit the regex.
        return InGame.OUTPUT.subList(mark, InGame.OUTPUT.size()).stream().anyMatch(line -> line.matches(regex));
    }
}
