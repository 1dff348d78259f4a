/*
 * Describes a search request whose parameters are its whole payload, since it supplies no content
 * stream. process() times the server's request() call and stores the reply, the elapsed
 * milliseconds and the server's address in a QueryResponse.
 */
package com.taobao.vsearch.client.request;

import com.taobao.vsearch.client.VSearchRequest;
import com.taobao.vsearch.client.VSearchServer;
import com.taobao.vsearch.client.VSearchServerException;
import com.taobao.vsearch.client.response.QueryResponse;
import com.taobao.vsearch.common.params.VSearchParams;
import com.taobao.vsearch.common.util.ContentStream;

import java.io.IOException;
import java.util.Collection;

/**
 * A search on "/select" (or another read-only handler set by setPath); it sends parameters only.
 */
public class QueryRequest extends VSearchRequest {

    private static final long serialVersionUID = 1L;

    private final VSearchParams query;

    public QueryRequest(VSearchParams q) {
        // The one-argument form defaults to GET, which the admin calls in VSearchServer rely on.
        this(q, METHOD.GET);
    }

    public QueryRequest(VSearchParams q, METHOD method) {
        super(method, "/select");
        this.query = q;
    }

    @Override
    public VSearchParams getParams() {
        return query;
    }

    @Override
    public Collection<ContentStream> getContentStreams() {
        // No streams lets BinaryRequestWriter pass null through, so the HTTP transport sends the
        // parameters as the form body.
        return null;
    }

    @Override
    public QueryResponse process(VSearchServer server) throws VSearchServerException, IOException {
        // The elapsed time covers the whole request() call, including the network round trip and
        // parsing of the reply.
        long start = System.currentTimeMillis();
        QueryResponse res = new QueryResponse();
        res.setResponse(server.request(this));
        res.setElapsedTime(System.currentTimeMillis() - start);
        // This can be null when the server has no single address.
        res.setServerUrl(server.getServerUrl());
        return res;
    }
}
