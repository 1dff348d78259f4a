package com.taobao.vsearch.client.impl;

import com.taobao.vsearch.client.VSearchRequest;
import com.taobao.vsearch.client.request.JavaBinUpdateRequestCodec;
import com.taobao.vsearch.client.request.UpdateRequest;
import com.taobao.vsearch.common.util.ByteContentStream;
import com.taobao.vsearch.common.util.ContentStream;
import com.taobao.vsearch.common.util.FastByteOutputStream;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Turns a request into what goes over the wire: an update's documents and deletes become one
 * javabin stream.
 */
public class BinaryRequestWriter {

    public String getPath(VSearchRequest req) {
        return req.getPath();
    }

    /**
     * An update with nothing to send gives null; other requests give their own streams.
     */
    public Collection<ContentStream> getContentStreams(VSearchRequest req) throws IOException {
        if (req instanceof UpdateRequest) {
            UpdateRequest ur = (UpdateRequest) req;
            if (isNull(ur.getDocuments()) && isNull(ur.getDeleteById()) && isNull(ur.getDeleteQuery())
                && ur.getDocIterator() == null) {
                return null;
            }
            FastByteOutputStream out = new FastByteOutputStream(256);
            new JavaBinUpdateRequestCodec().marshal(ur, out);
            return Collections.<ContentStream> singletonList(new ByteContentStream(out.toByteArray()));
        }
        return req.getContentStreams();
    }

    protected boolean isNull(List<?> l) {
        return l == null || l.isEmpty();
    }
}
