/*
 * Undoes the matching encoder. Each byte is XORed with the previous raw input byte and the next
 * keystream word. Decoding therefore needs the same key and the bytes in the same order they were
 * encoded. The fields x and seed advance once per byte across both read and get, and the status
 * checks come straight from the source.
 */
package com.solsazo.util;

public class ObfuscationDecoder extends Decoder {

    private int x = 0x92D68CA2;
    private int seed;
    private int lastInput;

    public ObfuscationDecoder(InputStream given_source, int key) {
        super(given_source);
        // Integer multiplication wraps, so any key yields a 32-bit starting seed.
        seed = ((x) ^ key) * x;
        lastInput = 0xAA;
    }

    @Override
    public int read(byte[] buffer) {
        int index = 0;
        int input;
        source.read(buffer);

        for (; index < buffer.length; index++) {
            x ^= x << 13;
            x ^= x >>> 17;
            input = buffer[index] & 0xFF;
            // Only the low 8 bits survive the cast; lastInput keeps the raw encoded byte, matching
            // the encoder's lastOutput.
            buffer[index] = (byte)(lastInput ^ input ^ (seed ^= x ^= x << 5));
            lastInput = input;
        }

        return index;
    }

    @Override
    public byte get() {
        x ^= x << 13;
        x ^= x >>> 17;
        int input = source.get() & 0xFF;
        int result = lastInput ^ input ^ (seed ^= x ^= x << 5);
        lastInput = input;
        return (byte)result;
    }

    @Override
    public boolean good() {
        return source.good();
    }

    @Override
    public boolean fail() {
        return source.fail();
    }

    @Override
    public boolean eos() {
        return source.eos();
    }


}
