/*
 * Writes into a fixed, caller-supplied byte array that never grows, tracking a pointer and the
 * same GOOD, EOS and ERROR flags as MemoryReader. Running out of room sets EOS, which nothing
 * clears, so every later write or put fails. Clones and the copy constructor write into the same
 * array starting at position 0.
 */
package com.solsazo.util;

public class MemoryWriter extends Writer implements Seekable, Cloneable<OutputStream> {

    static final int GOOD = 0;
    static final int EOS = 1;
    static final int ERROR = 2;

    byte[] byteArray;
    int pointer;
    int length;
    int flags;

    public MemoryWriter(MemoryWriter other) {
        this(other.byteArray);
    }

    public MemoryWriter(byte[] _byteArray) {
        this.byteArray = _byteArray;
        this.pointer = 0;
        this.length = byteArray.length;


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
        // A pointer equal to length is allowed; the next put or write of one or more bytes then
        // sets EOS.
        if (fail() || location > length) {
            return false;
        }

        pointer = (int)location;
        return true;
    }

    @Override
    public long tell() {
        // Reports 0 when the array was null.
        return !fail() ? pointer : 0;
    }

    @Override
    public boolean write(byte[] buffer) {
        if (good()) {
            int writeableSize = length - pointer;

            // All or nothing: with length 10, pointer 8 and a 4-byte buffer, no bytes are written,
            // EOS is set and false is returned.
            if (writeableSize >= buffer.length) {
                for (int index = 0; index < buffer.length; index++) {
                    byteArray[pointer++] = buffer[index];
                }

                return true;
            }
            else {
                flags |= EOS;
            }
        }

        return false;
    }

    @Override
    public boolean put(byte value) {
        if (good()) {
            // Filling the last slot still succeeds; EOS is set only by the put after it.
            if (pointer < length) {
                byteArray[pointer++] = value;
                return true;
            }
            else {
                flags |= EOS;
            }
        }

        return false;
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
    public OutputStream clone() {
        // The clone shares this array, so its writes overwrite the same bytes, starting from index
        // 0.
        return new MemoryWriter(byteArray);
    }

}
