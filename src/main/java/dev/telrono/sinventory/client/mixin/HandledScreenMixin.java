/*
 * Hides some slots of class_490 screens depending on the current inventory section. Both
 * injections ask sinventory$shouldHideSlot: for a hidden slot the method_2385 call is cancelled
 * before it runs, and the method_2387 result is forced to false, so that slot's drawing code is
 * skipped and its point test fails.
 */
package dev.telrono.sinventory.client.mixin;

import dev.telrono.sinventory.client.inventory.InventoryUiState;

import net.minecraft.class_1735;
import net.minecraft.class_332;
import net.minecraft.class_465;
import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_465.class)
public abstract class HandledScreenMixin {
    /**
     * Cancelling at HEAD skips the whole target method for this slot, not just part of it.
     */
    @Inject(method = "method_2385", at = @At("HEAD"), cancellable = true)
    private void sinventory$hideSlot(class_332 context, class_1735 slot, int mouseX, int mouseY, CallbackInfo ci) {
        if (sinventory$shouldHideSlot(slot)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_2387", at = @At("RETURN"), cancellable = true)
    private void sinventory$disableHiddenSlotHover(class_1735 slot, double pointX, double pointY, CallbackInfoReturnable<Boolean> cir) {
        // A false result is already what a hidden slot needs, so the check is skipped.
        if (!cir.getReturnValue()) {
            return;
        }
        if (sinventory$shouldHideSlot(slot)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Rules in order: screens other than class_490 never hide slots, and the crafting section
     * hides nothing. In every other section indices 0 to 4 hide, and settings also hides 5 to 8
     * and 45. Example: index 6 hides in settings but shows in the character section.
     */
    private boolean sinventory$shouldHideSlot(class_1735 slot) {
        if (!((Object) this instanceof class_490)) {
            return false;
        }
        if (InventoryUiState.isCrafting()) {
            return false;
        }
        if (sinventory$isCraftingSlot(slot)) {
            return true;
        }
        if (!InventoryUiState.isSettings()) {
            return false;
        }
        return sinventory$isEquipmentSlot(slot) || slot.field_7874 == 45;
    }

    private boolean sinventory$isCraftingSlot(class_1735 slot) {
        return slot.field_7874 == 0 || (slot.field_7874 >= 1 && slot.field_7874 < 5);
    }

    private boolean sinventory$isEquipmentSlot(class_1735 slot) {
        return slot.field_7874 >= 5 && slot.field_7874 < 9;
    }
}
