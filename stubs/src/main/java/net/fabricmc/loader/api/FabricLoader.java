// Stand-in for Fabric Loader: one instance holding the object share that mods publish entries in.
package net.fabricmc.loader.api;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final ObjectShare objectShare = new ObjectShare();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public ObjectShare getObjectShare() {
        return objectShare;
    }
}
