// Stand-in for Fabric Loader's object share: named objects shared between mods.
package net.fabricmc.loader.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ObjectShare {
    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    public Object get(String key) {
        return entries.get(key);
    }

    public Object put(String key, Object value) {
        return entries.put(key, value);
    }

    public Object remove(String key) {
        return entries.remove(key);
    }
}
