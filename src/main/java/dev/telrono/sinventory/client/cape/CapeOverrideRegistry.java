/*
 * A thread-safe map from player UUID to cape override, shared by every caller.
 */
package dev.telrono.sinventory.client.cape;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_12079;
import net.minecraft.class_8685;

public final class CapeOverrideRegistry {

    private static final Map<UUID, CapeOverride> OVERRIDES = new ConcurrentHashMap<>();

    private CapeOverrideRegistry() {
    }

    public static void put(UUID playerUuid, CapeOverride override) {
        OVERRIDES.put(playerUuid, override);
    }

    public static CapeOverride get(UUID playerUuid) {
        return OVERRIDES.get(playerUuid);
    }

    public static void remove(UUID playerUuid) {
        OVERRIDES.remove(playerUuid);
    }

    /**
     * Without an entry, the original is returned as is. With one, it builds a new value that uses
     * the override id for both cape arguments and keeps the original's other three components.
     */
    public static class_8685 apply(UUID playerUuid, class_8685 original) {
        CapeOverride override = OVERRIDES.get(playerUuid);

        if (override == null) {
            return original;
        }

        class_12079.class_10726 cape = new class_12079.class_10726(override.textureId(), override.textureId());

        return class_8685.method_74884(original.comp_1626(), cape, original.comp_1628(), original.comp_1629());
    }

    public static void clear() {
        OVERRIDES.clear();
    }
}
