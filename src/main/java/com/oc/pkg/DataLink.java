/*
 * Status queries shared by byte streams, plus a call that forces the failed state.
 */
package com.oc.pkg;

public interface DataLink {
    public boolean good();
    public boolean fail();
    public boolean finite();

    public void markFail();
}
