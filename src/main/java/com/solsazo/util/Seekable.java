/*
 * Position control; implementations signal failure with false from seek and -1 or 0 from tell.
 */
package com.solsazo.util;

public interface Seekable {

    public boolean seek(long location);
    public long tell();

}
