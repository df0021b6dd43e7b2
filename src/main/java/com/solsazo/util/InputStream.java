/*
 * Adds little-endian integer decoding and length-prefixed UTF-8 string decoding on top of the
 * subclasses' read and get. The getInt16, getInt32, getInt64 and getString methods read back the
 * layout written by OutputStream's matching put methods.
 */
package com.solsazo.util;

import java.io.ByteArrayOutputStream;

public abstract class InputStream extends Stream<InputStream> {

    public abstract int read(byte[] buffer);
    public abstract byte get();

    public byte getInt8() {
        return get();
    }

    public short getInt16() {
        // Java evaluates operands left to right, so the first byte read is the low byte: bytes
        // 0x34 then 0x12 give 0x1234.
        return (short)((short)get() & 0xFF | (((short)get() & 0xFF) << 8));
    }

    public int getInt32() {
        // Masking with 0xFF stops sign extension, which would turn byte 0x80 into 0xFFFFFF80 and
        // set every higher bit.
        return get() & 0xFF
        | ((get() & 0xFF) << 8)
        | ((get() & 0xFF) << 16)
        | ((get() & 0xFF) << 24);
    }

    public long getInt64() {
        return ((long)get() & 0xFF)
        | (((long)get() & 0xFF) << 8)
        | (((long)get() & 0xFF) << 16)
        | (((long)get() & 0xFF) << 24)
        | (((long)get() & 0xFF) << 32)
        | (((long)get() & 0xFF) << 40)
        | (((long)get() & 0xFF) << 48)
        | (((long)get() & 0xFF) << 56);
    }

    /**
     * Reads a 32-bit length, then that many UTF-8 bytes. Returns null if the stream is not good
     * after the length, the length is negative, fewer bytes arrive, or decoding throws. A length
     * of 0 gives an empty string.
     */
    public String getString() {
        String string = null;
        int string_size = getInt32();

        if (good() && string_size >= 0) {
            // Buffers start at no more than 8192 bytes and grow as data arrives, so a huge length
            // read from bad data is not allocated up front.
            ByteArrayOutputStream utf8_string = new ByteArrayOutputStream(Math.min(string_size, 8192));
            byte[] chunk = new byte[Math.min(string_size, 8192)];
            int remaining = string_size;
            boolean complete = true;

            while (remaining > 0) {
                int size = Math.min(remaining, chunk.length);
                // Only a final short chunk needs its own array; full chunks reuse one buffer
                // because write copies it into the output.
                byte[] part = size == chunk.length ? chunk : new byte[size];

                if (read(part) != size) {
                    complete = false;
                    break;
                }

                utf8_string.write(part, 0, size);
                remaining -= size;
            }

            if (complete) {
                try {
                    string = new String(utf8_string.toByteArray(), "utf-8");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return string;
    }

}
