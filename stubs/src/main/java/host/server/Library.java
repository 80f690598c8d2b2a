// Stand-in for the game's server part of the sinventory protocol (written for this project, not the real server).
package host.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Every player's skins and capes plus the issued upload tokens; all methods lock the library. */
final class Library {
    static final String SKIN = "SKIN", CAPE = "CAPE";
    static final int MAX_SKINS = 20, MAX_CAPES = 5, MAX_NAME = 16, TOKEN_SECONDS = 300;

    /** A refused request: code for ERROR frames, status for HTTP replies. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        final int status;

        Failure(String code, int status, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    record Token(UUID player, String type, long expiresAt) {}

    private static final class Asset {
        final String id = UUID.randomUUID().toString();
        final String type, digest, model, createdAt = Instant.now().toString();
        final byte[] png;
        String name, updatedAt = createdAt;
        boolean active;

        Asset(String type, byte[] png, String name, String model, boolean active) {
            this.type = type;
            this.png = png;
            this.digest = sha256(png);
            this.model = model;
            this.name = name;
            this.active = active;
        }
    }

    private final Map<UUID, List<Asset>> players = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    /** The web service's address, set once it runs. */
    volatile String baseUrl;

    static String checkType(String type) {
        if (!SKIN.equals(type) && !CAPE.equals(type)) {
            throw new Failure("BAD_REQUEST", 400, "Unknown texture type: " + type);
        }
        return type;
    }

    /** File name without ".png" and "-slim", cut to 16 code points; a blank result becomes the type's name. */
    static String nameOf(String fileName, String type) {
        String name = base(fileName);
        if (isSlimName(fileName)) {
            name = name.substring(0, name.length() - 5);
        }
        name = name.strip();
        if (name.codePointCount(0, name.length()) > MAX_NAME) {
            name = name.substring(0, name.offsetByCodePoints(0, MAX_NAME)).strip();
        }
        return name.isEmpty() ? (SKIN.equals(type) ? "Skin" : "Cape") : name;
    }

    static boolean isSlimName(String fileName) {
        String name = base(fileName);
        return name.regionMatches(true, name.length() - 5, "-slim", 0, 5);
    }

    private static String base(String fileName) {
        String name = fileName == null ? "" : fileName;
        return name.regionMatches(true, name.length() - 4, ".png", 0, 4) ? name.substring(0, name.length() - 4) : name;
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Adds a texture as it is, without the library limit; used for the data folder. */
    synchronized void load(UUID player, String type, byte[] png, String fileName, boolean active) {
        String model = SKIN.equals(type) && isSlimName(fileName) ? "slim" : "classic";
        assets(player).add(new Asset(type, png, nameOf(fileName, type), model, active));
    }

    synchronized JsonArray list(UUID player, String type) {
        JsonArray array = new JsonArray();
        assets(player).stream().filter(asset -> asset.type.equals(type)).forEach(asset -> array.add(json(asset)));
        return array;
    }

    /** The player's active skin and cape, those that exist. */
    synchronized List<JsonObject> active(UUID player) {
        return assets(player).stream().filter(asset -> asset.active).map(this::json).toList();
    }

    synchronized JsonObject activate(UUID player, String assetId) {
        Asset target = find(player, assetId);
        String now = Instant.now().toString();
        for (Asset asset : assets(player)) {
            if (asset.type.equals(target.type) && asset.active != (asset == target)) {
                asset.active = asset == target;
                asset.updatedAt = now;
            }
        }
        return json(target);
    }

    synchronized JsonObject rename(UUID player, String assetId, String name) {
        Asset asset = find(player, assetId);
        String stripped = name == null ? "" : name.strip();
        if (stripped.isEmpty() || stripped.codePointCount(0, stripped.length()) > MAX_NAME) {
            throw new Failure("INVALID_NAME", 400, "A name must have 1 to 16 characters");
        }
        asset.name = stripped;
        asset.updatedAt = Instant.now().toString();
        return json(asset);
    }

    /** Removes the asset and returns {assetId, textureType, wasActive}. */
    synchronized JsonObject delete(UUID player, String assetId) {
        Asset asset = find(player, assetId);
        assets(player).remove(asset);
        return Frames.json("assetId", asset.id, "textureType", asset.type, "wasActive", asset.active);
    }

    synchronized String issueToken(UUID player, String type) {
        checkRoom(player, type);
        long now = System.nanoTime();
        tokens.values().removeIf(token -> now - token.expiresAt > 0);
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Token(player, type, now + TOKEN_SECONDS * 1_000_000_000L));
        return token;
    }

    /** The unused, unexpired token, or a Failure; it is not used up here. */
    synchronized Token token(String token) {
        Token found = token == null ? null : tokens.get(token);
        if (found == null || System.nanoTime() - found.expiresAt > 0) {
            throw new Failure("INVALID_TOKEN", 403, "Unknown, used or expired upload token");
        }
        return found;
    }

    /** Uses the token up and adds the (already checked) texture, not active; returns the asset. */
    synchronized JsonObject upload(String token, byte[] png, String fileName, String model) {
        Token found = token(token);
        checkRoom(found.player(), found.type());
        tokens.remove(token);
        Asset asset = new Asset(found.type(), png, nameOf(fileName, found.type()), model, false);
        assets(found.player()).add(asset);
        return json(asset);
    }

    /** The PNG of any stored asset with this digest, or null. */
    synchronized byte[] png(String digest) {
        return players.values().stream().flatMap(List::stream).filter(asset -> asset.digest.equals(digest))
                .map(asset -> asset.png).findFirst().orElse(null);
    }

    private void checkRoom(UUID player, String type) {
        int limit = SKIN.equals(type) ? MAX_SKINS : MAX_CAPES;
        long count = assets(player).stream().filter(asset -> asset.type.equals(type)).count();
        if (count >= limit) {
            throw new Failure("LIBRARY_FULL", 409, "The " + type.toLowerCase(Locale.ROOT) + " library is full (" + limit + ")");
        }
    }

    private List<Asset> assets(UUID player) {
        return players.computeIfAbsent(player, ignored -> new ArrayList<>());
    }

    private Asset find(UUID player, String assetId) {
        return assets(player).stream().filter(asset -> asset.id.equals(assetId)).findFirst()
                .orElseThrow(() -> new Failure("NOT_FOUND", 404, "No such texture: " + assetId));
    }

    private JsonObject json(Asset asset) {
        return Frames.json("assetId", asset.id, "textureType", asset.type,
                "url", baseUrl + "/textures/" + asset.digest + ".png", "digest", asset.digest,
                "metadata", Frames.json("model", asset.model), "name", asset.name, "active", asset.active,
                "createdAt", asset.createdAt, "updatedAt", asset.updatedAt);
    }
}
