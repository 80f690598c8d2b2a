// Stand-in for the game's server part of the sinventory protocol (written for this project, not the real server).
package host.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Frame layout, chunk splitting and per-connection chunk joining. */
final class Frames {
    static final int MAGIC = 0x53494E56, VERSION = 2, HEADER = 35;
    static final int MAX_CHUNK = 24_000, MAX_CHUNKS = 32, MAX_MESSAGE = 512 * 1024, MAX_PENDING = 32;
    private static final long EXPIRY_NANOS = 30_000_000_000L;

    static final int HELLO = 1, HELLO_ACK = 2, LIBRARY_REQUEST = 10, LIBRARY_RESPONSE = 11;
    static final int UPLOAD_TOKEN_REQUEST = 20, UPLOAD_TOKEN_RESPONSE = 21, ACTIVATE_REQUEST = 30;
    static final int ACTIVATE_RESPONSE = 31, TEXTURE_CHANGED = 32, RENAME_REQUEST = 40, RENAME_RESPONSE = 41;
    static final int DELETE_REQUEST = 50, DELETE_RESPONSE = 51, TEXTURE_REMOVED = 52, ERROR = 127;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    record Message(int packetId, byte[] payload) {}

    private Frames() {
    }

    /** A JSON object from name/value pairs; null values are left out. */
    static JsonObject json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                object.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
            }
        }
        return object;
    }

    /** Splits one JSON message into frames of at most MAX_CHUNK payload bytes under a fresh transfer id. */
    static List<byte[]> split(int packetId, JsonObject body) {
        byte[] payload = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        UUID transfer = UUID.randomUUID();
        int count = Math.max(1, (payload.length + MAX_CHUNK - 1) / MAX_CHUNK);
        List<byte[]> frames = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int from = i * MAX_CHUNK;
            int to = Math.min(payload.length, from + MAX_CHUNK);
            ByteBuffer buffer = ByteBuffer.allocate(HEADER + to - from);
            buffer.putInt(MAGIC).putShort((short) VERSION).put((byte) packetId);
            buffer.putLong(transfer.getMostSignificantBits()).putLong(transfer.getLeastSignificantBits());
            buffer.putInt(i).putInt(count).putInt(to - from).put(payload, from, to - from);
            frames.add(buffer.array());
        }
        return frames;
    }

    /** Joins chunked messages of one connection; only used on the server thread. */
    static final class Joiner {
        private final Map<Key, Pending> pending = new HashMap<>();

        /** Returns the whole message once its last chunk arrives, else null; malformed frames give null. */
        Message accept(byte[] frame) {
            if (frame == null || frame.length < HEADER) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.wrap(frame);
            int magic = buffer.getInt();
            int version = buffer.getShort() & 0xFFFF;
            int packetId = buffer.get() & 0xFF;
            UUID transfer = new UUID(buffer.getLong(), buffer.getLong());
            int index = buffer.getInt();
            int count = buffer.getInt();
            int length = buffer.getInt();
            if (magic != MAGIC || version != VERSION || count < 1 || count > MAX_CHUNKS
                    || index < 0 || index >= count || length < 0 || length > MAX_CHUNK
                    || buffer.remaining() != length) {
                return null;
            }
            byte[] payload = Arrays.copyOfRange(frame, HEADER, frame.length);
            if (count == 1) {
                return new Message(packetId, payload);
            }
            long now = System.nanoTime();
            pending.values().removeIf(p -> now - p.createdAt > EXPIRY_NANOS);
            Key key = new Key(transfer, packetId);
            Pending p = pending.get(key);
            if (p == null) {
                if (pending.size() >= MAX_PENDING) {
                    return null;
                }
                p = new Pending(count);
                pending.put(key, p);
            } else if (p.chunks.length != count) {
                pending.remove(key);
                return null;
            }
            if (p.chunks[index] == null) {
                p.chunks[index] = payload;
                p.received++;
                p.bytes += payload.length;
            }
            if (p.bytes > MAX_MESSAGE) {
                pending.remove(key);
                return null;
            }
            if (p.received < count) {
                return null;
            }
            pending.remove(key);
            ByteBuffer joined = ByteBuffer.allocate(p.bytes);
            for (byte[] chunk : p.chunks) {
                joined.put(chunk);
            }
            return new Message(packetId, joined.array());
        }

        private record Key(UUID transfer, int packetId) {}

        private static final class Pending {
            final byte[][] chunks;
            final long createdAt = System.nanoTime();
            int received, bytes;

            Pending(int count) {
                chunks = new byte[count][];
            }
        }
    }
}
