/*
 * Tests RouteShardsQueryVSearchServer, which sends a query to each group of nodes and merges the
 * shard replies. The data set lets the tests check sort order, paging, field lists, score ties,
 * random order, duplicate removal, facets, shard debug info, per-group route queries, unreachable
 * groups and merge errors. One server over all nodes is shared, and a few tests build their own
 * from a node string. ShardQueryUtils.mergeIds is also driven directly with a hand-made
 * ResponseBuilder.
 */
package com.taobao.vsearch.client.shard;

import static org.junit.Assert.*;
import static standin.TestCluster.p;

import com.taobao.bulldozer.hash.algorithm.MD5HashFunction;
import com.taobao.bulldozer.loadavg.ConsistentHashPartitionedLoadBalancerFactory;
import com.taobao.bulldozer.network.client.NetworkClientConfig;
import com.taobao.bulldozer.route.BitAndSecondaryRoute;
import com.taobao.vsearch.client.VSearchServerException;
import com.taobao.vsearch.client.impl.cloud.CloudClient;
import com.taobao.vsearch.client.impl.cloud.CloudClientEngine;
import com.taobao.vsearch.client.impl.cloud.CloudClientFactory;
import com.taobao.vsearch.client.request.QueryRequest;
import com.taobao.vsearch.client.response.QueryResponse;
import com.taobao.vsearch.client.response.SimpleVSearchResponse;
import com.taobao.vsearch.common.VSearchDocument;
import com.taobao.vsearch.common.VSearchDocumentList;
import com.taobao.vsearch.common.VSearchInputDocument;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;
import com.taobao.vsearch.common.params.VSearchParams;
import com.taobao.vsearch.common.util.NamedList;
import com.taobao.vsearch.netty.NettyVSearchServer2;

import java.net.ServerSocket;
import java.util.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import standin.TestCluster;

public class RouteShardsQueryTest {

    static TestCluster c;
    static RouteShardsQueryVSearchServer all;

    static RouteShardsQueryVSearchServer server(String nodes) {
        // Wraps an engine that uses MD5 consistent hashing and BitAndSecondaryRoute over the given
        // node string.
        return new RouteShardsQueryVSearchServer(new CloudClientEngine(new NetworkClientConfig(nodes),
                new ConsistentHashPartitionedLoadBalancerFactory<CloudClient>(new MD5HashFunction(),
                        new BitAndSecondaryRoute<CloudClient>()), new CloudClientFactory()));
    }

    /** Group 0 holds a1..a3, group 1 b1..b3, both d (id, price, cat, tag count). */
    @BeforeClass
    public static void start() throws Exception {
        c = new TestCluster(2, 2, false);
        Object[][] docs = { { "a1", 5, "x", 1 }, { "a2", 30, "y", 2 }, { "a3", 12, "x", 1 }, { "b1", 8, "x", 2 },
                { "b2", 25, "y", 1 }, { "b3", 1, "y", 1 }, { "d", 20, "z", 0 } };
        for (Object[] d : docs) {
            VSearchInputDocument doc = new VSearchInputDocument();
            doc.setField("id", d[0]);
            doc.setField("price", d[1]);
            doc.setField("cat", d[2]);
            // A list of n "t" values; d gets an empty list, so it never matches tag:t. a2 and b1,
            // with two tags each, score higher.
            doc.setField("tag", Collections.nCopies((Integer) d[3], "t"));
            for (int g = 0; g < 4; g++) {
                // Machines 0 and 1 form group 0 and get every id not starting with "b"; machines 2
                // and 3 form group 1 and get every id not starting with "a". So a1 reaches group 0
                // only, and d reaches all four.
                if (!((String) d[0]).startsWith(g < 2 ? "b" : "a")) {
                    new NettyVSearchServer2("127.0.0.1", c.server(g / 2, g % 2).getNettyPort()).add(doc,
                            p("commit", "true"));
                }
            }
        }
        all = server(c.nodes);
    }

    @AfterClass
    public static void stop() {
        c.stop();
    }

    static String ids(QueryResponse r) {
        String s = "";
        for (VSearchDocument d : r.getResults()) {
            // Builds a space-separated id list; trim drops the leading space.
            s += " " + d.getFieldValue("id");
        }
        return s.trim();
    }

    static QueryResponse q(String... kv) throws Exception {
        return all.queryByRouteShards(p(kv), null);
    }

    @Test
    public void mergedQuery() throws Exception {
        QueryResponse r = q("q", "cat:x", "sort", "price asc");
        // cat:x matches a1 (5), b1 (8) and a3 (12) across both groups; merged ascending they read
        // "a1 b1 a3".
        assertEquals("a1 b1 a3", ids(r));
        assertEquals(3, r.getResults().getNumFound());
    }

    @Test
    public void descPagingAndFields() throws Exception {
        // tag:t leaves out d; prices descending are 30, 25, 12, 8, 5, 1.
        assertEquals("a2 b2 a3 b1 a1 b3", ids(q("q", "tag:t", "sort", "price desc")));
        QueryResponse r = q("q", "cat:y", "sort", "price asc", "start", "1", "rows", "1", "fl", "price");
        // cat:y ascending is b3 (1), b2 (25), a2 (30); start 1 with rows 1 gives b2.
        assertEquals("b2", ids(r));
        // fl names only price, yet id comes back as well.
        assertEquals("[id, price]", new TreeSet<String>(r.getResults().get(0).getFieldNames()).toString());
    }

    @Test
    public void scoreWithTies() throws Exception {
        QueryResponse r = q("q", "tag:t", "fl", "id,score", "sort", "score desc");
        String all = ids(r);
        // a2 and b1 tie at score 2, so either may come first; the other four score 1.
        assertTrue(all.startsWith("a2 b1") || all.startsWith("b1 a2"));
        for (int i = 0; i < 6; i++) {
            assertEquals(i < 2 ? 2f : 1f, r.getResults().get(i).getFieldValue("score"));
        }
        String paged = "";
        for (int start = 0; start < 6; start += 2) {
            // fl separated by a space must also work. The pages must join up to the full order, so
            // ties break the same way on every page.
            paged += " " + ids(q("q", "tag:t", "fl", "id score", "start", "" + start, "rows", "2"));
        }
        assertEquals(all, paged.trim());
    }

    @Test
    public void sortRandom() throws Exception {
        Set<String> orders = new HashSet<String>();
        boolean mixed = false;
        for (int i = 0; i < 10; i++) {
            String ids = ids(q("q", "tag:t", "sort", "price asc", "sortRandom", "true"));
            assertEquals(6, new HashSet<String>(Arrays.asList(ids.split(" "))).size());
            orders.add(ids);
            // The regex matches orders where all a's precede all b's or the reverse; one
            // non-matching order shows the shuffle mixes shards.
            mixed |= !ids.matches("(a. ?)+(b. ?)+|(b. ?)+(a. ?)+");
        }
        assertTrue(orders.size() > 1 && mixed);
    }

    @Test
    public void duplicateCountedOnce() throws Exception {
        QueryResponse r = q("q", "*:*", "sort", "price desc", "rows", "4");
        // d sits in both groups but is merged once: numFound is 7, not the 4 + 4 = 8 the groups
        // report together, and the top four by price are 30, 25, 20 (d) and 12.
        assertEquals("a2 b2 d a3", ids(r));
        assertEquals(7, r.getResults().getNumFound());
    }

    @Test
    public void facetsAndShardInfo() throws Exception {
        QueryResponse r = q("q", "tag:t", "facet", "true", "facet.field", "cat", "shardInfo", "true");
        String f = r.getResponse().get("facet_counts").toString();
        // Counts are summed over groups: x has a1, a3 and b1, and y has a2, b2 and b3.
        assertTrue(f, f.contains("x=3") && f.contains("y=3"));
        // One "shard" entry per group queried.
        assertEquals(2, ((NamedList<?>) r.getResponse().get("debugShardInfo")).getAll("shard").size());
    }

    @Test(expected = VSearchServerException.class)
    public void noQ() throws Exception {
        q("rows", "3");
    }

    @Test
    public void missingUniqueKeySkipped() {
        // Two fake shard replies, one per id; the reply for x lacks a uniqueKey.
        ResponseBuilder rb = new ResponseBuilder(p());
        for (String id : new String[] { "x", "y" }) {
            VSearchDocumentList docs = new VSearchDocumentList();
            docs.add(new VSearchDocument());
            docs.get(0).setField("id", id);
            docs.setNumFound(5);
            ShardResponse srsp = new ShardResponse();
            srsp.setSolrResponse(new SimpleVSearchResponse());
            srsp.getSolrResponse().setResponse(new NamedList<Object>());
            srsp.getSolrResponse().getResponse().add("uniqueKey", id.equals("x") ? null : "id");
            srsp.getSolrResponse().getResponse().add("response", docs);
            srsp.setShardRequest(new ShardRequest(rb));
            rb.responses.add(srsp);
        }
        ShardQueryUtils.mergeIds(rb, LoggerFactory.getLogger(getClass()));
        assertEquals(Collections.singleton("y"), rb.resultIds.keySet());
        // Only the reply with a unique key counts: resultIds holds y, and numFound is its 5 rather
        // than 10.
        assertEquals(5, rb._responseDocs.getNumFound());
    }

    static Map<Long, VSearchParams> route(Object... kv) {
        Map<Long, VSearchParams> m = new HashMap<Long, VSearchParams>();
        for (int i = 0; i < kv.length; i += 2) {
            // Maps each route key to the query that key's group should run.
            m.put((Long) kv[i], p("q", (String) kv[i + 1]));
        }
        return m;
    }

    @Test
    public void routeQuery() throws Exception {
        ModifiableVSearchParams base = p("q", "*:*", "sort", "price asc");
        // Group 0 runs cat:x (a1 5, a3 12) and group 1 runs cat:y (b3 1, b2 25); merged ascending
        // this reads b3 a1 a3 b2.
        assertEquals("b3 a1 a3 b2", ids(all.queryByRouteShards(base, route(0L, "cat:x", 1L, "cat:y"))));
        RouteShardsQueryVSearchServer one = server(c.nodes);
        one.setModValue(1);
        base.set("shardInfo", "true");
        QueryResponse r = one.queryByRouteShards(base, route(1L, "cat:y"));
        // Under mod value 1, key 1 is answered by the group holding a2, whose shard URL must be
        // one of the first node list's addresses.
        assertEquals("a2", ids(r));
        Object url = ((NamedList<?>) ((NamedList<?>) r.getResponse().get("debugShardInfo")).get("shard")).get("url");
        // The first ';'-separated entry of c.nodes starts with its group label and "=";
        // substring(2) drops that prefix, leaving the comma-separated addresses.
        assertTrue(Arrays.asList(c.nodes.split(";")[0].substring(2).split(",")).contains(url));
        one.setModValue(3);
        // Under mod value 3, key 2 reaches no group, so the response stays empty.
        assertEquals(0, one.queryByRouteShards(base, route(2L, "*:*")).getResponse().size());
    }

    @Test
    public void groupDownLeftOut() throws Exception {
        // Opens and closes a socket to get a port with nothing listening, so group 2 is
        // unreachable.
        ServerSocket ss = new ServerSocket(0);
        ss.close();
        RouteShardsQueryVSearchServer s = server(c.nodes + ";2=127.0.0.1:" + ss.getLocalPort());
        // The down group is left out, and group 0's cat:x results still come back.
        assertEquals("a1 a3",
                ids(s.queryByRouteShards(p("q", "*:*", "sort", "price asc"), route(0L, "cat:x", 2L, "*:*"))));
    }

    @Test
    public void mergeErrorGivesExceptionEntry() throws Exception {
        QueryResponse r = q("q", "*:*", "sort", "price up");
        // An unknown sort direction is reported as an "exception" entry in the response, not
        // thrown.
        assertTrue(((String) r.getResponse().get("exception")).contains("Unknown sort order"));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void queryRequestUnsupported() throws Exception {
        // Only queryByRouteShards is offered; the plain query call must throw.
        all.query(new QueryRequest(p("q", "*:*")));
    }
}
