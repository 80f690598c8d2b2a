/*
 * A class_745 player built from a world and a profile, used by the appearance code, that answers
 * each method_74091 check by asking the source player it wraps, so that answer always matches the
 * source.
 */
package dev.telrono.sinventory.client.appearance;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_1657;
import net.minecraft.class_1664;
import net.minecraft.class_638;
import net.minecraft.class_745;

public final class AppearancePreviewPlayer
    extends class_745 {
  private final class_1657 source;

  public AppearancePreviewPlayer(
      class_638 world,
      GameProfile profile,
      class_1657 source) {
    super(world, profile);
    this.source = source;
  }

  @Override
  public boolean method_74091(class_1664 part) {
    return source.method_74091(part);
  }
}
