/*
 * Root of both stream hierarchies. Subclasses supply good, fail and eos, and callers find out at
 * runtime, through instanceof, whether a stream also supports seek or clone.
 */
package com.solsazo.util;

public abstract class Stream<STREAM_TYPE> {

    public abstract boolean good();
    public abstract boolean fail();
    public abstract boolean eos();

    public Seekable seekable() {
        return this instanceof Seekable ? (Seekable)this : null;
    }

    public Cloneable<STREAM_TYPE> cloneable() {
        // The cast is unchecked; it holds because each cloneable stream implements Cloneable with
        // its own base stream type.
        return this instanceof Cloneable ? (Cloneable<STREAM_TYPE>)this : null;
    }

    public boolean isSeekable() {
        return this instanceof Seekable;
    }

    public boolean isNotSeekable() {
        return !(this instanceof Seekable);
    }

    public boolean isCloneable() {
        return this instanceof Cloneable;
    }

    public boolean isNotCloneable() {
        return !(this instanceof Cloneable);
    }

}
