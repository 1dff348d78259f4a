/*
 * Decodes a javabin reply body into a NamedList, and it accepts only a byte stream, never a
 * character reader.
 */
package com.taobao.vsearch.client.impl;

import com.taobao.vsearch.client.ResponseParser;
import com.taobao.vsearch.common.VSearchException;
import com.taobao.vsearch.common.util.JavaBinCodec;
import com.taobao.vsearch.common.util.NamedList;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads a reply written in the "javabin" format.
 */
public class BinaryResponseParser extends ResponseParser {

    @Override
    public String getWriterType() {
        // CommonsHttpVSearchServer sends this value as the "wt" parameter, so the server answers
        // in the format this parser reads.
        return "javabin";
    }

    /**
     * The encoding is not used: javabin is binary.
     */
    @Override
    @SuppressWarnings("unchecked")
    public NamedList<Object> processResponse(InputStream body, String encoding) {
        try {
            // A read failure becomes an unchecked VSearchException marked SERVER_ERROR rather than
            // an IOException.
            return (NamedList<Object>) new JavaBinCodec().unmarshal(body);
        } catch (IOException e) {
            throw new VSearchException(VSearchException.ErrorCode.SERVER_ERROR,
                "parsing javabin response error", e);
        }
    }

    @Override
    public NamedList<Object> processResponse(Reader reader) {
        throw new UnsupportedOperationException("javabin is binary, use an InputStream");
    }
}
