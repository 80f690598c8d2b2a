/*
 * Replaces the entity drawn by class_490.method_2486 while an AppearanceScreen is open. When the
 * entity passed in is the client's own player (field_1724), the draw is redirected to a cached
 * AppearancePreviewPlayer built from that player. The three static fields form that cache and are
 * rebuilt together only when the world instance or the player's UUID changes, so the preview
 * persists across frames. A second hook turns the rotation passed to method_70856 by half a turn
 * about Y while the screen's cape tab is active.
 */
package dev.telrono.sinventory.client.mixin;

import dev.telrono.sinventory.client.appearance.AppearancePreviewPlayer;
import dev.telrono.sinventory.client.appearance.AppearanceScreen;

import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_638;
import net.minecraft.class_745;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_490.class)
public abstract class InventoryScreenDrawEntityMixin {
	/**
	 * The cache is static because the injected target method is static; all three fields are
	 * always reassigned together in the rebuild block below.
	 */
	private static class_745 sinventory$previewPlayer;
	private static class_638 sinventory$previewWorld;
	private static UUID sinventory$previewUuid;

	@Inject(
			method = "method_2486(Lnet/minecraft/class_332;IIIIIFFFLnet/minecraft/class_1309;)V",
			at = @At("HEAD"),
			cancellable = true
	)
	private static void sinventory$drawAppearancePreview(
			class_332 context,
			int x1,
			int y1,
			int x2,
			int y2,
			int size,
			float scale,
			float mouseX,
			float mouseY,
			class_1309 entity,
			CallbackInfo ci
	) {
		class_310 client = class_310.method_1551();
		if (!(client.field_1755 instanceof AppearanceScreen)) {
			return;
		}

		if (client.field_1724 == null || client.field_1687 == null) {
			return;
		}

		if (entity != client.field_1724) {
			return;
		}

		UUID playerUuid = client.field_1724.method_5667();
		// Rebuild when nothing is cached, when the world is a different object (reference
		// comparison), or when the UUID differs; otherwise the same preview instance is reused.
		if (sinventory$previewPlayer == null
				|| sinventory$previewWorld != client.field_1687
				|| sinventory$previewUuid == null
				|| !sinventory$previewUuid.equals(playerUuid)) {
			sinventory$previewWorld = client.field_1687;
			sinventory$previewUuid = playerUuid;
			sinventory$previewPlayer = new AppearancePreviewPlayer(
					client.field_1687,
					client.field_1724.method_7334(),
					client.field_1724
			);
		}

		// This call re-enters the hook, but the entity is now the preview player rather than
		// field_1724, so the identity check returns early and the normal draw runs; the outer call
		// is then cancelled so the real player is not drawn as well.
		class_490.method_2486(context, x1, y1, x2, y2, size, scale, mouseX, mouseY, sinventory$previewPlayer);
		ci.cancel();
	}

	@ModifyArg(
			method = "method_2486(Lnet/minecraft/class_332;IIIIIFFFLnet/minecraft/class_1309;)V",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/class_332;method_70856(Lnet/minecraft/class_10017;FLorg/joml/Vector3f;Lorg/joml/Quaternionf;Lorg/joml/Quaternionf;IIII)V"
			),
			index = 3
	)
	private static Quaternionf sinventory$rotateCapePreview(Quaternionf rotation) {
		class_310 client = class_310.method_1551();
		if (!(client.field_1755 instanceof AppearanceScreen screen)) {
			return rotation;
		}

		if (!screen.isCapeTab()) {
			return rotation;
		}

		// Copies the quaternion before rotating so the caller's instance stays unchanged; PI
		// radians is 180 degrees, which shows the model from behind.
		return new Quaternionf(rotation).rotateY((float) Math.PI);
	}
}
