/*
 * Generic copy contract, used so that a source can be duplicated for independent reads.
 */
package com.oc.pkg;

public interface Cloneable<TYPE> {
    public TYPE clone();
}
