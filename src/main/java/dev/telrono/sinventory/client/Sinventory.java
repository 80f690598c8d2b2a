/*
 * Wires the client side together at startup. One shared texture store backs a texture manager, and
 * a network object's handlers feed texture changes, removals and disconnects into that manager and
 * the appearance cache. After init, the network is ticked at the end of every client tick. Static
 * helpers let other code apply or remove a texture either for a given player UUID or for the
 * player held in field_1724, resolved later on the client via class_310.execute.
 */
package dev.telrono.sinventory.client;

import dev.telrono.sinventory.client.appearance.AppearanceLibraryCache;
import dev.telrono.sinventory.client.model.TextureAsset;
import dev.telrono.sinventory.client.network.SinventoryNetwork;
import dev.telrono.sinventory.client.texture.AppearanceTextureManager;
import dev.telrono.sinventory.client.texture.ClientTextureStore;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

public final class Sinventory implements ClientModInitializer {
    public static final String MOD_ID = "sinventory";

    /**
     * TEXTURES is built on this same instance, so textureStore() hands out the store the manager
     * writes into.
     */
    private static final ClientTextureStore TEXTURE_STORE = new ClientTextureStore();
    private static final AppearanceTextureManager TEXTURES = new AppearanceTextureManager(TEXTURE_STORE);
    private static final SinventoryNetwork NETWORK = new SinventoryNetwork();

    @Override
    public void onInitializeClient() {
        // All three handlers are installed before NETWORK.init() is called.
        NETWORK.setTextureChangedHandler((playerUuid, asset) -> {
            // A failed apply is turned into false and otherwise ignored; the activation below is
            // queued right away and does not wait for the apply to finish.
            TEXTURES.apply(playerUuid, asset).exceptionally(ignored -> false);
            
            class_310 client = class_310.method_1551();
            // The UUID check runs inside client.execute, so field_1724 is read on the client's own
            // executor; the asset goes to AppearanceLibraryCache only when it belongs to that
            // player.
            client.execute(() -> {
                if (client.field_1724 != null && client.field_1724.method_5667().equals(playerUuid)) {
                    AppearanceLibraryCache.activate(asset);
                }
            });
        });
        NETWORK.setTextureRemovedHandler(TEXTURES::remove);
        // A disconnect drops both the applied textures and the appearance cache, so nothing
        // carries over to the next connection.
        NETWORK.setDisconnectHandler(() -> {
            TEXTURES.clear();
            AppearanceLibraryCache.clear();
        });
        NETWORK.init();
        ClientTickEvents.END_CLIENT_TICK.register(client -> NETWORK.tick());
    }

    /**
     * Returns the manager's future unchanged, including its false result when an apply does not
     * take effect.
     */
    public static CompletableFuture<Boolean> applyTexture(UUID playerUuid, TextureAsset asset) {
        return TEXTURES.apply(playerUuid, asset);
    }

    /**
     * Gives callers a single outcome. The future fails if field_1724 is null, if the apply throws,
     * or if it yields anything but TRUE; otherwise it completes with true. The lookup runs via
     * client.execute, so the future is never complete when this method returns.
     */
    public static CompletableFuture<Boolean> applyLocalTexture(TextureAsset asset) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            if (client.field_1724 == null) {
                result.completeExceptionally(new IllegalStateException("Local player is not available"));
                return;
            }
            TEXTURES.apply(client.field_1724.method_5667(), asset).whenComplete((applied, throwable) -> {
                if (throwable != null) {
                    result.completeExceptionally(throwable);
                    return;
                }
                // Boolean.TRUE.equals treats both false and null as the superseded case.
                if (!Boolean.TRUE.equals(applied)) {
                    result.completeExceptionally(new IllegalStateException("Texture application was superseded"));
                    return;
                }
                result.complete(true);
            });
        });
        return result;
    }

    public static void removeTexture(UUID playerUuid, String textureType) {
        TEXTURES.remove(playerUuid, textureType);
    }

    /**
     * Does nothing at all when field_1724 is null at the time the queued task runs.
     */
    public static void removeLocalTexture(String textureType) {
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            if (client.field_1724 == null) {
                return;
            }
            TEXTURES.remove(client.field_1724.method_5667(), textureType);
        });
    }

    public static ClientTextureStore textureStore() {
        return TEXTURE_STORE;
    }

    public static SinventoryNetwork network() {
        return NETWORK;
    }
}
