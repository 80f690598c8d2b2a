/*
 * Reads height settings that another mod publishes in Fabric's object share, looking each value up
 * by a string key and using it only if it has the expected functional type. When an entry is
 * missing or has the wrong type, the getters fall back to fixed values (180, 108 and 234 cm,
 * revision -1), so callers always get a number. In that case preview and commit return false. Each
 * call repeats the lookup, so nothing is cached and entries published later are picked up.
 */
package dev.telrono.sinventory.client.integration;

import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import net.fabricmc.loader.api.FabricLoader;

public final class ScharacterHeightBridge {
    private static final String READY_KEY = "scharacter:ready";
    private static final String HEIGHT_KEY = "scharacter:height_cm";
    private static final String MIN_HEIGHT_KEY = "scharacter:min_height_cm";
    private static final String MAX_HEIGHT_KEY = "scharacter:max_height_cm";
    private static final String STATE_REVISION_KEY = "scharacter:state_revision";
    private static final String PREVIEW_KEY = "scharacter:height_preview";
    private static final String COMMIT_KEY = "scharacter:height_commit";
    private static final int DEFAULT_HEIGHT_CM = 180;
    private static final int DEFAULT_MIN_HEIGHT_CM = 108;
    private static final int DEFAULT_MAX_HEIGHT_CM = 234;

    private ScharacterHeightBridge() {
    }

    /**
     * Only the ready flag is actually invoked; the other six entries merely have to be present
     * with the right type. If any one is missing, the result is false even when ready reports
     * true.
     */
    public static boolean isAvailable() {
        BooleanSupplier ready = getBooleanSupplier(READY_KEY);
        return ready != null && ready.getAsBoolean()
                && getIntSupplier(HEIGHT_KEY) != null
                && getIntSupplier(MIN_HEIGHT_KEY) != null
                && getIntSupplier(MAX_HEIGHT_KEY) != null
                && getLongSupplier(STATE_REVISION_KEY) != null
                && getIntPredicate(PREVIEW_KEY) != null
                && getIntPredicate(COMMIT_KEY) != null;
    }

    public static int heightCm() {
        IntSupplier supplier = getIntSupplier(HEIGHT_KEY);
        return supplier == null ? DEFAULT_HEIGHT_CM : supplier.getAsInt();
    }

    public static int minHeightCm() {
        IntSupplier supplier = getIntSupplier(MIN_HEIGHT_KEY);
        return supplier == null ? DEFAULT_MIN_HEIGHT_CM : supplier.getAsInt();
    }

    public static int maxHeightCm() {
        IntSupplier supplier = getIntSupplier(MAX_HEIGHT_KEY);
        return supplier == null ? DEFAULT_MAX_HEIGHT_CM : supplier.getAsInt();
    }

    /**
     * -1 stands for no supplier; HeightSliderState treats a negative revision as having no pending
     * commit.
     */
    public static long stateRevision() {
        LongSupplier supplier = getLongSupplier(STATE_REVISION_KEY);
        return supplier == null ? -1L : supplier.getAsLong();
    }

    /**
     * Returns whatever the shared predicate answers, with no clamping here; HeightSliderState
     * keeps the value inside the min and max range before calling.
     */
    public static boolean previewHeight(int heightCm) {
        IntPredicate handler = getIntPredicate(PREVIEW_KEY);
        return handler != null && handler.test(heightCm);
    }

    /**
     * Same contract as previewHeight, but looks up the commit key instead.
     */
    public static boolean commitHeight(int heightCm) {
        IntPredicate handler = getIntPredicate(COMMIT_KEY);
        return handler != null && handler.test(heightCm);
    }

    /**
     * The instanceof pattern yields null both for a missing key and for a value of another type,
     * so a wrong-typed entry counts as absent.
     */
    private static BooleanSupplier getBooleanSupplier(String key) {
        Object value = FabricLoader.getInstance().getObjectShare().get(key);
        if (value instanceof BooleanSupplier supplier) {
            return supplier;
        }
        return null;
    }

    private static IntSupplier getIntSupplier(String key) {
        Object value = FabricLoader.getInstance().getObjectShare().get(key);
        if (value instanceof IntSupplier supplier) {
            return supplier;
        }
        return null;
    }

    private static LongSupplier getLongSupplier(String key) {
        Object value = FabricLoader.getInstance().getObjectShare().get(key);
        if (value instanceof LongSupplier supplier) {
            return supplier;
        }
        return null;
    }

    private static IntPredicate getIntPredicate(String key) {
        Object value = FabricLoader.getInstance().getObjectShare().get(key);
        if (value instanceof IntPredicate predicate) {
            return predicate;
        }
        return null;
    }
}
