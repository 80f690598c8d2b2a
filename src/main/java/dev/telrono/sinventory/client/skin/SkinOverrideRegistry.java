/*
 * Holds a concurrent map of per-player skin overrides keyed by UUID, which apply consults to swap
 * a player's skin data.
 */
package dev.telrono.sinventory.client.skin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_12079;
import net.minecraft.class_8685;

public final class SkinOverrideRegistry {
    private static final Map<UUID, SkinOverride> OVERRIDES = new ConcurrentHashMap<>();

    private SkinOverrideRegistry() {
    }

    public static void put(UUID playerUuid, SkinOverride override) {
        OVERRIDES.put(playerUuid, override);
    }

    public static SkinOverride get(UUID playerUuid) {
        return OVERRIDES.get(playerUuid);
    }

    public static void remove(UUID playerUuid) {
        OVERRIDES.remove(playerUuid);
    }

    /**
     * Without an override the original is returned unchanged; otherwise a new value is built from
     * the override's texture id, URL and model, keeping the original's comp_1627 and comp_1628.
     */
    public static class_8685 apply(UUID playerUuid, class_8685 original) {
        SkinOverride override = OVERRIDES.get(playerUuid);
        if (override == null) {
            return original;
        }
        class_12079.class_12080 body = new class_12079.class_12080(override.textureId(), override.url());
        return class_8685.method_74884(body, original.comp_1627(), original.comp_1628(), override.model());
    }

    public static void clear() {
        OVERRIDES.clear();
    }
}
