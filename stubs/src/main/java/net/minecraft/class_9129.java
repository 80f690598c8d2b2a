// Stand-in for Minecraft's packet byte buffer: bytes written at the end, read from the front.
package net.minecraft;

import java.io.ByteArrayOutputStream;

public final class class_9129 {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] data;
    private int readerIndex;

    public class_9129() {
    }

    public class_9129(byte[] data) {
        this.data = data;
    }

    public void method_52983(byte[] bytes) {
        written.writeBytes(bytes);
    }

    public int readableBytes() {
        return bytes().length - readerIndex;
    }

    public void method_52979(byte[] target) {
        if (target.length > readableBytes()) {
            throw new IndexOutOfBoundsException("Not enough bytes");
        }
        System.arraycopy(bytes(), readerIndex, target, 0, target.length);
        readerIndex += target.length;
    }

    public byte[] toByteArray() {
        return data != null ? data.clone() : written.toByteArray();
    }

    private byte[] bytes() {
        // Writes to a buffer built from an array never become readable here, unlike Netty, where
        // writes extend the readable region.
        return data != null ? data : written.toByteArray();
    }
}
