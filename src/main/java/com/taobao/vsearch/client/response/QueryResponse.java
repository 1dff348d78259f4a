package com.taobao.vsearch.client.response;

import com.taobao.vsearch.common.VSearchDocumentList;

/**
 * The reply to a search, with the address of the server (or servers) that answered.
 */
public class QueryResponse extends VSearchResponseBase {

    private static final long serialVersionUID = 1L;

    private String serverUrl;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * The documents found (the "response" entry), or null.
     */
    public VSearchDocumentList getResults() {
        return getResponse() == null ? null : (VSearchDocumentList) getResponse().get("response");
    }
}
