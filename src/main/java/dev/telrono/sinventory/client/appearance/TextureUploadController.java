/*
 * Runs the whole upload flow for a skin or a cape as one asynchronous chain. It picks and
 * validates a PNG off the calling thread, requests an upload session, uploads, activates the asset
 * on the server, applies it locally, then updates the library cache and signals success. A null at
 * any stage, such as a cancelled picker, passes through the remaining stages and ends without any
 * feedback. An exception at any stage ends in the error feedback.
 */
package dev.telrono.sinventory.client.appearance;

import dev.telrono.sinventory.client.Sinventory;
import dev.telrono.sinventory.client.feedback.SinventoryFeedback;
import dev.telrono.sinventory.client.model.TextureAsset;
import dev.telrono.sinventory.client.model.UploadSession;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

public final class TextureUploadController {

    private static final TextureUploadClient UPLOAD_CLIENT = new TextureUploadClient();

    private TextureUploadController() {
    }

    public static void uploadSkin(boolean slim) {
        upload(true, slim);
    }

    public static void uploadCape() {
        upload(false, false);
    }

    private static void upload(boolean skin, boolean slim) {
        // Refuses right away, with error feedback, when the network layer is not ready.
        if (!Sinventory.network().isReady()) {
            SinventoryFeedback.error();

            return;
        }

        // supplyAsync runs the blocking file chooser and validation on the common pool instead of
        // the caller's thread.
        CompletableFuture.supplyAsync(() -> chooseAndValidate(skin)).thenCompose((texture) -> {
            if (texture == null) {
                return CompletableFuture.completedFuture(null);
            }

            return requestSession(skin).thenCompose((session) -> upload(skin, slim, session, texture));
        }).thenCompose((asset) -> {
            if (asset == null) {
                return CompletableFuture.completedFuture(null);
            }

            return Sinventory.network().activate(asset.assetId());
        }).thenCompose((asset) -> {
            if (asset == null) {
                return CompletableFuture.completedFuture(null);
            }

            // Waits for the local apply but discards its result, passing the activated asset on to
            // the cache step.
            return Sinventory.applyLocalTexture(asset).thenApply((applied) -> asset);
        }).thenAccept((asset) -> {
            if (asset == null) {
                return;
            }

            AppearanceLibraryCache.activate(asset);

            SinventoryFeedback.success();
        }).exceptionally((throwable) -> {
            SinventoryFeedback.error();

            return null;
        });
    }

    private static ValidatedTexture chooseAndValidate(boolean skin) {
        Path path = TextureFilePicker.choose(skin ? "Выберите PNG-скин" : "Выберите PNG-плащ");

        if (path == null) {
            return null;
        }

        return skin ? TextureFileValidator.validateSkin(path) : TextureFileValidator.validateCape(path);
    }

    private static CompletableFuture<UploadSession> requestSession(boolean skin) {
        return skin ? Sinventory.network().requestSkinUploadToken() : Sinventory.network().requestCapeUploadToken();
    }

    private static CompletableFuture<TextureAsset> upload(boolean skin, boolean slim, UploadSession session, ValidatedTexture texture) {
        return skin ? UPLOAD_CLIENT.uploadSkin(session, texture, slim) : UPLOAD_CLIENT.uploadCape(session, texture);
    }
}
