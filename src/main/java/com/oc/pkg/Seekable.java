/*
 * Random-access positioning: absolute or relative seeks and a query for the current position.
 */
package com.oc.pkg;

public interface Seekable {
    public enum ReferencePoint {
        BEGINNING, CURRENT, END
    }

    public boolean seek(long offset);
    public boolean seek(long offset, ReferencePoint referencePoint);
    public long tell();
}
