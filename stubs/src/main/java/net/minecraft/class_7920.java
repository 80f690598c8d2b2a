// Stand-in for Minecraft's player skin model: slim and wide arms.
package net.minecraft;

public enum class_7920 {
    field_41122,
    field_41123
}
