package com.taobao.vsearch.common.util;

import java.io.IOException;
import java.io.InputStream;

import com.google.protobuf.ByteString;

/**
 * A ContentStream over a protobuf ByteString, so encoded bytes can go into a request without a copy.
 */
public class ByteStringContentStream extends ContentStreamBase {

    private final ByteString buf;

    public ByteStringContentStream(ByteString buf) {
        this.buf = buf;
        setSize((long) buf.size());
    }

    public ByteString getByteBuf() {
        return buf;
    }

    @Override
    public InputStream getStream() throws IOException {
        return buf.newInput();
    }
}
