/*
 * Caches the skin and cape libraries fetched over the network, keeping one immutable list, one
 * loaded flag and at most one pending request per kind, all guarded by the class monitor. skins()
 * and capes() return the cached list once loaded, hand back the pending future to concurrent
 * callers, and otherwise start a library request whose result fills the cache. upsert, activate
 * and remove rewrite a list only after it has loaded, and always swap in a new unmodifiable list
 * rather than editing in place. clear drops both caches and cancels pending requests, so the next
 * skins() or capes() call fetches again.
 */
package dev.telrono.sinventory.client.appearance;

import dev.telrono.sinventory.client.Sinventory;
import dev.telrono.sinventory.client.model.TextureAsset;
import dev.telrono.sinventory.client.texture.ClientTextureStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class AppearanceLibraryCache {
  /**
   * Always an unmodifiable list, replaced whole on every change, so a list returned from
   * cachedSkins or cachedCapes never changes under its holder.
   */
  private static List<TextureAsset> skins = List.of();
  private static List<TextureAsset> capes = List.of();

  /**
   * Set only by a completed request; until then upsert, activate and remove ignore that kind, so
   * edits never build on an empty placeholder list.
   */
  private static boolean skinsLoaded;
  private static boolean capesLoaded;

  /**
   * Non-null only while a fetch is in flight, so repeat callers share one network round trip
   * instead of starting another.
   */
  private static CompletableFuture<List<TextureAsset>> skinsRequest;
  private static CompletableFuture<List<TextureAsset>> capesRequest;

  private AppearanceLibraryCache() {
  }

  public static synchronized boolean skinsLoaded() {
    return skinsLoaded;
  }

  public static synchronized boolean capesLoaded() {
    return capesLoaded;
  }

  public static synchronized List<TextureAsset> cachedSkins() {
    return skins;
  }

  public static synchronized List<TextureAsset> cachedCapes() {
    return capes;
  }

  /**
   * Three cases are checked in order: loaded, pending, then not connected; only when none applies
   * is a new "SKIN" request sent.
   */
  public static CompletableFuture<List<TextureAsset>> skins() {
    synchronized (AppearanceLibraryCache.class) {
      if (skinsLoaded) {
        return CompletableFuture.completedFuture(skins);
      }

      if (skinsRequest != null) {
        return skinsRequest;
      }

      if (!Sinventory.network().isReady()) {
        return CompletableFuture.failedFuture(
            new IllegalStateException("Sinventory is not connected"));
      }

      CompletableFuture<List<TextureAsset>> future =
          Sinventory.network().requestLibrary("SKIN")
              .thenApply(result -> {
                // A null reply counts as an empty library, and the copy yields an unmodifiable
                // snapshot.
                List<TextureAsset> loaded = result == null
                    ? List.of()
                    : List.copyOf(result);

                // The lock is taken again because this callback runs on whatever thread completes
                // the network future, not inside the outer synchronized block.
                synchronized (AppearanceLibraryCache.class) {
                  skins = loaded;
                  skinsLoaded = true;
                }

                return loaded;
              });

      // Stored before whenComplete is attached: if the future is already done, the callback runs
      // at once, and it must find this value to clear it.
      skinsRequest = future;

      future.whenComplete((result, throwable) -> {
        synchronized (AppearanceLibraryCache.class) {
          // The identity check keeps an old request from nulling out a newer one started after
          // clear.
          if (skinsRequest == future) {
            skinsRequest = null;
          }
        }
      });

      return future;
    }
  }

  /**
   * Same flow as skins(), using "CAPE", the cape list and the cape flag.
   */
  public static CompletableFuture<List<TextureAsset>> capes() {
    synchronized (AppearanceLibraryCache.class) {
      if (capesLoaded) {
        return CompletableFuture.completedFuture(capes);
      }

      if (capesRequest != null) {
        return capesRequest;
      }

      if (!Sinventory.network().isReady()) {
        return CompletableFuture.failedFuture(
            new IllegalStateException("Sinventory is not connected"));
      }

      CompletableFuture<List<TextureAsset>> future =
          Sinventory.network().requestLibrary("CAPE")
              .thenApply(result -> {
                List<TextureAsset> loaded = result == null
                    ? List.of()
                    : List.copyOf(result);

                synchronized (AppearanceLibraryCache.class) {
                  capes = loaded;
                  capesLoaded = true;
                }

                return loaded;
              });

      capesRequest = future;

      future.whenComplete((result, throwable) -> {
        synchronized (AppearanceLibraryCache.class) {
          if (capesRequest == future) {
            capesRequest = null;
          }
        }
      });

      return future;
    }
  }

  public static ClientTextureStore.TextureResource preview(TextureAsset asset) {
    return Sinventory.textureStore().peek(asset);
  }

  /**
   * Assets that are neither skins nor capes, or whose library is not loaded yet, are ignored.
   */
  public static synchronized void upsert(TextureAsset replacement) {
    if (replacement == null) {
      return;
    }

    if (replacement.isSkin() && skinsLoaded) {
      skins = upsert(skins, replacement);
    } else if (replacement.isCape() && capesLoaded) {
      capes = upsert(capes, replacement);
    }
  }

  public static synchronized void activate(TextureAsset activated) {
    if (activated == null) {
      return;
    }

    if (activated.isSkin() && skinsLoaded) {
      skins = activate(skins, activated);
    } else if (activated.isCape() && capesLoaded) {
      capes = activate(capes, activated);
    }
  }

  /**
   * textureType must match "SKIN" or "CAPE" exactly; any other value changes nothing.
   */
  public static synchronized void remove(String assetId, String textureType) {
    if (assetId == null || textureType == null) {
      return;
    }

    if ("SKIN".equals(textureType) && skinsLoaded) {
      skins = remove(skins, assetId);
    } else if ("CAPE".equals(textureType) && capesLoaded) {
      capes = remove(capes, assetId);
    }
  }

  /**
   * cancel(false) completes the pending futures with a CancellationException, so their callers see
   * a failure rather than a stale list.
   */
  public static synchronized void clear() {
    skinsLoaded = false;
    capesLoaded = false;
    skins = List.of();
    capes = List.of();

    if (skinsRequest != null) {
      skinsRequest.cancel(false);
      skinsRequest = null;
    }

    if (capesRequest != null) {
      capesRequest.cancel(false);
      capesRequest = null;
    }
  }

  /**
   * Entries are matched by assetId: [A, B] with B' gives [A, B'], and a new C gives [C, A, B].
   * Every entry with a matching id is replaced.
   */
  private static List<TextureAsset> upsert(
      List<TextureAsset> source,
      TextureAsset replacement) {
    List<TextureAsset> result = new ArrayList<>(source.size() + 1);

    boolean replaced = false;

    for (TextureAsset asset : source) {
      if (asset.assetId().equals(replacement.assetId())) {
        result.add(replacement);
        replaced = true;
      } else {
        result.add(asset);
      }
    }

    if (!replaced) {
      result.add(0, replacement);
    }

    return List.copyOf(result);
  }

  /**
   * Only one entry stays active: [A(active), B] activated with B gives [A(inactive), B(active)],
   * and an unknown C is put at the front as active with A and B inactive.
   */
  private static List<TextureAsset> activate(
      List<TextureAsset> source,
      TextureAsset activated) {
    List<TextureAsset> result = new ArrayList<>(source.size() + 1);

    boolean found = false;

    for (TextureAsset asset : source) {
      if (asset.assetId().equals(activated.assetId())) {
        result.add(activated.withActive(true));
        found = true;
      } else {
        result.add(asset.withActive(false));
      }
    }

    if (!found) {
      result.add(0, activated.withActive(true));
    }

    return List.copyOf(result);
  }

  /**
   * Drops every entry with this id; if none match, the result holds the same elements.
   */
  private static List<TextureAsset> remove(
      List<TextureAsset> source,
      String assetId) {
    return source.stream()
        .filter(asset -> !asset.assetId().equals(assetId))
        .toList();
  }
}
