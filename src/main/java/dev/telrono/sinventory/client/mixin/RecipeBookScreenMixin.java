/*
 * Adds tab switching, a character page and a settings page to class_490, which these hooks reach
 * through its class_10260 base. Init and tab clicks share one path: cancel any height drag, store
 * the section in InventoryUiState, then either show the recipe book button for crafting or run
 * sinventory$normalizeNonCraftingMode. Clicks are tested against the tabs first, then against the
 * settings or character controls. A click that lands on a mod control is consumed by returning
 * true, and other clicks fall through to the screen's own handler. Drags move the height slider
 * only while settings is open and a drag has begun.
 */
package dev.telrono.sinventory.client.mixin;

import dev.telrono.sinventory.client.appearance.AppearanceScreen;
import dev.telrono.sinventory.client.integration.SchatOverheadBridge;
import dev.telrono.sinventory.client.inventory.HeightSliderState;
import dev.telrono.sinventory.client.inventory.InventoryLayout;
import dev.telrono.sinventory.client.inventory.InventorySection;
import dev.telrono.sinventory.client.inventory.InventoryUiState;
import dev.telrono.sinventory.client.ui.SinventoryUiSounds;

import net.minecraft.class_10260;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_344;
import net.minecraft.class_364;
import net.minecraft.class_490;
import net.minecraft.class_507;
import net.minecraft.class_8029;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_10260.class)
public abstract class RecipeBookScreenMixin {
    @Shadow @Final private class_507<?> field_54474;
    @Shadow protected abstract class_8029 method_64509();
    @Shadow protected abstract void method_64510();

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void sinventory$prepareInventoryMode(CallbackInfo ci) {
        if (!((Object) this instanceof class_490 screen)) {
            return;
        }

        // Each run of method_25426 drops any leftover drag, and the saved section decides the
        // recipe book state again.
        HeightSliderState.cancelDrag();
        if (InventoryUiState.isCrafting()) {
            sinventory$setRecipeBookButtonVisible(screen, true);
        } else {
            sinventory$normalizeNonCraftingMode(screen);
        }
    }

    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void sinventory$handleInventoryUiClick(class_11909 click, boolean doubled, CallbackInfoReturnable<Boolean> cir) {
        if (!((Object) this instanceof class_490 screen)) {
            return;
        }

        InventoryLayout.Layout layout = InventoryLayout.of(screen);
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        // Tabs are tested before any section content, so they work from every section. Any button
        // on a tab is consumed, but only button 0 switches the section, plays the click and
        // updates the recipe book state.
        if (layout.craftingTab().contains(mouseX, mouseY)) {
            if (click.method_74245() == 0) {
                SinventoryUiSounds.click();
                HeightSliderState.cancelDrag();
                InventoryUiState.setSection(InventorySection.CRAFTING);
                sinventory$setRecipeBookButtonVisible(screen, true);
            }
            cir.setReturnValue(true);
            return;
        }

        if (layout.characterTab().contains(mouseX, mouseY)) {
            if (click.method_74245() == 0) {
                SinventoryUiSounds.click();
                HeightSliderState.cancelDrag();
                InventoryUiState.setSection(InventorySection.CHARACTER);
                sinventory$normalizeNonCraftingMode(screen);
            }
            cir.setReturnValue(true);
            return;
        }

        if (layout.settingsTab().contains(mouseX, mouseY)) {
            if (click.method_74245() == 0) {
                SinventoryUiSounds.click();
                HeightSliderState.cancelDrag();
                InventoryUiState.setSection(InventorySection.SETTINGS);
                sinventory$normalizeNonCraftingMode(screen);
            }
            cir.setReturnValue(true);
            return;
        }

        // In settings every click goes to sinventory$handleSettingsClick and never reaches the
        // character checks, whether or not it is consumed there.
        if (InventoryUiState.isSettings()) {
            sinventory$handleSettingsClick(layout, click, mouseX, mouseY, cir);
            return;
        }

        // Only crafting is left here, and it keeps the screen's normal click handling.
        if (!InventoryUiState.isCharacter()) {
            return;
        }

        if (layout.appearanceButton().contains(mouseX, mouseY)) {
            if (click.method_74245() == 0) {
                SinventoryUiSounds.click();
                class_310.method_1551().method_1507(new AppearanceScreen());
            }
            cir.setReturnValue(true);
            return;
        }

        // Clicks inside the character area that miss the button are swallowed, so the screen
        // beneath does not react.
        if (layout.characterArea().contains(mouseX, mouseY)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "method_25403", at = @At("HEAD"), cancellable = true)
    private void sinventory$handleHeightDrag(class_11909 click, double offsetX, double offsetY, CallbackInfoReturnable<Boolean> cir) {
        if (!((Object) this instanceof class_490 screen)) {
            return;
        }
        // Without an active drag in settings, the event passes through untouched.
        if (!InventoryUiState.isSettings() || !HeightSliderState.isDragging()) {
            return;
        }
        // A drag with any button other than 0 ends the slider drag and is left to the normal
        // handler.
        if (click.method_74245() != 0) {
            HeightSliderState.cancelDrag();
            return;
        }

        InventoryLayout.Layout layout = InventoryLayout.of(screen);
        HeightSliderState.drag(layout.settingsHeightSlider(), click.comp_4798());
        cir.setReturnValue(true);
    }

    private void sinventory$handleSettingsClick(
            InventoryLayout.Layout layout,
            class_11909 click,
            double mouseX,
            double mouseY,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (layout.settingsHeightSlider().contains(mouseX, mouseY)) {
            // The && keeps HeightSliderState.begin from running for other buttons, and the sound
            // plays only when begin reports true; the click is consumed either way.
            if (click.method_74245() == 0 && HeightSliderState.begin(layout.settingsHeightSlider(), mouseX)) {
                SinventoryUiSounds.click();
            }
            cir.setReturnValue(true);
            return;
        }
        if (layout.settingsToggle().contains(mouseX, mouseY)) {
            // Same pattern: SchatOverheadBridge.toggle runs only for button 0, and the sound
            // follows only a true result.
            if (click.method_74245() == 0 && SchatOverheadBridge.toggle()) {
                SinventoryUiSounds.click();
            }
            cir.setReturnValue(true);
            return;
        }
        // Remaining clicks inside the settings area are consumed; clicks outside it reach the
        // screen.
        if (layout.settingsArea().contains(mouseX, mouseY)) {
            cir.setReturnValue(true);
        }
    }

    private void sinventory$normalizeNonCraftingMode(class_490 screen) {
        // When method_2605 reports true, method_2591 is called before the x position is recomputed
        // and method_64510 only after the new x is stored.
        boolean wasOpen = field_54474.method_2605();
        if (wasOpen) {
            field_54474.method_2591();
        }

        HandledScreenAccessor accessor = (HandledScreenAccessor) screen;
        // The new x comes from method_2595 given the screen width field_22789 and the background
        // width, and is written through HandledScreenAccessor.
        int centeredX = field_54474.method_2595(screen.field_22789, accessor.sinventory$getBackgroundWidth());
        accessor.sinventory$setX(centeredX);
        if (wasOpen) {
            method_64510();
        }
        sinventory$setRecipeBookButtonVisible(screen, false);
    }

    private void sinventory$setRecipeBookButtonVisible(class_490 screen, boolean visible) {
        // Only the first class_344 child is changed, and if there is none nothing happens. Its
        // position is reset from method_64509 before both flags are set to the same value.
        for (class_364 element : screen.method_25396()) {
            if (element instanceof class_344 button) {
                class_8029 position = method_64509();
                button.method_48229(position.comp_1193(), position.comp_1194());
                button.field_22764 = visible;
                button.field_22763 = visible;
                return;
            }
        }
    }
}
