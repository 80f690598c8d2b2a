/*
 * Post-processes the class_8685 value returned by method_52814 on each class_742 instance. It
 * feeds that value through the skin override registry and then the cape override registry, both
 * keyed by the player's method_5667 id, so registered overrides replace what the game would have
 * returned.
 */
package dev.telrono.sinventory.client.mixin;

import dev.telrono.sinventory.client.cape.CapeOverrideRegistry;
import dev.telrono.sinventory.client.skin.SkinOverrideRegistry;

import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_742.class)
public abstract class AbstractClientPlayerEntityMixin {
	@Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
	private void sinventory$overrideAppearance(CallbackInfoReturnable<class_8685> cir) {
		class_742 player = (class_742) (Object) this;
		class_8685 textures = cir.getReturnValue();
		textures = SkinOverrideRegistry.apply(player.method_5667(), textures);
		// The cape registry receives the skin registry's output, so the two overrides apply in
		// sequence to one value.
		textures = CapeOverrideRegistry.apply(player.method_5667(), textures);
		cir.setReturnValue(textures);
	}
}
