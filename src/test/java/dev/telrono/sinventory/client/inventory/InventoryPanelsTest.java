/*
 * Tests the character and settings panels added to the player inventory screen through clicks in a
 * live client. Settings entries are looked up in the Fabric ObjectShare. The tests therefore swap,
 * remove or mistype entries such as scharacter:height_commit and schat:overhead_toggle to check
 * what the panels do without them, restoring each old value in finally. Each test ends through
 * closeOnCharacter, which returns to the character tab before closing.
 */
package dev.telrono.sinventory.client.inventory;

import static dev.telrono.sinventory.client.inventory.InventoryTabsTest.click;
import static dev.telrono.sinventory.client.inventory.InventoryTabsTest.openInventory;
import static host.InGame.printedSince;
import static host.InGame.run;
import static host.InGame.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telrono.sinventory.client.Sinventory;
import dev.telrono.sinventory.client.appearance.AppearanceScreen;
import dev.telrono.sinventory.client.character.CharacterProfile;
import dev.telrono.sinventory.client.character.CharacterProfileProvider;

import host.InGame;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.stream.IntStream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ObjectShare;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class InventoryPanelsTest {
    @Test
    void characterPanelShowsTheNicknameAndOpensTheAppearanceScreen() {
        class_490 screen = openInventory();
        InventoryLayout.Layout layout = InventoryLayout.of(screen);
        click(layout.characterTab());
        // A player with no character data gets a profile named Player with dash placeholders.
        assertEquals(new CharacterProfile("Player", "-", "-", "-", "- / -"), CharacterProfileProvider.current(class_310.method_1551()));
        BufferedImage image = new BufferedImage(class_310.GUI_WIDTH, class_310.GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        // Renders the overlay into an image on the client thread by using the client's execute as
        // the executor, and join waits for the drawing to finish.
        CompletableFuture.runAsync(() -> InventoryOverlayRenderer.render(screen, new class_332(image, class_310.method_1551().method_1531()), 0, 0), class_310.method_1551()::execute).join();
        InventoryLayout.Rect area = layout.characterArea();
        int centre = area.x() + area.width() / 2;
        // Collects the columns in the band 3 to 12 pixels below the top of the character area that
        // contain the colour 0xFFE8E2DF; the text must span more than 26 pixels and stay within 19
        // pixels of the area's centre.
        int[] xs = IntStream.range(area.x(), area.right()).filter(x -> IntStream.range(area.y() + 3, area.y() + 13).anyMatch(y -> image.getRGB(x, y) == 0xFFE8E2DF)).toArray();
        assertTrue(xs.length > 0 && xs[0] >= centre - 19 && xs[xs.length - 1] <= centre + 19 && xs[xs.length - 1] - xs[0] > 26, Arrays.toString(xs));
        int mark = InGame.OUTPUT.size();
        click(layout.appearanceButton());
        assertInstanceOf(AppearanceScreen.class, class_310.method_1551().field_1755);
        // Opening the appearance screen plays sound field_15015 at pitch 1.0.
        assertTrue(printedSince(mark, "sound field_15015 pitch 1.0"));
        closeOnCharacter();
    }

    @Test
    void heightSliderPreviewsWhileDraggingAndCommitsOnRelease() {
        click(InventoryLayout.of(openInventory()).settingsTab());
        int mark = InGame.OUTPUT.size();
        run("click 213 77");
        // Pressing starts a drag and previews 170, while the committed height read from
        // scharacter:height_cm stays 180.
        assertTrue(HeightSliderState.isDragging() && printedSince(mark, "height preview 170") && printedSince(mark, "sound field_15015"));
        assertEquals(170, HeightSliderState.displayHeightCm());
        assertEquals(180, height());
        run("drag 400 77", "drag 0 77", "drag 250 77");
        assertTrue(printedSince(mark, "height preview 220") && printedSince(mark, "height preview 120"));
        mark = InGame.OUTPUT.size();
        // Release ends the drag, commits once and stops previews, and the display then shows the
        // committed value.
        run("release 250 77");
        assertFalse(HeightSliderState.isDragging() || printedSince(mark, "height preview"));
        assertTrue(printedSince(mark, "height commit 196"));
        assertEquals(196, height());
        assertEquals(196, HeightSliderState.displayHeightCm());
        // Clicking and releasing at 227 commits 180 again, putting the height back for other
        // tests.
        run("click 227 77", "release 227 77");
        assertEquals(180, height());
        closeOnCharacter();
    }

    @Test
    void committedHeightShowsUntilTheRevisionChangesUnlessRefusedOrCancelled() {
        // The revision counter and the commit handler are replaced by a local counter starting at
        // 5 and a list that records each commit.
        AtomicLong revision = new AtomicLong(5);
        List<Integer> commits = new ArrayList<>();
        Object oldRevision = swap("scharacter:state_revision", (LongSupplier) revision::get);
        Object oldCommit = swap("scharacter:height_commit", (IntPredicate) commits::add);
        try {
            click(InventoryLayout.of(openInventory()).settingsTab());
            run("click 250 77", "release 250 77");
            assertEquals(List.of(196), commits);
            // The committed 196 is shown until the revision moves from 5 to 6, after which the
            // display falls back to the stored 180.
            assertEquals(196, HeightSliderState.displayHeightCm());
            revision.incrementAndGet();
            assertEquals(180, HeightSliderState.displayHeightCm());
            // A release carrying the extra argument 1 ends the drag without a commit.
            run("click 213 77", "release 213 77 1");
            assertFalse(HeightSliderState.isDragging());
            assertEquals(List.of(196), commits);
            // A commit handler that answers false counts as refused, so the display goes straight
            // back to 180.
            swap("scharacter:height_commit", (IntPredicate) cm -> false);
            run("click 250 77", "release 250 77");
            assertEquals(180, HeightSliderState.displayHeightCm());
        } finally {
            swap("scharacter:state_revision", oldRevision);
            swap("scharacter:height_commit", oldCommit);
            closeOnCharacter();
        }
    }

    @Test
    void sliderNeitherStartsNorCommitsWithoutItsEntries() {
        click(InventoryLayout.of(openInventory()).settingsTab());
        // Runs once with scharacter:ready removed and once with scharacter:height_commit replaced
        // by a String; in both cases the slider must not drag, print or play a sound.
        for (String[] entry : new String[][] {{"scharacter:ready", null}, {"scharacter:height_commit", "wrong type"}}) {
            Object old = swap(entry[0], entry[1]);
            try {
                int mark = InGame.OUTPUT.size();
                run("click 213 77", "drag 250 77", "release 250 77");
                assertFalse(HeightSliderState.isDragging() || printedSince(mark, "height") || printedSince(mark, "sound"), entry[0]);
            } finally {
                // Swapping in the old value restores it, or removes the key again when it was
                // absent.
                swap(entry[0], old);
            }
        }
        closeOnCharacter();
    }

    @Test
    void overheadToggleFlipsTheFlagAndIsDisabledWithoutItsEntries() {
        // schat:overhead_enabled reports the flag; each click at 277 105 flips it, prints the new
        // state and plays a sound.
        BooleanSupplier enabled = (BooleanSupplier) share().get("schat:overhead_enabled");
        boolean before = enabled.getAsBoolean();
        click(InventoryLayout.of(openInventory()).settingsTab());
        int mark = InGame.OUTPUT.size();
        run("click 277 105");
        assertEquals(!before, enabled.getAsBoolean());
        assertTrue(printedSince(mark, "overhead chat " + (before ? "off" : "on")) && printedSince(mark, "sound field_15015"));
        run("click 277 105");
        assertEquals(before, enabled.getAsBoolean());
        // With the toggle entry removed, the click does nothing.
        Object toggle = swap("schat:overhead_toggle", null);
        try {
            mark = InGame.OUTPUT.size();
            run("click 277 105");
            assertFalse(printedSince(mark, "overhead chat") || printedSince(mark, "sound"));
        } finally {
            swap("schat:overhead_toggle", toggle);
            // If the flag was left flipped, calling the restored toggle flips it back.
            if (enabled.getAsBoolean() != before) {
                ((BooleanSupplier) share().get("schat:overhead_toggle")).getAsBoolean();
            }
            closeOnCharacter();
        }
    }

    @Test
    void errorFeedbackGoesToTheActionBarWithItsSoundFor100Ticks() {
        class_310 client = class_310.method_1551();
        try {
            click(InventoryLayout.of(openInventory()).characterTab());
            run("disconnect");
            int mark = InGame.OUTPUT.size();
            InventoryLayout.Rect button = InventoryLayout.of((class_490) client.field_1755).appearanceButton();
            CompletableFuture<Integer> remaining = new CompletableFuture<>();
            client.execute(() -> {
                client.field_1755.method_25402(new class_11909(button.x() + 2, button.y() + 2, 0), false);
                client.execute(() -> remaining.complete(client.field_1705.overlayRemaining()));
            });
            assertEquals(100, remaining.join());
            assertInstanceOf(AppearanceScreen.class, client.field_1755);
            assertTrue(printedSince(mark, "action bar: ⚠ Произошла ошибка!") && printedSince(mark, "sound field_14731 pitch 0.8"));
            run("wait 5");
            // After wait 5 the remaining time has gone down while the message is still shown.
            assertTrue(client.field_1705.overlayRemaining() < 100 && client.field_1705.overlayMessage() != null);
        } finally {
            // The inventory is reopened so that one escape closes it before rejoining.
            openInventory();
            run("key escape", "join");
        }
        assertTrue(until(() -> Sinventory.network().isReady()));
    }

    private static ObjectShare share() {
        return FabricLoader.getInstance().getObjectShare();
    }

    private static Object swap(String key, Object value) {
        // A null value removes the key; either way the previous value is returned so callers can
        // restore it.
        return value == null ? share().remove(key) : share().put(key, value);
    }

    private static int height() {
        // The committed height in centimetres, read through the shared IntSupplier.
        return ((IntSupplier) share().get("scharacter:height_cm")).getAsInt();
    }

    private static void closeOnCharacter() {
        // Switches to the character tab before closing, so InventoryUiState keeps CHARACTER as its
        // section for the next test.
        click(InventoryLayout.of(openInventory()).characterTab());
        run("key escape");
    }
}
