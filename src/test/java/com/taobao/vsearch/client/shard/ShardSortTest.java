/*
 * Checks how ShardQueryUtils.parseSort turns a sort string into a Lucene Sort, and that
 * RandomSortField, used as a sort key, returns distinct matching hits in an order that changes
 * between searches. The first test only parses strings. The second builds a 40-document in-memory
 * index, searches it five times in each direction and compares the orders it gets back.
 */
package com.taobao.vsearch.client.shard;

import static org.junit.Assert.*;

import com.taobao.vsearch.common.VSearchException;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;

public class ShardSortTest {

    @Test
    public void parseSort() {
        SortField[] f = ShardQueryUtils.parseSort("price desc, score asc").getSort();
        assertEquals(2, f.length);
        assertEquals("price", f[0].getField());
        // A plain field name such as price is parsed to the CUSTOM sort type rather than a typed
        // one.
        assertEquals(SortField.CUSTOM, f[0].getType());
        assertTrue(f[0].getReverse());
        assertEquals(SortField.SCORE, f[1].getType());
        // The SCORE key comes out with reverse set even though the clause says asc.
        assertTrue(f[1].getReverse());
        // A sort on descending score alone gives null instead of a Sort, so callers must handle a
        // null result.
        assertNull(ShardQueryUtils.parseSort("score desc"));
        f = ShardQueryUtils.parseSort("_docid_ asc").getSort();
        assertEquals(SortField.DOC, f[0].getType());
        assertFalse(f[0].getReverse());
        f = ShardQueryUtils.parseSort("$random desc").getSort();
        assertTrue(f[0] instanceof RandomSortField);
        assertTrue(f[0].getReverse());
        // A clause with no direction, or with a word like up, must throw VSearchException with
        // code 400.
        for (String bad : new String[] { "price", "price up" }) {
            try {
                ShardQueryUtils.parseSort(bad);
                fail(bad);
            } catch (VSearchException e) {
                assertEquals(400, e.code());
            }
        }
    }

    @Test
    public void randomSortPicksDistinctHitsInChangingOrder() throws Exception {
        RAMDirectory dir = new RAMDirectory();
        IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_36, new KeywordAnalyzer()));
        // Only even i get the value a, so 20 of the 40 documents match; with 10 rows, a random
        // sort can pick a different subset on each search.
        for (int i = 0; i < 40; i++) {
            Document d = new Document();
            d.add(new Field("f", i % 2 == 0 ? "a" : "b", Field.Store.NO, Field.Index.NOT_ANALYZED));
            w.addDocument(d);
        }
        // The writer must be closed before the searcher opens, or the searcher would not see the
        // added documents.
        w.close();
        IndexSearcher s = new IndexSearcher(dir);
        for (boolean reverse : new boolean[] { false, true }) {
            Set<String> orders = new HashSet<String>();
            for (int n = 0; n < 5; n++) {
                ScoreDoc[] hits = s.search(new TermQuery(new Term("f", "a")), null, 10,
                        new Sort(new RandomSortField(reverse))).scoreDocs;
                assertEquals(10, hits.length);
                Set<Integer> docs = new HashSet<Integer>();
                StringBuilder order = new StringBuilder();
                for (int i = 0; i < hits.length; i++) {
                    // Doc ids follow the order of addition in this new index, so every hit on a
                    // must have an even id.
                    assertEquals(0, hits[i].doc % 2);
                    assertTrue(docs.add(hits[i].doc));
                    order.append(hits[i].doc).append(',');
                    if (i > 0) {
                        // Each hit's random key is the Integer in fields[0]; keys must not
                        // decrease when ascending and must not increase when reversed.
                        int c = ((Integer) ((FieldDoc) hits[i - 1]).fields[0])
                                .compareTo((Integer) ((FieldDoc) hits[i]).fields[0]);
                        assertTrue(reverse ? c >= 0 : c <= 0);
                    }
                }
                orders.add(order.toString());
            }
            // If all five searches gave one identical order the keys would not be random, so more
            // than one distinct order string is required.
            assertTrue(orders.size() > 1);
        }
        s.close();
    }
}
