/*
 * Runs uploads against the live server. An upload session is requested over the mod's network, the
 * file goes through TextureUploadClient, and the resulting asset is activated and applied the way
 * the upload controller does. The tests check the server's library, the local skin and cape
 * override registries, session reuse and mismatch, the library limit reported as LIBRARY_FULL, and
 * the error feedback given when disconnected. Assets created only for the failure cases are
 * deleted again in a finally block.
 */
package dev.telrono.sinventory.client.appearance;

import static host.InGame.printedSince;
import static host.InGame.run;
import static host.InGame.until;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telrono.sinventory.client.Sinventory;
import dev.telrono.sinventory.client.cape.CapeOverrideRegistry;
import dev.telrono.sinventory.client.model.TextureAsset;
import dev.telrono.sinventory.client.model.UploadSession;
import dev.telrono.sinventory.client.network.NetworkRequestException;
import dev.telrono.sinventory.client.network.SinventoryNetwork;
import dev.telrono.sinventory.client.skin.SkinOverrideRegistry;

import host.InGame;
import host.game.GameClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_2960;
import net.minecraft.class_7920;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class TextureUploadTest {
    /**
     * A separate uploader instance is enough because TextureUploadClient holds only its HTTP
     * client and Gson.
     */
    private static final TextureUploadClient UPLOADER = new TextureUploadClient();
    private static final SinventoryNetwork NETWORK = Sinventory.network();

    @Test
    void uploadedSlimSkinAndCapeAreActivatedAndApplied() throws Exception {
        assertTrue(until(NETWORK::isReady));
        // The token request, the upload of a slim 64×64 skin and the activation are chained, each
        // waited on with its own timeout of 5 or 10 seconds.
        TextureAsset skin = activateAndApply(UPLOADER.uploadSkin(NETWORK.requestSkinUploadToken().get(5, SECONDS),
                TextureFileValidator.validateSkin(png(64, 64)), true).get(10, SECONDS));
        assertTrue(skin.active() && skin.isSlim());
        assertEquals(skin, find(NETWORK.requestLibrary("SKIN").get(5, SECONDS), skin.assetId()));
        assertEquals(id("skins/", skin), SkinOverrideRegistry.get(GameClient.LOCAL_UUID).textureId());
        // A slim upload must show up both as isSlim and as the model class_7920.field_41122 on the
        // player override.
        assertEquals(class_7920.field_41122, SkinOverrideRegistry.get(GameClient.LOCAL_UUID).model());

        TextureAsset cape = activateAndApply(UPLOADER.uploadCape(NETWORK.requestCapeUploadToken().get(5, SECONDS),
                TextureFileValidator.validateCape(png(64, 32))).get(10, SECONDS));
        assertTrue(find(NETWORK.requestLibrary("CAPE").get(5, SECONDS), cape.assetId()).active());
        assertEquals(id("capes/", cape), CapeOverrideRegistry.get(GameClient.LOCAL_UUID).textureId());
    }

    @Test
    void usedWrongTypeAndOverLimitUploadsFail() throws Exception {
        assertTrue(until(NETWORK::isReady));
        ValidatedTexture skinFile = TextureFileValidator.validateSkin(png(64, 64));
        UploadSession skinSession = NETWORK.requestSkinUploadToken().get(5, SECONDS);
        List<String> uploaded = new ArrayList<>();
        try {
            // An uploaded skin is stored inactive and classic; a second upload with the same
            // session must fail, so a session serves only one upload.
            TextureAsset classic = UPLOADER.uploadSkin(skinSession, skinFile, false).get(10, SECONDS);
            uploaded.add(classic.assetId());
            assertFalse(classic.isSlim() || classic.active());
            assertThrows(ExecutionException.class, () -> UPLOADER.uploadSkin(skinSession, skinFile, false).get(10, SECONDS));

            // A session issued for capes is refused when it is used for a skin upload.
            UploadSession early = NETWORK.requestCapeUploadToken().get(5, SECONDS);
            assertThrows(ExecutionException.class, () -> UPLOADER.uploadSkin(early, skinFile, false).get(10, SECONDS));
            // Uploads fresh capes until the cape library holds five, recording each id for
            // clean-up.
            while (NETWORK.requestLibrary("CAPE").get(5, SECONDS).size() < 5) {
                uploaded.add(UPLOADER.uploadCape(NETWORK.requestCapeUploadToken().get(5, SECONDS),
                        TextureFileValidator.validateCape(png(64, 32))).get(10, SECONDS).assetId());
            }
            // Once five capes exist, both the earlier cape session and a new token request fail,
            // the latter with the code LIBRARY_FULL.
            assertThrows(ExecutionException.class, () -> UPLOADER.uploadCape(early, TextureFileValidator.validateCape(png(64, 32))).get(10, SECONDS));
            ExecutionException full = assertThrows(ExecutionException.class, () -> NETWORK.requestCapeUploadToken().get(5, SECONDS));
            assertEquals("LIBRARY_FULL", ((NetworkRequestException) full.getCause()).code());
        } finally {
            // Deletes every asset this test created so the full cape library does not carry over
            // into other tests; a failing delete ends the loop.
            for (String assetId : uploaded) {
                NETWORK.delete(assetId).get(5, SECONDS);
            }
        }
    }

    @Test
    void uploadWithoutConnectionReportsAnError() {
        // Without a connection the controller's cape upload must end in the error action bar with
        // a sound at pitch 0.8; rejoining and waiting for the network in finally keeps later tests
        // working.
        run("disconnect");
        int mark = InGame.OUTPUT.size();
        try {
            TextureUploadController.uploadCape();
            assertTrue(until(() -> printedSince(mark, "action bar: ⚠ Произошла ошибка!") && printedSince(mark, "sound field_14731 pitch 0.8")));
        } finally {
            run("join");
            assertTrue(until(NETWORK::isReady));
        }
    }

    /** Activates and applies an uploaded asset the way TextureUploadController does. */
    private static TextureAsset activateAndApply(TextureAsset uploaded) throws Exception {
        // A fresh upload must not be active yet; the server's activated asset is what gets applied
        // and returned, and the cache is updated to match it.
        assertFalse(uploaded.active());
        TextureAsset active = NETWORK.activate(uploaded.assetId())
                .thenCompose(asset -> Sinventory.applyLocalTexture(asset).thenApply(applied -> asset)).get(10, SECONDS);
        AppearanceLibraryCache.activate(active);
        return active;
    }

    private static Path png(int width, int height) throws Exception {
        // Each call gets a new temporary directory and a random file name from up0.png to
        // up999.png.
        Path file = Files.createTempDirectory("upload").resolve("up" + ThreadLocalRandom.current().nextInt(1000) + ".png");
        // One random opaque colour per file, 0xFF000000 joined with a random 24-bit RGB part, so
        // repeated uploads do not carry identical pixels.
        InGame.png(file, width, height, 0xFF000000 | ThreadLocalRandom.current().nextInt(0x1000000));
        return file;
    }

    private static TextureAsset find(List<TextureAsset> assets, String assetId) {
        return assets.stream().filter(asset -> asset.assetId().equals(assetId)).findFirst().orElseThrow();
    }

    private static class_2960 id(String folder, TextureAsset asset) {
        // Builds sinventory:folder plus digest, for example sinventory:skins/ followed by the
        // digest.
        return class_2960.method_60655("sinventory", folder + asset.digest());
    }
}
