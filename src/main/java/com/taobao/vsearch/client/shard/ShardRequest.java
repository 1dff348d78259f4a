package com.taobao.vsearch.client.shard;

import com.taobao.vsearch.client.impl.cloud.CloudClient;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;

import java.util.ArrayList;
import java.util.List;

/**
 * One request of a cross-shard query phase, sent to one client with its own parameters.
 */
public class ShardRequest {

    /** Marks a request meant for every shard of the builder; compared by reference. */
    public static final String[] ALL_SHARDS = new String[0];

    public int purpose;
    public CloudClient cloudClient;
    public String[] shards = ALL_SHARDS;
    public String[] actualShards;
    public ModifiableVSearchParams params;
    /** The caller's query for this client, sent again by the fetch phase. */
    public ModifiableVSearchParams originalParams;

    private final ResponseBuilder rb;
    private final List<ShardResponse> responses = new ArrayList<ShardResponse>();

    public ShardRequest(ResponseBuilder rb) {
        this.rb = rb;
    }

    public ServerAndQuery getServerAndQuery() {
        return new ServerAndQuery(cloudClient, originalParams);
    }

    /** Records a response here and in the builder's responses of the current phase. */
    public void addResponses(ShardResponse rsp) {
        responses.add(rsp);
        rb.responses.add(rsp);
    }

    public List<ShardResponse> getResponses() {
        return responses;
    }
}
