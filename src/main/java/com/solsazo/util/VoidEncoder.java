/*
 * Pass-through Encoder: write, put and the good, fail and eos checks go straight to the
 * destination. Bytes leave exactly as given, and every result mirrors the destination's.
 */
package com.solsazo.util;

public class VoidEncoder extends Encoder {

    public VoidEncoder(OutputStream given_destination) {
        super(given_destination);
    }

    @Override
    public boolean write(byte[] buffer) {
        return destination.write(buffer);
    }

    @Override
    public boolean put(byte b) {
        return destination.put(b);
    }

    @Override
    public boolean good() {
        return destination.good();
    }

    @Override
    public boolean fail() {
        return destination.fail();
    }

    @Override
    public boolean eos() {
        return destination.eos();
    }

}
