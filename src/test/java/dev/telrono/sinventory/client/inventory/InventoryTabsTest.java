/*
 * Drives a running game client through the InGame extension: one test checks the captured output
 * and uses reflection to confirm that the entrypoint ran and each listed mixin reached its target
 * class. The other test clicks the three inventory tabs and reads back the UI section, the hidden
 * slots and the class_344 button. Input goes through run as text commands, so each click or key
 * press uses the game's own input handling. The tab section lives in InventoryUiState rather than
 * on the screen, which is why it survives closing and reopening the inventory.
 */
package dev.telrono.sinventory.client.inventory;

import static host.InGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telrono.sinventory.client.mixin.HandledScreenAccessor;

import host.InGame;

import java.lang.reflect.Method;
import java.util.Arrays;

import net.minecraft.class_10260;
import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_344;
import net.minecraft.class_465;
import net.minecraft.class_490;
import net.minecraft.class_640;
import net.minecraft.class_742;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
public class InventoryTabsTest {
    @Test
    void startRunsTheEntrypointWithEveryMixinApplied() {
        assertTrue(InGame.OUTPUT.contains("entrypoint dev.telrono.sinventory.client.Sinventory initialised"));
        // Accessor interfaces are merged into their target classes when the mixin applies, so
        // assignability shows the mixin was loaded.
        assertTrue(HandledScreenAccessor.class.isAssignableFrom(class_465.class));
        assertTrue(dev.telrono.sinventory.client.mixin.InGameHudAccessor.class.isAssignableFrom(class_329.class));
        // Each listed class must declare a method whose name contains sinventory$, the prefix also
        // used by accessor methods such as sinventory$getX; the class name is the failure message.
        for (Class<?> target : new Class<?>[] {class_742.class, class_640.class, class_465.class, class_490.class, class_10260.class}) {
            assertTrue(Arrays.stream(target.getDeclaredMethods()).map(Method::getName).anyMatch(name -> name.contains("sinventory$")), target.getName());
        }
    }

    @Test
    void tabsSwitchSectionHideSlotsAndTheRecipeBookButton() throws Exception {
        class_490 screen = openInventory();
        // The layout is computed from this screen instance, so after reopening it has to be
        // computed again from the new screen, as the last step does.
        InventoryLayout.Layout layout = InventoryLayout.of(screen);

        click(layout.craftingTab());
        assertEquals(InventorySection.CRAFTING, InventoryUiState.section());
        // On the crafting tab no slot is hidden and the button's field_22764 flag is set.
        assertEquals("", hiddenSlots(screen));
        assertTrue(recipeButton(screen).field_22764);

        click(layout.characterTab());
        assertEquals(InventorySection.CHARACTER, InventoryUiState.section());
        // The character tab hides slots 0 to 4 and clears the button's field_22764 flag.
        assertEquals("0 1 2 3 4", hiddenSlots(screen));
        assertFalse(recipeButton(screen).field_22764);

        click(layout.settingsTab());
        assertEquals(InventorySection.SETTINGS, InventoryUiState.section());
        // Settings also hides slots 5 to 8 and slot 45, and the button's field_22763 flag is
        // cleared as well.
        assertEquals("0 1 2 3 4 5 6 7 8 45", hiddenSlots(screen));
        assertFalse(recipeButton(screen).field_22763);

        // Escape closes the screen; the section chosen before must still be in effect on the new
        // one.
        run("key escape");
        class_490 reopened = openInventory();
        assertEquals(InventorySection.SETTINGS, InventoryUiState.section());
        assertFalse(recipeButton(reopened).field_22764);
        // Ends on the crafting tab because the section outlives the screen and would otherwise
        // carry SETTINGS into whatever opens the inventory next.
        click(InventoryLayout.of(reopened).craftingTab());
    }

    public static class_490 openInventory() {
        // Escape is pressed until no screen is left, so stacked screens are all closed before e
        // opens the inventory; the cast expects e to yield a class_490.
        while (class_310.method_1551().field_1755 != null) {
            run("key escape");
        }
        run("key e");
        return (class_490) class_310.method_1551().field_1755;
    }

    static void click(InventoryLayout.Rect rect) {
        // Clicks the rectangle's centre using integer halving: x 10 with width 15 gives 10 + 7 =
        // 17.
        run("click " + (rect.x() + rect.width() / 2) + " " + (rect.y() + rect.height() / 2));
    }

    /** Ids of the slots whose hit test fails at their own centre, as the mixin makes it for hidden slots. */
    private static String hiddenSlots(class_490 screen) throws Exception {
        // The hit-test method is looked up on class_465 and made accessible so it can be invoked
        // from this test.
        Method hitTest = class_465.class.getDeclaredMethod("method_2387", class_1735.class, double.class, double.class);
        hitTest.setAccessible(true);
        HandledScreenAccessor accessor = (HandledScreenAccessor) screen;
        StringBuilder hidden = new StringBuilder();
        for (class_1735 slot : screen.slots()) {
            // Coordinates are the screen origin from the accessor plus the slot position plus 8 on
            // each axis; a false result counts the slot as hidden.
            if (!(boolean) hitTest.invoke(screen, slot, accessor.sinventory$getX() + slot.x + 8.0, accessor.sinventory$getY() + slot.y + 8.0)) {
                // Ids are joined by single spaces in slot order, so the result is an empty string
                // when nothing is hidden.
                hidden.append(hidden.length() == 0 ? "" : " ").append(slot.field_7874);
            }
        }
        return hidden.toString();
    }

    private static class_344 recipeButton(class_490 screen) {
        // Takes the first class_344 child; orElseThrow fails the test if the screen has none.
        return (class_344) screen.method_25396().stream().filter(class_344.class::isInstance).findFirst().orElseThrow();
    }
}
