/*
 * Scrambles bytes before forwarding them. Each output byte is the input XOR the previous output
 * XOR a keystream word, from a xorshift32 step (shifts 13, 17, 5) folded into a running seed. put
 * and write share that state, so each output byte depends on every byte written before it.
 */
package com.solsazo.util;

public class ObfuscationEncoder extends Encoder {

    private int x = 0x92D68CA2;
    private int seed;
    private int lastOutput;

    public ObfuscationEncoder(OutputStream given_destination, int key) {
        super(given_destination);
        seed = ((x) ^ key) * x;
        lastOutput = 0xAA;
    }

    @Override
    public boolean write(byte[] inputBuffer) {
        byte[] outputBuffer = new byte[inputBuffer.length];

        for (int index = 0; index < inputBuffer.length; index++) {
            x ^= x << 13;
            x ^= x >>> 17;
            // The first byte mixes with the starting lastOutput 0xAA, which the decoder's
            // lastInput also starts from. Only the low 8 bits of lastOutput reach later bytes.
            outputBuffer[index] = (byte)(lastOutput = (inputBuffer[index] ^ lastOutput ^ (seed ^= x ^= x << 5)));
        }

        return destination.write(outputBuffer);
    }

    @Override
    public boolean put(byte value) {
        x ^= x << 13;
        x ^= x >>> 17;
        return destination.put((byte)(lastOutput = value ^ lastOutput ^ (seed ^= x ^= x << 5)));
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
