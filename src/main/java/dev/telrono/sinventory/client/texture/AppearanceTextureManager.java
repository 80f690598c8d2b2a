/*
 * Keeps, for each player and texture type, the texture the player should currently wear, and
 * applies it once it has loaded. apply records a DesiredTexture with a revision from a shared
 * counter and loads the asset through ClientTextureStore. On the client executor it then checks
 * that the record is still current before writing SkinOverrideRegistry or CapeOverrideRegistry. A
 * load that was replaced or removed in the meantime completes with false and writes nothing.
 * remove and clear drop the records first, which makes pending loads stale, and then schedule the
 * registry cleanup on that same executor.
 */
package dev.telrono.sinventory.client.texture;

import dev.telrono.sinventory.client.cape.CapeOverride;
import dev.telrono.sinventory.client.cape.CapeOverrideRegistry;
import dev.telrono.sinventory.client.model.TextureAsset;
import dev.telrono.sinventory.client.skin.SkinOverride;
import dev.telrono.sinventory.client.skin.SkinOverrideRegistry;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_310;
import net.minecraft.class_7920;

public final class AppearanceTextureManager {
    private final ClientTextureStore store;
    private final Map<PlayerTextureKey, DesiredTexture> desired = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();

    public AppearanceTextureManager(ClientTextureStore store) {
        this.store = store;
    }

    public CompletableFuture<Boolean> apply(UUID playerUuid, TextureAsset asset) {
        if (playerUuid == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Player UUID is missing"));
        }
        // Bad input yields a failed future rather than a thrown exception.
        if (asset == null || asset.digest() == null || (!asset.isSkin() && !asset.isCape())) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid texture asset"));
        }

        String fingerprint = fingerprint(asset);
        PlayerTextureKey key = new PlayerTextureKey(playerUuid, asset.textureType());
        // A repeated request with the same fingerprint keeps its revision, so a load already in
        // flight still counts; a new fingerprint gets a new revision. For example, asset A gets
        // revision 1, then asset B gets revision 2, and A's load later completes with false.
        DesiredTexture state = desired.compute(key, (ignored, current) -> {
            if (current != null && current.fingerprint().equals(fingerprint)) {
                return current;
            }
            return new DesiredTexture(sequence.incrementAndGet(), fingerprint);
        });
        return store.load(asset).thenCompose(resource -> applyLoaded(key, state, asset, resource));
    }

    public void remove(UUID playerUuid, String textureType) {
        if (playerUuid == null || textureType == null) {
            return;
        }
        String normalizedType = normalizeType(textureType);
        if (normalizedType == null) {
            return;
        }
        PlayerTextureKey key = new PlayerTextureKey(playerUuid, normalizedType);
        // Removing the record before scheduling makes any load still pending fail the isCurrent
        // check.
        desired.remove(key);
        class_310.method_1551().execute(() -> {
            if ("SKIN".equals(normalizedType)) {
                SkinOverrideRegistry.remove(playerUuid);
            } else {
                CapeOverrideRegistry.remove(playerUuid);
            }
        });
    }

    public void clear() {
        desired.clear();
        class_310.method_1551().execute(() -> {
            SkinOverrideRegistry.clear();
            CapeOverrideRegistry.clear();
        });
    }

    private CompletableFuture<Boolean> applyLoaded(
            PlayerTextureKey key,
            DesiredTexture state,
            TextureAsset asset,
            ClientTextureStore.TextureResource resource
    ) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        class_310.method_1551().execute(() -> {
            // The check runs in the same executor task that writes the registry, so the decision
            // and the write happen together.
            if (!isCurrent(key, state)) {
                result.complete(false);
                return;
            }
            if (asset.isSkin()) {
                // Slim skins map to field_41122, and all others map to field_41123.
                class_7920 model = asset.isSlim() ? class_7920.field_41122 : class_7920.field_41123;
                SkinOverrideRegistry.put(key.playerUuid(), new SkinOverride(resource.identifier(), asset.url(), model));
            } else {
                CapeOverrideRegistry.put(key.playerUuid(), new CapeOverride(resource.identifier()));
            }
            result.complete(true);
        });
        return result;
    }

    private boolean isCurrent(PlayerTextureKey key, DesiredTexture expected) {
        DesiredTexture current = desired.get(key);
        // A missing record, left by remove or clear, is never current.
        return current != null
                && current.revision() == expected.revision()
                && current.fingerprint().equals(expected.fingerprint());
    }

    private String fingerprint(TextureAsset asset) {
        // The digest is trimmed and lower-cased, and skins append the model, so " AB12 " slim
        // becomes "ab12:slim"; switching only the model therefore counts as a change.
        String digest = asset.digest().trim().toLowerCase(Locale.ROOT);
        if (asset.isSkin()) {
            return digest + ":" + (asset.isSlim() ? "slim" : "wide");
        }
        return digest;
    }

    private String normalizeType(String textureType) {
        if ("SKIN".equalsIgnoreCase(textureType)) {
            return "SKIN";
        }
        if ("CAPE".equalsIgnoreCase(textureType)) {
            return "CAPE";
        }
        return null;
    }

    private record PlayerTextureKey(UUID playerUuid, String textureType) {
    }

    private record DesiredTexture(long revision, String fingerprint) {
    }
}
