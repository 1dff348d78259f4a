/*
 * Holds one shard's outcome: the shard name, the request that produced it, and either the decoded
 * reply or the Throwable met while asking, plus a numeric response code. Each field is set
 * separately through a setter, so any of them may still be null when read.
 */
package com.taobao.vsearch.client.shard;

import com.taobao.vsearch.client.response.SimpleVSearchResponse;

/**
 * The answer of one shard to a {@link ShardRequest}, or the failure met while asking it.
 */
public class ShardResponse {

    private String shard;
    private ShardRequest shardRequest;
    private SimpleVSearchResponse solrResponse;
    private Throwable exception;
    private int responseCode;

    public String getShard() {
        return shard;
    }

    public void setShard(String shard) {
        this.shard = shard;
    }

    public ShardRequest getShardRequest() {
        return shardRequest;
    }

    public void setShardRequest(ShardRequest shardRequest) {
        this.shardRequest = shardRequest;
    }

    public SimpleVSearchResponse getSolrResponse() {
        return solrResponse;
    }

    public void setSolrResponse(SimpleVSearchResponse solrResponse) {
        this.solrResponse = solrResponse;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    /**
     * responseCode has no getter here; it only shows up in toString.
     */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    @Override
    public String toString() {
        // The response part prints the reply's NamedList, or null when no reply was set.
        return "ShardResponse{shard=" + shard + ", responseCode=" + responseCode + ", exception=" + exception
                + ", response=" + (solrResponse == null ? null : solrResponse.getResponse()) + "}";
    }
}
