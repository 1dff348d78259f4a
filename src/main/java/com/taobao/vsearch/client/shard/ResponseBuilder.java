/*
 * Holds the mutable state shared by the phases of one cross-shard query. The constructor reads
 * paging from the caller's params. addRequest queues ShardRequests in outgoing, and each
 * ShardRequest's addResponses appends to responses. Every field except includesScore is public and
 * is read and written directly.
 */
package com.taobao.vsearch.client.shard;

import com.taobao.vsearch.common.VSearchDocumentList;
import com.taobao.vsearch.common.params.VSearchParams;
import com.taobao.vsearch.common.util.NamedList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * State of one cross-shard query: the caller's paging and sort, the requests still to send, the
 * responses of the current phase and the merged result.
 */
public class ResponseBuilder {

    public VSearchParams params;
    public String sortSpec;
    public int start;
    public int rows;
    public int shards_start;
    public int shards_rows;
    public String[] shards;
    public List<ShardRequest> outgoing = new ArrayList<ShardRequest>();
    public List<ShardResponse> responses = new ArrayList<ShardResponse>();
    public String uniqueKey;
    public Map<Object, ShardDoc> resultIds;
    public VSearchDocumentList _responseDocs;
    public NamedList<Object> debugShardInfo;

    private boolean includesScore;

    public ResponseBuilder(VSearchParams params) {
        this.params = params;
        // Missing start and rows default to 0 and 10; a present but non-numeric value makes getInt
        // throw NumberFormatException.
        start = params.getInt("start", 0);
        rows = params.getInt("rows", 10);
        // -1 means the caller gave no shards.start or shards.rows.
        shards_start = params.getInt("shards.start", -1);
        shards_rows = params.getInt("shards.rows", -1);
    }

    public void addRequest(ShardRequest sreq) {
        outgoing.add(sreq);
    }

    public boolean isIncludesScore() {
        return includesScore;
    }

    public void setIncludesScore(boolean includesScore) {
        this.includesScore = includesScore;
    }
}
