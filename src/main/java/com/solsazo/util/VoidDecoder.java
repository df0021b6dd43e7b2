/*
 * Pass-through Decoder: read, get and each status query go straight to the source, so bytes come
 * back unchanged.
 */
package com.solsazo.util;

public class VoidDecoder extends Decoder {

    public VoidDecoder(InputStream given_source) {
        super(given_source);
    }

    @Override
    public int read(byte[] buffer) {
        return source.read(buffer);
    }

    @Override
    public byte get() {
        return source.get();
    }

    @Override
    public boolean good() {
        return source.good();
    }

    @Override
    public boolean eos() {
        return source.eos();
    }

    @Override
    public boolean fail() {
        return source.fail();
    }

}
