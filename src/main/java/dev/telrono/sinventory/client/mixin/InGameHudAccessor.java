/*
 * Gives write-only access to class_329's field_2041 through a Mixin accessor, so other code can
 * set its value.
 */
package dev.telrono.sinventory.client.mixin;

import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_329.class)
public interface InGameHudAccessor {
	@Accessor("field_2041")
	void setOverlayRemaining(int value);
}
