package com.taobao.vsearch.common.netty;

import java.io.IOException;
import java.io.InputStream;

import com.google.protobuf.ByteString;
import com.taobao.vsearch.common.util.ContentStream;
import com.taobao.vsearch.common.util.FastByteOutputStream;
import com.taobao.vsearch.common.util.JavaBinCodec;
import com.taobao.vsearch.common.util.NamedList;

/**
 * Conversions between the client's objects and the ByteStrings of the netty protocol.
 */
public class NettyUtils {

    /**
     * The params encoded with JavaBinCodec; sizeHint is the initial buffer size.
     */
    public static ByteString paramsToBytes(NamedList<?> nl, int sizeHint) {
        FastByteOutputStream fbos = new FastByteOutputStream(sizeHint);
        try {
            new JavaBinCodec().marshal(nl, fbos);
        } catch (IOException e) {
            throw new IllegalStateException("cannot encode params", e); // a byte array stream does not fail
        }
        return byteArrayToBytes(fbos);
    }

    @SuppressWarnings("unchecked")
    public static NamedList<Object> bytesToParams(ByteString bs) throws IOException {
        return (NamedList<Object>) new JavaBinCodec().unmarshal(bs.newInput());
    }

    /**
     * The whole content of the stream; sizeHint is the initial buffer size.
     */
    public static ByteString contentStreamToBytes(ContentStream cs, int sizeHint) throws IOException {
        FastByteOutputStream fbos = new FastByteOutputStream(sizeHint);
        InputStream is = cs.getStream();
        try {
            byte[] b = new byte[4096];
            for (int n; (n = is.read(b)) != -1;) {
                fbos.write(b, 0, n);
            }
        } finally {
            is.close();
        }
        return byteArrayToBytes(fbos);
    }

    /**
     * A copy of the first size() bytes of the stream's buffer.
     */
    public static ByteString byteArrayToBytes(FastByteOutputStream fbos) {
        return ByteString.copyFrom(fbos.getBuf(), 0, fbos.size());
    }
}
