package com.taobao.vsearch.client.shard;

import java.util.List;

import org.apache.lucene.search.SortField;
import org.apache.lucene.util.PriorityQueue;

/**
 * Keeps the best hits of all shards by the query's sort. The weakest kept hit is at the top, so
 * pop() returns the weakest first.
 */
public class ShardFieldSortedHitQueue extends PriorityQueue<ShardDoc> {

    private final SortField[] fields;

    public ShardFieldSortedHitQueue(SortField[] fields, int size) {
        this.fields = fields;
        initialize(size);
    }

    @Override
    protected boolean lessThan(ShardDoc a, ShardDoc b) {
        return compare(a, b) > 0;
    }

    /** Negative when a ranks before b. */
    int compare(ShardDoc a, ShardDoc b) {
        for (SortField f : fields) {
            int c;
            if (f.getType() == SortField.SCORE) {
                // Higher score first; a reversed score field puts lower first.
                c = compareValues(a.score, b.score, !f.getReverse());
            } else if (f.getType() == SortField.DOC) {
                c = f.getReverse() ? Integer.compare(b.orderInShard, a.orderInShard)
                        : Integer.compare(a.orderInShard, b.orderInShard);
            } else {
                c = compareValues(sortValue(a, f.getField()), sortValue(b, f.getField()), f.getReverse());
            }
            if (c != 0) {
                return c;
            }
        }
        int c = String.valueOf(a.shard).compareTo(String.valueOf(b.shard));
        return c != 0 ? c : Integer.compare(a.orderInShard, b.orderInShard);
    }

    /** Orders two values ascending, or descending when desc; a missing value ranks last. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValues(Comparable a, Comparable b, boolean desc) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return desc ? b.compareTo(a) : a.compareTo(b);
    }

    private static Comparable<?> sortValue(ShardDoc doc, String field) {
        Object values = doc.sortFieldValues == null ? null : doc.sortFieldValues.get(field);
        if (!(values instanceof List) || doc.orderInShard >= ((List<?>) values).size()) {
            return null;
        }
        Object v = ((List<?>) values).get(doc.orderInShard);
        return v instanceof Comparable ? (Comparable<?>) v : null;
    }
}
