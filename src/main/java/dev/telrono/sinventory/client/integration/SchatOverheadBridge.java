/*
 * Reads and flips an overhead-chat setting published by another mod in Fabric's object share,
 * under two keys that are each expected to hold a BooleanSupplier. If either entry is absent or
 * has the wrong type, the feature is reported as unavailable, and isEnabled is false when the
 * enabled entry is missing.
 */
package dev.telrono.sinventory.client.integration;

import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;

public final class SchatOverheadBridge {
    private static final String ENABLED_KEY = "schat:overhead_enabled";
    private static final String TOGGLE_KEY = "schat:overhead_toggle";

    private SchatOverheadBridge() {
    }

    public static boolean isAvailable() {
        return getSupplier(ENABLED_KEY) != null && getSupplier(TOGGLE_KEY) != null;
    }

    public static boolean isEnabled() {
        BooleanSupplier supplier = getSupplier(ENABLED_KEY);
        return supplier != null && supplier.getAsBoolean();
    }

    /**
     * The toggle supplier is called only for its side effect and its result is discarded. True
     * here means only that a toggle supplier was found and invoked.
     */
    public static boolean toggle() {
        BooleanSupplier supplier = getSupplier(TOGGLE_KEY);
        if (supplier == null) {
            return false;
        }
        supplier.getAsBoolean();
        return true;
    }

    private static BooleanSupplier getSupplier(String key) {
        Object value = FabricLoader.getInstance().getObjectShare().get(key);
        if (value instanceof BooleanSupplier supplier) {
            return supplier;
        }
        return null;
    }
}
