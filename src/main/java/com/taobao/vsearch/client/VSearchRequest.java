package com.taobao.vsearch.client;

import com.taobao.vsearch.client.response.VSearchResponseBase;
import com.taobao.vsearch.common.params.VSearchParams;
import com.taobao.vsearch.common.util.ContentStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;

/**
 * A request to a search server: a handler path, the parameters and any content streams to send.
 */
public abstract class VSearchRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum METHOD {
        GET, POST
    }

    private METHOD method;
    private String path;

    public VSearchRequest(METHOD m, String path) {
        this.method = m;
        this.path = path;
    }

    public METHOD getMethod() {
        return method;
    }

    public void setMethod(METHOD method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public abstract VSearchParams getParams();

    public abstract Collection<ContentStream> getContentStreams() throws IOException;

    /**
     * Sends this request through the server and wraps the reply.
     */
    public abstract VSearchResponseBase process(VSearchServer server) throws VSearchServerException,
            IOException;
}
