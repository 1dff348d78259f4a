/*
 * Sets the contract for turning a response body into a NamedList, read either as a byte stream
 * with an encoding or as a character reader.
 */
package com.taobao.vsearch.client;

import com.taobao.vsearch.common.util.NamedList;

import java.io.InputStream;
import java.io.Reader;

public abstract class ResponseParser {

    public ResponseParser() {
        super();
    }

    public abstract String getWriterType();

    public abstract NamedList<Object> processResponse(InputStream body, String encoding);

    public abstract NamedList<Object> processResponse(Reader reader);

    /**
     * Returns the fixed value "2.2" unless a subclass overrides it.
     */
    public String getVersion() {
        return "2.2";
    }

}
