/*
 * Applies the same skin-then-cape override chain to the class_8685 value returned by
 * class_640.method_52810. The chain is keyed by the id of the profile from method_2966, so this
 * path also picks up registered overrides.
 */
package dev.telrono.sinventory.client.mixin;

import dev.telrono.sinventory.client.cape.CapeOverrideRegistry;
import dev.telrono.sinventory.client.skin.SkinOverrideRegistry;

import net.minecraft.class_640;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_640.class)
public abstract class PlayerListEntryMixin {
	@Inject(method = "method_52810", at = @At("RETURN"), cancellable = true)
	private void sinventory$overrideAppearance(CallbackInfoReturnable<class_8685> cir) {
		class_640 entry = (class_640) (Object) this;
		class_8685 textures = cir.getReturnValue();
		// Skin first, then cape, the same order the entity hook uses, so both paths produce the
		// same combined result for a given id.
		textures = SkinOverrideRegistry.apply(entry.method_2966().id(), textures);
		textures = CapeOverrideRegistry.apply(entry.method_2966().id(), textures);
		cir.setReturnValue(textures);
	}
}
