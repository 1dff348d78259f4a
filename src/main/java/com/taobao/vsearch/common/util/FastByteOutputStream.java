/*
 * Exposes the internal buffer of a ByteArrayOutputStream so callers can use the written bytes
 * without the copy that toByteArray makes.
 */
package com.taobao.vsearch.common.util;

import java.io.ByteArrayOutputStream;

/**
 * Utility class to share the raw byte[]
 */
@SuppressWarnings("serial")
public class FastByteOutputStream extends ByteArrayOutputStream {
    public FastByteOutputStream() {
        super();
    }

    public FastByteOutputStream(int size) {
        super(size);
    }

    /**
     * Returns the live backing array, which may be longer than size(); only the first size() bytes
     * are written data, and a later write that grows the stream replaces the array.
     */
    public byte[] getBuf() {
        return buf;
    }
}
