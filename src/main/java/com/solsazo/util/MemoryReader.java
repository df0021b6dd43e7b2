/*
 * Reads from a byte array using a position pointer and a flags word: ERROR for a null array, EOS
 * for an empty array or a read past the end. good() requires no flags at all, and nothing clears
 * EOS once set. So after the end is hit, reads return 0 even after seeking back. Clones and the
 * copy constructor share the same array, starting at position 0 with fresh flags.
 */
package com.solsazo.util;

public class MemoryReader extends Reader implements Seekable, Cloneable<InputStream> {

    static final int GOOD = 0;
    static final int EOS = 1;
    static final int ERROR = 2;

    byte[] byteArray;
    int pointer;
    int length;
    int flags;

    public MemoryReader(MemoryReader other) {
        this(other.byteArray);
    }

    public MemoryReader(byte[] _byteArray) {
        this.byteArray = _byteArray;
        this.pointer = 0;
        this.length = byteArray != null ? byteArray.length : 0;

        int newFlags = 0;

        if (byteArray == null) {
            newFlags |= ERROR;
        }
        else if (length <= 0) {
            newFlags |= EOS;
        }

        flags = newFlags;
    }

    @Override
    public boolean seek(long location) {
        // The position may equal length, just past the last byte; ERROR blocks seeking but EOS
        // does not.
        if (fail() || location > length) {
            return false;
        }

        pointer = (int)location;
        return true;
    }

    @Override
    public long tell() {
        return !fail() ? pointer : 0;
    }

    @Override
    public int read(byte[] buffer) {
        if (!good()) {
            return 0;
        }

        // A short read copies what is left and sets EOS: with length 10, pointer 8 and a 4-byte
        // buffer, it copies 2 bytes and returns 2.
        int readableSize = length - pointer;
        int readedSize = buffer.length;

        if (readableSize < buffer.length) {
            readedSize = readableSize;
            flags |= EOS;
        }

        for (int index = 0; index < readedSize; index++) {
            buffer[index] = byteArray[pointer++];
        }

        return readedSize;
    }

    @Override
    public byte get() {
        if (good()) {
            // Reading the last byte does not set EOS; only the next get past the end does.
            if (pointer < length) {
                return byteArray[pointer++];
            }
            else {
                flags |= EOS;
            }
        }

        return 0;
    }

    @Override
    public boolean good() {
        return flags == GOOD;
    }

    @Override
    public boolean fail() {
        return (flags & ERROR) > 0;
    }

    @Override
    public boolean eos() {
        return (flags & EOS) > 0;
    }

    @Override
    public InputStream clone() {
        // Passes the same array reference, so the clone reads the same bytes independently from
        // position 0.
        return new MemoryReader(byteArray);
    }

}
