// Stand-in for Minecraft's skin textures of a player: body, cape, elytra and model.
package net.minecraft;

public record class_8685(class_12079.class_12080 comp_1626, class_12079.class_10726 comp_1627, class_12079.class_10726 comp_1628, class_7920 comp_1629) {
    /** The skin every player has when nothing else is set; no texture is registered under it. */
    public static final class_8685 DEFAULT = new class_8685(
            new class_12079.class_12080(class_2960.method_60655("minecraft", "skins/default"), null), null, null, class_7920.field_41123);

    public static class_8685 method_74884(class_12079.class_12080 body, class_12079.class_10726 cape, class_12079.class_10726 elytra, class_7920 model) {
        return new class_8685(body, cape, elytra, model);
    }
}
