/*
 * Generic copy contract; in this package it shadows java.lang.Cloneable, so Stream's instanceof
 * checks test this interface.
 */
package com.solsazo.util;

public interface Cloneable<TYPE> {
    public TYPE clone();
}
