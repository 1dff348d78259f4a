package com.taobao.vsearch.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A body sent with a request: its bytes plus name, source, content type and size.
 */
public interface ContentStream {

    String getName();

    String getSourceInfo();

    String getContentType();

    /**
     * The size in bytes, or null when unknown.
     */
    Long getSize();

    InputStream getStream() throws IOException;
}
