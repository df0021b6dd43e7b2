/*
 * Abstract OutputStream base that FileWriter and MemoryWriter extend, kept apart from the Encoder
 * wrappers.
 */
package com.solsazo.util;

public abstract class Writer extends OutputStream {

}
