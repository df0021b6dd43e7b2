/*
 * Abstract InputStream base that FileReader and MemoryReader extend, kept apart from the Decoder
 * wrappers.
 */
package com.solsazo.util;

public abstract class Reader extends InputStream {

}
