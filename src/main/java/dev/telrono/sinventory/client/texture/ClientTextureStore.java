/*
 * Downloads, decodes and registers skin and cape textures, sharing one future per texture type and
 * normalized digest. load runs the chain download, requireBody, decode and register. Downloads are
 * retried with doubling delays, requireBody checks status and size, and decode enforces the
 * dimensions. register then creates the texture on the client executor and registers it under
 * sinventory:skins/ or sinventory:capes/ followed by the digest. Successful results stay in the
 * map for the life of the store, while failed ones are evicted so that a later call retries.
 */
package dev.telrono.sinventory.client.texture;

import dev.telrono.sinventory.client.model.TextureAsset;
import dev.telrono.sinventory.client.skin.SkinImageProcessor;
import dev.telrono.sinventory.client.skin.SkinLimits;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class ClientTextureStore {
    /**
     * Total requests per download, including the first one.
     */
    private static final int MAX_DOWNLOAD_ATTEMPTS = 4;
    private static final long RETRY_DELAY_MILLIS = 200L;

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final Map<TextureKey, CompletableFuture<TextureResource>> resources = new ConcurrentHashMap<>();

    public CompletableFuture<TextureResource> load(TextureAsset asset) {
        TextureKey key;
        try {
            // Validation errors from key are returned as a failed future instead of being thrown.
            key = key(asset);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
        // Concurrent calls for the same key share one future, so a single download serves all of
        // them.
        CompletableFuture<TextureResource> future = resources.computeIfAbsent(key, ignored -> loadResource(asset, key));
        future.whenComplete((resource, throwable) -> {
            if (throwable != null || resource == null) {
                // The two-argument remove evicts only this exact future and leaves any newer
                // future for the key in place.
                resources.remove(key, future);
            }
        });
        return future;
    }

    /**
     * Never blocks: it starts a load if none is cached and returns the resource only when that
     * load has already succeeded, otherwise null.
     */
    public TextureResource peek(TextureAsset asset) {
        try {
            CompletableFuture<TextureResource> future = load(asset);
            if (!future.isDone() || future.isCompletedExceptionally() || future.isCancelled()) {
                return null;
            }
            return future.getNow(null);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private CompletableFuture<TextureResource> loadResource(TextureAsset asset, TextureKey key) {
        return download(asset, 1)
                .thenApply(bytes -> decode(asset, bytes))
                .thenCompose(decoded -> register(asset, key, decoded));
    }

    private CompletableFuture<byte[]> download(TextureAsset asset, int attempt) {
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(asset.url()))
                    .timeout(Duration.ofSeconds(10))
                    .header("Accept", "image/png")
                    .GET()
                    .build();
        } catch (RuntimeException exception) {
            // A malformed URL fails at once, without retries.
            return CompletableFuture.failedFuture(exception);
        }

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(this::requireBody)
                .handle((bytes, throwable) -> {
                    if (throwable == null) {
                        return CompletableFuture.completedFuture(bytes);
                    }
                    if (attempt >= MAX_DOWNLOAD_ATTEMPTS) {
                        return CompletableFuture.<byte[]>failedFuture(unwrap(throwable));
                    }
                    // The delay doubles from 200 ms: 200 after attempt 1, 400 after attempt 2 and
                    // 800 after attempt 3. A failure on attempt 4 ends the chain with the
                    // unwrapped cause.
                    long delay = RETRY_DELAY_MILLIS * (1L << (attempt - 1));
                    return CompletableFuture.runAsync(() -> {
                    }, CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS))
                            .thenCompose(ignored -> download(asset, attempt + 1));
                })
                .thenCompose(Function.identity());
    }

    private byte[] requireBody(HttpResponse<byte[]> response) {
        // Any status outside 200–299 is rejected.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("Texture download returned HTTP " + response.statusCode());
        }
        byte[] bytes = response.body();
        if (bytes == null || bytes.length == 0) {
            throw new IllegalStateException("Texture download returned an empty file");
        }
        // The limit is 1,048,576 bytes.
        if (bytes.length > SkinLimits.MAX_FILE_SIZE) {
            throw new IllegalStateException("Texture exceeds 1 MiB");
        }
        return bytes;
    }

    private DecodedTexture decode(TextureAsset asset, byte[] bytes) {
        try {
            class_1011 image;
            if (asset.isSkin()) {
                // SkinImageProcessor closes the image itself when it rejects the size.
                image = SkinImageProcessor.read(bytes);
            } else if (asset.isCape()) {
                image = class_1011.method_49277(bytes);
                if (!isSupportedCapeDimensions(image.method_4307(), image.method_4323())) {
                    image.close();
                    throw new IllegalArgumentException("Unsupported cape dimensions");
                }
            } else {
                throw new IllegalArgumentException("Unknown texture type");
            }
            // The dimensions are read after any legacy conversion, so a 64×32 skin is reported as
            // 64×64.
            return new DecodedTexture(image, image.method_4307(), image.method_4323());
        } catch (IOException | IllegalArgumentException exception) {
            // Decode and dimension errors are rethrown unchecked, so the surrounding future
            // completes exceptionally.
            throw new IllegalStateException("Invalid texture", exception);
        }
    }

    private CompletableFuture<TextureResource> register(TextureAsset asset, TextureKey key, DecodedTexture decoded) {
        CompletableFuture<TextureResource> result = new CompletableFuture<>();
        class_2960 identifier;
        try {
            identifier = class_2960.method_60655("sinventory", path(key));
        } catch (RuntimeException exception) {
            // The decoded image is closed here because it would otherwise be left unused and
            // unclosed.
            decoded.image().close();
            return CompletableFuture.failedFuture(exception);
        }
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            class_1011 image = decoded.image();
            class_1043 texture = null;
            boolean registered = false;
            try {
                // The label is a lambda, so its text is built only when it is called.
                texture = new class_1043(
                        () -> "Sinventory " + asset.textureType().toLowerCase(Locale.ROOT) + " " + asset.digest(),
                        image
                );
                client.method_1531().method_4616(identifier, texture);
                registered = true;
                texture.method_4524();
                result.complete(new TextureResource(identifier, decoded.width(), decoded.height()));
            } catch (Throwable throwable) {
                if (registered) {
                    client.method_1531().method_4615(identifier);
                } else if (texture != null) {
                    texture.close();
                } else {
                    image.close();
                }
                result.completeExceptionally(throwable);
            }
        });
        return result;
    }

    private TextureKey key(TextureAsset asset) {
        if (asset == null) {
            throw new IllegalArgumentException("Texture asset is missing");
        }
        if (!asset.isSkin() && !asset.isCape()) {
            throw new IllegalArgumentException("Unknown texture type");
        }
        if (asset.url() == null || asset.url().isBlank()) {
            throw new IllegalArgumentException("Texture URL is missing");
        }
        if (asset.digest() == null || asset.digest().isBlank()) {
            throw new IllegalArgumentException("Texture digest is missing");
        }
        return new TextureKey(asset.textureType(), asset.digest().trim().toLowerCase(Locale.ROOT));
    }

    private String path(TextureKey key) {
        // Any type other than SKIN goes to capes; for example, SKIN with digest ab12 gives
        // skins/ab12.
        String directory = "SKIN".equals(key.textureType()) ? "skins" : "capes";
        return directory + "/" + key.digest();
    }

    private boolean isSupportedCapeDimensions(int width, int height) {
        // Only 64×32, 128×64 and 256×128 pass.
        return (width == 64 || width == 128 || width == 256) && height * 2 == width;
    }

    private Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        // Strips CompletionException layers so that the final failure carries the underlying
        // cause.
        while (current instanceof CompletionException
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * The width and height are those of the image after any legacy conversion.
     */
    public record TextureResource(class_2960 identifier, int width, int height) {
    }

    private record TextureKey(String textureType, String digest) {
    }

    private record DecodedTexture(class_1011 image, int width, int height) {
    }
}
