/*
 * Exposes fields of class_465 to other code through Mixin-generated accessors: field_2776 can be
 * both read and written, while field_2800, field_2792 and field_2779 can only be read.
 */
package dev.telrono.sinventory.client.mixin;

import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_465.class)
public interface HandledScreenAccessor {
	@Accessor("field_2776")
	int sinventory$getX();

	@Accessor("field_2776")
	void sinventory$setX(int value);

	@Accessor("field_2800")
	int sinventory$getY();

	@Accessor("field_2792")
	int sinventory$getBackgroundWidth();

	@Accessor("field_2779")
	int sinventory$getBackgroundHeight();
}
