/*
 * Base for byte sources that builds typed reads from the two abstract get methods. Integers are
 * put together little-endian one byte at a time, and byte arrays are filled whole or in 64 KiB
 * blocks. A string is a 32-bit length prefix followed by that many UTF-8 bytes. Subclasses supply
 * the raw reads, end() and the DataLink status, which callers check after a read. The array and
 * string helpers report a short read by returning null.
 */
package com.oc.pkg;

public abstract class DataSource implements DataLink {
    public abstract byte get();
    public abstract long get(byte[] targetArray, long length);
    public long get(byte[] targetArray) {
        return get(targetArray, targetArray.length);
    }
    public abstract boolean end();

    public byte getInt8() {
        return get();
    }
    public short getInt16() {
        return (short)(
            (((short)get()) & 0xFF) | ((((short)get()) & 0xFF) << 8)
        );
    }
    /**
     * Java evaluates operands left to right, so the first byte read is the lowest: bytes 01 02 00
     * 00 give 0x0201 = 513.
     */
    public int getInt32() {
        return (get() & 0xFF) | ((get() & 0xFF) << 8) | ((get() & 0xFF) << 16) | ((get() & 0xFF) << 24);
    }
    public long getInt64() {
        return (get() & 0xFFL) | ((get() & 0xFFL) << 8) | ((get() & 0xFFL) << 16) | ((get() & 0xFFL) << 24)
             | ((get() & 0xFFL) << 32) | ((get() & 0xFFL) << 40) | ((get() & 0xFFL) << 48) | ((get() & 0xFFL) << 56);
    }
    public byte[] getArray(int elementCount) {
        if (elementCount < 0) {
            return null;
        }
        final int blockSize = 64 * 1024;
        if (elementCount <= blockSize) {
            byte[] result = new byte[elementCount];
            if (get(result) != elementCount) result = null;
            return result;
        }
        java.io.ByteArrayOutputStream collected = new java.io.ByteArrayOutputStream(blockSize);
        byte[] block = new byte[blockSize];
        // Large counts are read in blocks, so 100000 bytes arrive as 65536 and then 34464; any
        // short block makes the method return null.
        int remaining = elementCount;
        while (remaining > 0) {
            int length = Math.min(remaining, blockSize);
            if (get(block, length) != length) {
                return null;
            }
            collected.write(block, 0, length);
            remaining -= length;
        }
        return collected.toByteArray();
    }
    public byte[] getArray() {
        // The size is checked with good() before any allocation, so a failed length read yields
        // null instead of an array.
        int size = getInt32();
        if (good()) {
            return getArray(size);
        }
        return null;
    }
    public String getString() {
        String result = null;
        byte[] utf8_string = getArray();
        if (utf8_string != null) {
            try {
                result = new String(utf8_string, "utf-8");
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return result;
    }
}
