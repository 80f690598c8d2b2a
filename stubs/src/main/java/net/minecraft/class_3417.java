// Stand-in for Minecraft's sound event registry: the events the mod plays, named after their fields.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_15015 = new class_3414("field_15015");
    public static final class_3414 field_14709 = new class_3414("field_14709");
    public static final class_3414 field_14731 = new class_3414("field_14731");

    private class_3417() {
    }
}
