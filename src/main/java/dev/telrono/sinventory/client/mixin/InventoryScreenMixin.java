/*
 * Draws the mod's inventory overlay on class_490 and finishes a height slider drag on mouse
 * release. The render hook runs at TAIL, so the overlay is painted after everything the screen
 * drew itself; the release hook acts only while HeightSliderState reports a drag.
 */
package dev.telrono.sinventory.client.mixin;

import dev.telrono.sinventory.client.inventory.HeightSliderState;
import dev.telrono.sinventory.client.inventory.InventoryLayout;
import dev.telrono.sinventory.client.inventory.InventoryOverlayRenderer;

import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_490.class)
public abstract class InventoryScreenMixin {
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void sinventory$renderInventoryUi(class_332 context, int mouseX, int mouseY, float deltaTicks, CallbackInfo ci) {
        InventoryOverlayRenderer.render((class_490) (Object) this, context, mouseX, mouseY);
    }

    @Inject(method = "method_25406", at = @At("HEAD"), cancellable = true)
    private void sinventory$handleHeightRelease(class_11909 click, CallbackInfoReturnable<Boolean> cir) {
        if (!HeightSliderState.isDragging()) {
            return;
        }
        // A release of any button other than 0 drops the drag without applying it and lets the
        // normal release handling run.
        if (click.method_74245() != 0) {
            HeightSliderState.cancelDrag();
            return;
        }

        class_490 screen = (class_490) (Object) this;
        // The layout is rebuilt from the screen at release time, so the slider bounds come from
        // the screen as it is now.
        InventoryLayout.Layout layout = InventoryLayout.of(screen);
        HeightSliderState.release(layout.settingsHeightSlider(), click.comp_4798());
        // Returning true consumes the release, so the screen's own handler does not see it.
        cir.setReturnValue(true);
    }
}
