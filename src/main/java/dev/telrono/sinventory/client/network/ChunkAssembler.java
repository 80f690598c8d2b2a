/*
 * Rebuilds messages that arrive split across several frames, grouping them by transfer id, packet
 * type and protocol version. accept() takes one decoded frame at a time and returns the whole
 * message once every chunk index has arrived, or empty while it still waits; single-chunk frames
 * pass straight through. Incomplete transfers expire after 30 seconds and at most 32 may be open
 * at once. A transfer that breaks a rule is discarded and reported with ProtocolException.
 */
package dev.telrono.sinventory.client.network;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class ChunkAssembler {
    /**
     * 30 seconds, counted from the first chunk of a transfer rather than the latest one.
     */
    private static final long EXPIRATION_NANOS = 30_000_000_000L;
    private static final int MAX_PENDING_TRANSFERS = 32;

    private final Map<Key, PendingMessage> pending = new HashMap<>();

    public Optional<ProtocolMessage> accept(ProtocolFrame frame) {
        // Expired transfers are purged only here, so a stalled transfer disappears when some later
        // frame arrives.
        cleanup();

        // Bypasses the map, so a single-chunk frame never counts against the pending limit.
        if (frame.chunkCount() == 1) {
            return Optional.of(new ProtocolMessage(
                    frame.protocolVersion(),
                    frame.packetType(),
                    frame.payload()
            ));
        }

        Key key = new Key(
                frame.transferId(),
                frame.packetType(),
                frame.protocolVersion()
        );

        PendingMessage message = pending.get(key);

        if (message == null) {
            // A 33rd concurrent transfer is refused, while chunks of transfers already open still
            // go through.
            if (pending.size() >= MAX_PENDING_TRANSFERS) {
                throw new ProtocolException("Too many pending transfers");
            }

            message = new PendingMessage(frame.chunkCount());
            pending.put(key, message);
        } else if (message.chunkCount != frame.chunkCount()) {
            // The entry is removed before throwing, so a later frame with the same key starts a
            // fresh transfer.
            pending.remove(key);
            throw new ProtocolException("Chunk count changed during transfer");
        }

        // Index bounds rely on FrameCodec.decode having checked 0 <= chunkIndex < chunkCount, and
        // chunkCount was just matched to this entry.
        message.put(frame.chunkIndex(), frame.payload());

        // Checked after every chunk, so an oversized transfer is dropped as soon as it passes
        // 524,288 bytes instead of when it completes.
        if (message.totalBytes > SinventoryNetwork.MAX_MESSAGE_BYTES) {
            pending.remove(key);
            throw new ProtocolException("Message exceeds maximum size");
        }

        // Example: a 3-chunk transfer arriving as 2, 0, 1 returns empty twice and the joined
        // message on the third call.
        if (!message.complete()) {
            return Optional.empty();
        }

        pending.remove(key);

        return Optional.of(new ProtocolMessage(
                frame.protocolVersion(),
                frame.packetType(),
                message.join()
        ));
    }

    public void clear() {
        pending.clear();
    }

    private void cleanup() {
        long now = System.nanoTime();
        pending.entrySet().removeIf(entry -> now - entry.getValue().createdAt > EXPIRATION_NANOS);
    }

    /**
     * Frames sharing a transferId but differing in type or version are kept as separate transfers.
     */
    private record Key(
            UUID transferId,
            PacketType packetType,
            int protocolVersion
    ) {
    }

    private static final class PendingMessage {
        private final int chunkCount;
        private final byte[][] chunks;
        private final long createdAt = System.nanoTime();
        private int received;
        private int totalBytes;

        private PendingMessage(int chunkCount) {
            this.chunkCount = chunkCount;
            this.chunks = new byte[chunkCount][];
        }

        /**
         * A repeated index keeps the first payload and counts once, so duplicates can neither make
         * complete() true early nor inflate totalBytes.
         */
        private void put(int index, byte[] payload) {
            if (this.chunks[index] != null) {
                return;
            }

            this.chunks[index] = payload;
            this.received++;
            this.totalBytes += payload.length;
        }

        private boolean complete() {
            return this.received == this.chunkCount;
        }

        private byte[] join() {
            ByteArrayOutputStream output = new ByteArrayOutputStream(this.totalBytes);

            // Writes in index order whatever the arrival order; every slot is filled because
            // complete() needed each index once.
            for (byte[] chunk : this.chunks) {
                output.writeBytes(chunk);
            }

            return output.toByteArray();
        }
    }
}
