package com.taobao.vsearch.client.response;

import com.taobao.vsearch.client.VSearchResponse;
import com.taobao.vsearch.common.util.NamedList;

/**
 * A server reply as a NamedList, with the time it took and the address that answered.
 */
public class VSearchResponseBase extends VSearchResponse {

    private static final long serialVersionUID = 1L;

    private NamedList<Object> response;
    private long elapsedTime;
    private String requestUrl;

    @Override
    public NamedList<Object> getResponse() {
        return response;
    }

    @Override
    public void setResponse(NamedList<Object> response) {
        this.response = response;
    }

    @Override
    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    /**
     * The "responseHeader" entry, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public NamedList<Object> getResponseHeader() {
        return response == null ? null : (NamedList<Object>) response.get("responseHeader");
    }
}
