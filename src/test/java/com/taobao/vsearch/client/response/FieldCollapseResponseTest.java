/*
 * Hand-builds the collapse info NamedList: the collapse field plus "results", keyed by group id,
 * each group holding fieldValue, collapseCount, collapsedDocs and an optional aggregate list. Then
 * it checks that FieldCollapseResponse keeps the groups in insertion order, passes the document
 * lists through as the same instances, and maps a missing aggregate to an empty map.
 */
package com.taobao.vsearch.client.response;

import static org.junit.Assert.*;

import com.taobao.vsearch.client.response.FieldCollapseResponse.CollapseGroup;
import com.taobao.vsearch.common.VSearchDocumentList;
import com.taobao.vsearch.common.util.NamedList;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FieldCollapseResponseTest {

    /**
     * One group entry with the three fields every group carries; the aggregate is added
     * separately.
     */
    private static NamedList<Object> group(String value, int count, VSearchDocumentList docs) {
        NamedList<Object> g = new NamedList<Object>();
        g.add("fieldValue", value);
        g.add("collapseCount", count);
        g.add("collapsedDocs", docs);
        return g;
    }

    @Test
    public void groupsInOrder() {
        VSearchDocumentList docs1 = new VSearchDocumentList();
        VSearchDocumentList docs2 = new VSearchDocumentList();
        NamedList<Object> g1 = group("red", 3, docs1);
        NamedList<Object> agg = new NamedList<Object>();
        agg.add("sum(price)", "30");
        g1.add("aggregate", agg);
        NamedList<Object> results = new NamedList<Object>();
        // "g9" goes in before "g1", so a response that sorted by id would fail the order check.
        results.add("g9", g1);
        results.add("g1", group("blue", 1, docs2));
        NamedList<Object> info = new NamedList<Object>();
        info.add("field", "color");
        info.add("results", results);

        FieldCollapseResponse rsp = new FieldCollapseResponse(info);
        assertEquals("color", rsp.getCollapseField());
        List<CollapseGroup> groups = rsp.getCollapseGroups();
        assertEquals(2, groups.size());
        CollapseGroup a = groups.get(0);
        CollapseGroup b = groups.get(1);
        assertEquals("g9", a.getCollapseGroupId());
        assertEquals("red", a.getFieldValue());
        assertEquals(3, a.getCollapseCount());
        // The document list must be the same instance, not a copy.
        assertSame(docs1, a.getCollapsedDocuments());
        assertEquals(1, a.getAggregateFunctions().size());
        assertEquals("30", a.getAggregateFunctions().get("sum(price)"));
        assertEquals("g1", b.getCollapseGroupId());
        assertEquals("blue", b.getFieldValue());
        assertEquals(1, b.getCollapseCount());
        assertSame(docs2, b.getCollapsedDocuments());
        // The group without an aggregate entry yields an empty map, not null.
        assertEquals(Collections.emptyMap(), b.getAggregateFunctions());
    }
}
