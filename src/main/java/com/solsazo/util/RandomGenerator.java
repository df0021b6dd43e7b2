/*
 * Produces the same seed-folded xorshift32 keystream as the encoder and decoder for a given key.
 */
package com.solsazo.util;

public class RandomGenerator {

    private int x = 0x92D68CA2;
    private int seed;

    public RandomGenerator(int key) {
        seed = ((x) ^ key) * x;
    }

    int next_value() {
        x ^= x << 13;
        x ^= x >>> 17;
        return seed ^= x ^= x << 5;
    }

}
