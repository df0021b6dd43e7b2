/*
 * Abstract base for output wrappers that transform bytes before passing them on to another
 * OutputStream, held in destination.
 */
package com.solsazo.util;

public abstract class Encoder extends OutputStream {

    protected OutputStream destination;

    public Encoder(OutputStream given_destination) {
        destination = given_destination;
    }

}
