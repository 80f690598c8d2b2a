/*
 * Tests how ClientTextureStore and the Sinventory apply calls handle texture downloads in a
 * running client. The first test takes the library's legacy skin and checks that it is stored and
 * applied at 64x64. The second serves PNGs from a local HttpServer where the path decides the
 * reply, and counts requests per path. It checks retries, the 1 MiB size limit, type checks,
 * sharing of loads by type and digest, and that the newest apply for a player wins over a slower
 * earlier one.
 */
package dev.telrono.sinventory.client.texture;

import static host.InGame.until;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.telrono.sinventory.client.Sinventory;
import dev.telrono.sinventory.client.model.TextureAsset;
import dev.telrono.sinventory.client.skin.SkinOverrideRegistry;

import host.InGame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class TextureRulesTest {
    @Test
    void legacySkinIsAppliedAsSquare() throws Exception {
        // Requests need a ready network, so the test waits for it first.
        assertTrue(until(Sinventory.network()::isReady));
        TextureAsset legacy = Sinventory.network().requestLibrary("SKIN").get(5, SECONDS).stream()
                .filter(asset -> asset.name().equals("legacy")).findFirst().orElseThrow();
        UUID someone = UUID.randomUUID();
        assertTrue(Sinventory.applyTexture(someone, legacy).get(5, SECONDS));
        // Reads back the image registered under the override's texture id, which must be 64x64.
        class_1011 image = class_310.method_1551().method_1531().image(SkinOverrideRegistry.get(someone).textureId());
        assertEquals("64x64", image.method_4307() + "x" + image.method_4323());
        ClientTextureStore.TextureResource resource = Sinventory.textureStore().load(legacy).get(5, SECONDS);
        assertEquals("64x64", resource.width() + "x" + resource.height());
        Sinventory.removeTexture(someone, "SKIN");
    }

    @Test
    void downloadsAreRetriedCappedCheckedSharedAndTheNewestWins() throws Exception {
        Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
        CountDownLatch release = new CountDownLatch(1);
        byte[] square = png(64, 64);
        // Port 0 picks a free port, which is read back for base; the cached pool stops a blocked
        // /slow request from holding up the others.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
            try {
                // Only /slow blocks, until release is counted down, so an apply can be held
                // mid-download.
                if (path.equals("/slow")) release.await();
            } catch (InterruptedException ignored) {
            }
            // /big is one byte over 1 MiB and /max exactly 1 MiB, both made by padding a valid PNG
            // with zero bytes.
            byte[] body = path.equals("/big") ? Arrays.copyOf(square, 1024 * 1024 + 1)
                    : path.equals("/max") ? Arrays.copyOf(square, 1024 * 1024) : square;
            // /fail answers 500 with a normal body; every other path answers 200.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        ClientTextureStore store = Sinventory.textureStore();
        try {
            // A 64x64 image is requested as a CAPE.
            TextureAsset cape = asset("CAPE", base + "/square");
            CompletableFuture<?> failing = store.load(asset("SKIN", base + "/fail"));
            CompletableFuture<?> big = store.load(asset("SKIN", base + "/big"));
            assertEquals("Texture download returned HTTP 500", failure(failing));
            assertEquals("Texture exceeds 1 MiB", failure(big));
            assertEquals("Invalid texture", failure(store.load(cape)));
            // Four requests each for /fail and /big show the store retried both failures, while
            // the cape rejected as invalid was fetched only once.
            assertEquals(4, hits.get("/fail").get());
            assertEquals(4, hits.get("/big").get());
            assertEquals(1, hits.get("/square").get());
            // The invalid cape must not be registered under its capes/ digest id.
            assertNull(class_310.method_1551().method_1531().image(class_2960.method_60655("sinventory", "capes/" + cape.digest())));
            // A body of exactly 1 MiB is still accepted.
            assertEquals(64, store.load(asset("SKIN", base + "/max")).get(5, SECONDS).width());

            TextureAsset shared = asset("SKIN", base + "/shared");
            // Same type with the digest padded and upper-cased but a different URL, which must
            // still map to the same key.
            TextureAsset sameKey = new TextureAsset(null, "SKIN", base + "/other", " " + shared.digest().toUpperCase() + " ", null, null, false, null, null);
            CompletableFuture<ClientTextureStore.TextureResource> load = store.load(shared);
            assertSame(load, store.load(shared));
            assertSame(load, store.load(sameKey));
            // The same digest under CAPE is a different key and gets its own load.
            assertNotSame(load, store.load(new TextureAsset(null, "CAPE", base + "/square", shared.digest(), null, null, false, null, null)));

            UUID someone = UUID.randomUUID();
            CompletableFuture<Boolean> first = Sinventory.applyTexture(someone, asset("SKIN", base + "/slow"));
            // A second apply for the same player completes while the first is still blocked on
            // /slow.
            assertTrue(Sinventory.applyTexture(someone, shared).get(5, SECONDS));
            release.countDown();
            // Once released, the first apply reports false rather than replacing the newer
            // override.
            assertFalse(first.get(5, SECONDS));
            assertEquals(load.get().identifier(), SkinOverrideRegistry.get(someone).textureId());
            // One /shared hit and no /other hit show that the three shared loads made a single
            // download.
            assertEquals(1, hits.get("/shared").get());
            assertNull(hits.get("/other"));
            Sinventory.removeTexture(someone, "SKIN");
        } finally {
            // Counting down again has no further effect but frees any handler still blocked when
            // an assertion failed early.
            release.countDown();
            http.stop(0);
        }
    }

    static TextureAsset asset(String type, String url) {
        // A random digest for each call keeps every asset's key unique, so no earlier load is
        // reused.
        return new TextureAsset(null, type, url, UUID.randomUUID().toString(), null, null, false, null, null);
    }

    static String failure(CompletableFuture<?> future) {
        // Unwraps the failure's message, waiting up to 10 seconds for the future.
        return assertThrows(ExecutionException.class, () -> future.get(10, SECONDS)).getCause().getMessage();
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All pixels are left at zero; only the requested size is set.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}
