package com.taobao.vsearch.client.shard;

import com.taobao.vsearch.common.util.NamedList;

/**
 * One hit of the id phase: where it came from and what the merge compares.
 */
public class ShardDoc {

    /** Client and query of the shard that returned the hit. */
    public ServerAndQuery serverAndQuery;
    public Object id;
    public String shard;
    /** Position of the hit in its shard's response. */
    public int orderInShard;
    public Float score;
    /** The shard's "sort_values": field name to the list of values, in response order. */
    public NamedList sortFieldValues;
    /** Position of the hit in the merged response. */
    public int positionInResponse;
}
