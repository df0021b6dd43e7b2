/*
 * Adds little-endian integer encoding and length-prefixed UTF-8 string encoding on top of the
 * subclasses' write and put, in the layout that InputStream's get methods read back.
 */
package com.solsazo.util;

public abstract class OutputStream extends Stream<OutputStream> {

    public abstract boolean write(byte[] buffer);
    public abstract boolean put(byte b);

    public boolean putInt8(byte v) {
        return put(v);
    }

    public boolean putInt16(short v) {
        // && stops at the first failed put, which can leave a value partly written. Low bytes go
        // first: 0x1234 writes 0x34 then 0x12.
        return put((byte)v)
        && put((byte)(v >> 8));
    }

    public boolean putInt32(int v) {
        return put((byte)v)
        && put((byte)(v >> 8))
        && put((byte)(v >> 16))
        && put((byte)(v >> 24));
    }

    public boolean putInt64(long v) {
        return put((byte)v)
        && put((byte)(v >> 8))
        && put((byte)(v >> 16))
        && put((byte)(v >> 24))
        && put((byte)(v >> 32))
        && put((byte)(v >> 40))
        && put((byte)(v >> 48))
        && put((byte)(v >> 56));
    }

    public boolean putString(String string) {
        boolean result = false;

        try {
            // A null string throws here and is caught, so the method returns false. The prefix
            // counts UTF-8 bytes, not characters.
            byte[] utf8ByteArray = string.getBytes("utf-8");

            if (putInt32(utf8ByteArray.length)
            && write(utf8ByteArray)) {
                result = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
