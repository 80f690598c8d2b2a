/*
 * Drives the appearance screen inside a running client through the InGame harness. It issues
 * clicks at fixed GUI coordinates and reads the screen's private fields by reflection. The tests
 * cover library loading and caching in AppearanceLibraryCache, paging and preview, and applying,
 * renaming and deleting skins. Each outcome is checked against the screen, the cache, a fresh
 * library request to the server and the SkinOverrideRegistry. The tests change the live library,
 * so the delete test re-activates the previously active skin before it finishes.
 */
package dev.telrono.sinventory.client.appearance;

import static host.InGame.printedSince;
import static host.InGame.run;
import static host.InGame.until;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telrono.sinventory.client.Sinventory;
import dev.telrono.sinventory.client.inventory.InventorySection;
import dev.telrono.sinventory.client.inventory.InventoryTabsTest;
import dev.telrono.sinventory.client.inventory.InventoryUiState;
import dev.telrono.sinventory.client.model.TextureAsset;
import dev.telrono.sinventory.client.network.FrameCodec;
import dev.telrono.sinventory.client.network.PacketType;
import dev.telrono.sinventory.client.network.ProtocolFrame;
import dev.telrono.sinventory.client.skin.SkinOverrideRegistry;

import host.InGame;
import host.game.GameClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_490;
import net.minecraft.class_634;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class AppearanceScreenTest {
    /**
     * The shared client object, used to swap its connection, to schedule work with execute and to
     * read the open screen from field_1755.
     */
    private static final class_310 CLIENT = class_310.method_1551();

    /**
     * Counts outgoing LIBRARY_REQUEST frames: opening the screen twice and switching to capes
     * twice must still send only one SKIN and one CAPE request, after which the cache has to equal
     * what the server returns and a pending load must be cancelled by clear.
     */
    @Test
    void libraryLoadsOncePerSessionIntoTabsPagesThumbnailsAndPreview() throws Exception {
        assertTrue(until(Sinventory.network()::isReady));
        class_634 original = CLIENT.connection;
        List<String> requests = new CopyOnWriteArrayList<>();
        // The cache clear and the connection swap run on the client thread; the wait 2 afterwards
        // lets that task finish before the screen is opened.
        CLIENT.execute(() -> {
            AppearanceLibraryCache.clear();
            // The wrapping connection decodes every outgoing frame, records library requests by
            // whether the payload names CAPE, and forwards the bytes unchanged to the original
            // connection.
            CLIENT.connection = new class_634(CLIENT, (channel, bytes) -> {
                ProtocolFrame frame = FrameCodec.decode(bytes);
                if (frame.packetType() == PacketType.LIBRARY_REQUEST) {
                    requests.add(new String(frame.payload()).contains("\"CAPE\"") ? "CAPE" : "SKIN");
                }
                original.send(channel, bytes);
            });
        });
        run("wait 2");
        List<TextureAsset> skins;
        try {
            // skins() hands out the same object on repeated calls, which is what lets one request
            // serve the whole session.
            assertSame(AppearanceLibraryCache.skins(), AppearanceLibraryCache.skins());
            AppearanceScreen screen = open();
            skins = get(screen, "skinAssets");
            assertEquals(active(skins), get(screen, "selected"));
            // More than nine skins are needed because a page shows nine cells; the click at 312
            // 197 moves to page 1 and clears the selection.
            assertTrue(skins.size() > 9);

            clickCell(0);
            assertEquals(skins.get(0), get(screen, "selected"));
            run("click 312 197");
            assertEquals(1, (int) get(screen, "page"));
            assertNull(get(screen, "selected"));
            // Cell 0 on page 1 is list index 9, since the page offset is the page number times
            // nine.
            clickCell(0);
            TextureAsset shown = skins.get(9);
            assertEquals(shown, get(screen, "selected"));
            var before = SkinOverrideRegistry.get(GameClient.LOCAL_UUID);
            // Texels of the loaded texture are compared with the frame: texel 44,12 must appear 12
            // GUI units into the cell whose corner is 215,56, and texel 12,12 at 133,55 in the
            // preview, while selecting alone leaves the player's override unchanged.
            BufferedImage frame = screenshotWhenLoaded(shown);
            assertEquals(texel(shown, 44, 12), pixel(frame, 215 + 12, 56 + 12), "thumbnail");
            assertEquals(texel(shown, 12, 12), pixel(frame, 133, 55), "preview front");
            assertEquals(before, SkinOverrideRegistry.get(GameClient.LOCAL_UUID));

            // The click at 303 26 switches to capes; the active cape starts selected, and an
            // inactive one is then picked so the preview has to change.
            run("click 303 26");
            assertTrue(until(() -> !(boolean) get(screen, "capeLoading")));
            List<TextureAsset> capes = get(screen, "capeAssets");
            assertEquals(active(capes), get(screen, "selected"));
            TextureAsset cape = capes.stream().filter(asset -> !asset.active()).findFirst().orElseThrow();
            clickCell(capes.indexOf(cape));
            frame = screenshotWhenLoaded(cape);
            assertEquals(texel(cape, 17, 9), pixel(frame, 133, 103), "cape from the back");

            // The click at 81 25 returns to the inventory on the character section; reopening the
            // screen and flipping tabs again checks that no further library requests go out.
            run("click 81 25");
            assertTrue(CLIENT.field_1755 instanceof class_490);
            assertEquals(InventorySection.CHARACTER, InventoryUiState.section());
            run("key escape");
            open();
            run("click 303 26", "click 245 26", "key escape");
        } finally {
            // The original connection is restored on the client thread even when an assertion
            // fails, so later tests talk to the server directly.
            CLIENT.execute(() -> CLIENT.connection = original);
            run("wait 2");
        }
        assertEquals(List.of("SKIN", "CAPE"), requests);
        assertEquals(Sinventory.network().requestLibrary("SKIN").get(5, SECONDS), skins);
        assertEquals(Sinventory.network().requestLibrary("CAPE").get(5, SECONDS), AppearanceLibraryCache.cachedCapes());

        // clear empties both lists; a capes() load started and then cleared must end cancelled and
        // not count as loaded, with wait 5 giving any late reply time to arrive.
        AppearanceLibraryCache.clear();
        assertTrue(AppearanceLibraryCache.cachedSkins().isEmpty() && AppearanceLibraryCache.cachedCapes().isEmpty());
        var pending = AppearanceLibraryCache.capes();
        AppearanceLibraryCache.clear();
        run("wait 5");
        assertTrue(pending.isCancelled());
        assertFalse(AppearanceLibraryCache.capesLoaded());
    }

    /**
     * Clicking 313 216 applies the selection: the test waits for the success action bar and its
     * sound at pitch 1.1, then expects the screen to stay open and the server, the screen, the
     * cache and the registered textures to agree that s2 is active.
     */
    @Test
    void applyActivatesTheSelectedSkinOnServerAndPlayer() throws Exception {
        AppearanceScreen screen = open();
        select(screen, "s2");
        int mark = InGame.OUTPUT.size();
        run("click 313 216");
        assertTrue(until(() -> printedSince(mark, "action bar: ✔ Успешно!") && printedSince(mark, "sound field_14709 pitch 1.1")));
        assertSame(screen, CLIENT.field_1755);
        TextureAsset s2 = named(Sinventory.network().requestLibrary("SKIN").get(5, SECONDS), "s2");
        assertTrue(s2.active());
        assertTrue(((TextureAsset) get(screen, "selected")).active());
        assertTrue(named(AppearanceLibraryCache.cachedSkins(), "s2").active());
        // A non-null image from method_1531 under sinventory:skins plus the digest shows the
        // applied texture was registered under that id.
        assertTrue(CLIENT.method_1531().image(skinId(s2)) != null);
        int players = InGame.OUTPUT.size();
        run("players", "key escape");
        // The players command prints each player's skin id, and the trailing space keeps the
        // digest from matching a longer id by its prefix.
        assertTrue(printedSince(players, "player Player skin sinventory:skins/" + s2.digest() + " "));
    }

    /**
     * The click at 121 216 opens the rename dialog filled with the current name, and 261 147
     * saves; an unchanged name and an empty one both keep the dialog open without marking it
     * failed.
     */
    @Test
    void renameDialogLimitsSavesAndReportsServerErrors() throws Exception {
        AppearanceScreen screen = open();
        TextureAsset s8 = select(screen, "s8");
        run("click 121 216");
        TextureRenameScreen dialog = (TextureRenameScreen) CLIENT.field_1755;
        class_342 field = get(dialog, "nameField");
        assertEquals("s8", field.method_1882());
        run("click 261 147");
        assertSame(dialog, CLIENT.field_1755);
        run("key backspace", "key backspace", "click 261 147");
        assertSame(dialog, CLIENT.field_1755);
        assertFalse((boolean) get(dialog, "failed"));

        // The field keeps only the first 16 characters: typing this 16-letter name plus four more
        // letters leaves exactly the 16-letter name.
        String name = "ОченьДлинноеИмяС";
        run("type " + name + "кина");
        assertEquals(name, field.method_1882());
        run("click 261 147");
        assertTrue(until(() -> CLIENT.field_1755 == screen));
        assertEquals(s8.assetId(), named(get(screen, "skinAssets"), name).assetId());
        assertEquals(s8.assetId(), named(AppearanceLibraryCache.cachedSkins(), name).assetId());

        // An asset with a freshly generated random id makes the rename request fail, which must
        // set the failed flag and keep the dialog open.
        TextureAsset gone = new TextureAsset(UUID.randomUUID().toString(), "SKIN", s8.url(), s8.digest(), null, "gone", false, null, null);
        CLIENT.execute(() -> CLIENT.method_1507(new TextureRenameScreen(screen, gone)));
        run("type x", "click 261 147");
        TextureRenameScreen failing = (TextureRenameScreen) CLIENT.field_1755;
        assertTrue(until(() -> get(failing, "failed")));
        assertSame(failing, CLIENT.field_1755);
        run("key escape", "key escape");
    }

    /**
     * Makes s9 the active skin first, so deleting it must also drop the local player's skin
     * override and fall back to the default skin.
     */
    @Test
    void deletingTheActiveSkinRemovesItAndThePlayerOverride() throws Exception {
        AppearanceScreen screen = open();
        TextureAsset active = active(get(screen, "skinAssets"));
        TextureAsset s9 = select(screen, "s9");
        int mark = InGame.OUTPUT.size();
        run("click 313 216");
        assertTrue(until(() -> printedSince(mark, "✔ Успешно!")));
        assertEquals(skinId(s9), SkinOverrideRegistry.get(GameClient.LOCAL_UUID).textureId());

        // 177 216 opens the delete confirmation; 165 142 cancels back to the screen, and 261 142
        // confirms.
        run("click 177 216");
        assertTrue(CLIENT.field_1755 instanceof TextureDeleteScreen);
        run("click 165 142");
        assertSame(screen, CLIENT.field_1755);
        run("click 177 216", "click 261 142");
        assertTrue(until(() -> CLIENT.field_1755 == screen));
        assertTrue(until(() -> SkinOverrideRegistry.get(GameClient.LOCAL_UUID) == null));
        assertNull(get(screen, "selected"));
        // s9 must be gone from the screen's list, from the cache and from a fresh server listing.
        for (List<TextureAsset> list : List.<List<TextureAsset>>of(get(screen, "skinAssets"), AppearanceLibraryCache.cachedSkins(),
                Sinventory.network().requestLibrary("SKIN").get(5, SECONDS))) {
            assertTrue(list.stream().noneMatch(asset -> asset.assetId().equals(s9.assetId())));
        }
        int players = InGame.OUTPUT.size();
        run("key escape", "players");
        assertTrue(printedSince(players, "player Player skin minecraft:skins/default "));

        // Restores the skin that was active before this test, both on the server and on the
        // player, so other tests start from the same state.
        Sinventory.applyLocalTexture(Sinventory.network().activate(active.assetId()).get(5, SECONDS)).get(10, SECONDS);
    }

    /**
     * Waits for the network, opens the inventory and clicks through at 213 30 and 257 109 to the
     * appearance screen, returning once its skin list has finished loading.
     */
    private static AppearanceScreen open() {
        assertTrue(until(Sinventory.network()::isReady));
        InventoryTabsTest.openInventory();
        run("click 213 30", "click 257 109");
        AppearanceScreen screen = (AppearanceScreen) CLIENT.field_1755;
        assertTrue(until(() -> !(boolean) get(screen, "skinLoading")));
        return screen;
    }

    /**
     * Pages forward index divided by nine times and clicks the cell at index modulo nine; for
     * index 11 that is one page turn and cell 2, clicked at 318 73.
     */
    private static TextureAsset select(AppearanceScreen screen, String name) {
        List<TextureAsset> skins = get(screen, "skinAssets");
        TextureAsset asset = named(skins, name);
        for (int page = 0; page < skins.indexOf(asset) / 9; page++) {
            run("click 312 197");
        }
        clickCell(skins.indexOf(asset) % 9);
        assertEquals(asset, get(screen, "selected"));
        return asset;
    }

    private static void clickCell(int local) {
        // Cells sit in a three-column grid 46 GUI units apart starting at 226,73; local cell 4 is
        // column 1, row 1, clicked at 272 119.
        run("click " + (226 + 46 * (local % 3)) + " " + (73 + 46 * (local / 3)));
    }

    private static TextureAsset named(List<TextureAsset> assets, String name) {
        return assets.stream().filter(asset -> name.equals(asset.name())).findFirst().orElseThrow();
    }

    /**
     * Returns null when no asset is active.
     */
    private static TextureAsset active(List<TextureAsset> assets) {
        return assets.stream().filter(TextureAsset::active).findFirst().orElse(null);
    }

    private static BufferedImage screenshotWhenLoaded(TextureAsset asset) throws Exception {
        // Waits until the texture store holds the asset, then waits once more so that a frame
        // showing it is drawn before the screenshot.
        assertTrue(until(() -> Sinventory.textureStore().peek(asset) != null));
        File file = Files.createTempFile("appearance", ".png").toFile();
        run("wait 1", "screenshot " + file);
        return ImageIO.read(file);
    }

    private static int pixel(BufferedImage frame, int x, int y) {
        // The mapping treats the screenshot as two pixels per GUI unit and reads the lower-right
        // pixel of each pair, so GUI point 133,55 becomes 267,111.
        return frame.getRGB(2 * x + 1, 2 * y + 1);
    }

    private static class_2960 skinId(TextureAsset asset) {
        // Matches the id under which applied skins are registered: namespace sinventory, path
        // skins/ followed by the digest.
        return class_2960.method_60655("sinventory", "skins/" + asset.digest());
    }

    private static int texel(TextureAsset asset, int x, int y) {
        // Reads one texel from the image registered for the loaded asset, giving the colour the
        // screen should draw for it.
        return CLIENT.method_1531().image(Sinventory.textureStore().peek(asset).identifier()).method_61940(x, y);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String name) {
        // Reads a private field by name; reflection failures become AssertionError, so the helper
        // can be used inside until lambdas without a throws clause.
        try {
            var field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }
}
