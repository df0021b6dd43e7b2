/*
 * Abstract base for input wrappers that read from another InputStream, held in source, and
 * transform what they return.
 */
package com.solsazo.util;

public abstract class Decoder extends InputStream {

    protected InputStream source;

    public Decoder(InputStream given_source) {
        source = given_source;
    }

}
