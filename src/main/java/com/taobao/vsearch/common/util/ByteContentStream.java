/*
 * Wraps a byte array as a content stream with fixed metadata (octet-stream type, the array length
 * as size, no name) and serves the bytes through a new in-memory stream on each getStream call.
 */
package com.taobao.vsearch.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteContentStream extends ContentStreamBase {
    private byte[] buf;
    public ByteContentStream(byte[] buf) {
        this.buf = buf;
        setName(null);
        // The size is read from the array here, so a null array throws NullPointerException at
        // construction.
        setSize((long) buf.length);
        setContentType("application/octet-stream");
        setSourceInfo("javabin");
    }

    @Override
    public InputStream getStream() throws IOException {
        // Each call starts a new reader at offset zero over the same array, so the content can be
        // read any number of times.
        return new ByteArrayInputStream(buf);
    }
}
