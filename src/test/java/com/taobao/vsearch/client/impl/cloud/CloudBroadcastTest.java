/*
 * Exercises the broadcast and group-routed update calls of CloudVSearchServer against one
 * TestCluster of two groups of two writers, which all tests share. Each test uses its own ids, so
 * documents left by other tests don't disturb its checks. c.where(id) gives one digit per machine,
 * group 0 first, with "1" where the id is found. u0 and u1 are uids that route to group 0 and
 * group 1: a routed add of u0 lands as "1100". Broadcast replies list one entry per writer under
 * "response", each carrying its requestUrl.
 */
package com.taobao.vsearch.client.impl.cloud;

import static org.junit.Assert.*;
import static standin.TestCluster.doc;

import com.taobao.bulldozer.component.failure.BlackList;
import com.taobao.bulldozer.network.client.NetworkClientConfig;
import com.taobao.vsearch.client.VSearchServerException;
import com.taobao.vsearch.client.request.UpdateRequest;
import com.taobao.vsearch.client.response.CloudUpdateResponse;
import com.taobao.vsearch.client.response.UpdateResponse;
import com.taobao.vsearch.common.util.NamedList;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestCluster;

/**
 * Deletes, commits and other update requests of CloudVSearchServer to all writers or one group.
 */
public class CloudBroadcastTest {

    static TestCluster c;
    static CloudVSearchServer cloud;
    static String u0, u1;

    @BeforeClass
    public static void start() throws Exception {
        c = new TestCluster(2, 2, false);
        cloud = new CloudVSearchServer(c.config(), "uid");
        u0 = c.uid(cloud, 0);
        u1 = c.uid(cloud, 1);
    }

    @AfterClass
    public static void stop() {
        c.stop();
    }

    static UpdateRequest addAndCommit(String... ids) {
        // The commit action rides on the batch, so the added documents are searchable as soon as
        // it returns.
        UpdateRequest req = new UpdateRequest().setAction(UpdateRequest.ACTION.COMMIT, true, true, 1);
        for (String id : ids) {
            req.add(doc(id, u0));
        }
        return req;
    }

    @SuppressWarnings("unchecked")
    static List<NamedList<Object>> list(UpdateResponse r) {
        // The per-writer replies are stored under "response" as a plain Object, hence the
        // unchecked cast.
        return (List<NamedList<Object>>) r.getResponse().get("response");
    }

    @Test
    public void batchRequestReachesEveryWriterAndListsEachReply() throws Exception {
        UpdateResponse r = cloud.batchRequest(addAndCommit("b1"));
        assertEquals(0, r.getResponseHeader().get("status"));
        assertNotNull(r.getResponseHeader().get("QTime"));
        Set<String> urls = new HashSet<String>();
        for (NamedList<Object> e : list(r)) {
            assertEquals(0, ((NamedList<?>) e.get("responseHeader")).get("status"));
            urls.add((String) e.get("requestUrl"));
        }
        // Machine m is group m/2, replica m%2; for example m=3 is server(1, 1).
        for (int m = 0; m < 4; m++) {
            assertTrue(urls.contains("netty://127.0.0.1:" + c.server(m / 2, m % 2).getNettyPort()));
        }
        assertEquals(4, list(r).size());
        // "1111": a batch goes to every writer, so the doc with uid u0 lands in group 1 as well.
        assertEquals("1111", c.where("b1"));
    }

    @Test
    public void deletesReachEveryWriterOrOnlyTheRoutedGroup() throws Exception {
        cloud.batchRequest(addAndCommit("d1", "d2", "d3", "d4", "e1", "e2", "e3"));
        // Deletes without a uid reach every writer, so d1..d4 vanish everywhere and read "0000".
        // The uid-routed deletes reach only group 0, so e1..e3 survive in group 1 and read "0011".
        cloud.deleteById("d1");
        cloud.deleteById(Arrays.asList("d2", "d3"));
        cloud.deleteByQuery("id:d4");
        cloud.deleteById("e1", u0);
        cloud.deleteById(Arrays.asList("e2"), u0);
        cloud.deleteByQuery("id:e3", u0);
        // One broadcast commit makes all six deletes visible before the checks.
        cloud.commit(true, true);
        for (String id : new String[] { "d1", "d2", "d3", "d4" }) {
            assertEquals(id, "0000", c.where(id));
        }
        for (String id : new String[] { "e1", "e2", "e3" }) {
            assertEquals(id, "0011", c.where(id));
        }
    }

    @Test
    public void commitOptimizeRollbackAllOrOneGroup() throws Exception {
        // The add is routed to group 0 but not committed, so whether c1 shows depends on which
        // group is committed next.
        cloud.add(doc("c1", u0), null);
        // A commit routed to u1 reaches only group 1, so c1 stays invisible; the next commit, to
        // u0, reveals it on group 0.
        cloud.commit(true, true, u1);
        assertEquals("0000", c.where("c1"));
        cloud.commit(true, true, u0);
        assertEquals("1100", c.where("c1"));
        cloud.add(doc("c2", u1), null);
        // Optimizing group 0 leaves c2, which is pending in group 1, uncommitted; the broadcast
        // optimize then makes it visible.
        cloud.optimize(true, true, 1, u0);
        assertEquals("0000", c.where("c2"));
        cloud.optimize(true, true, 1);
        assertEquals("0011", c.where("c2"));
        cloud.add(Arrays.asList(doc("c3", u0), doc("c4", u1)), null);
        // Rolling back group 0 drops c3, and the later broadcast commit still commits c4 in group
        // 1.
        cloud.rollback(u0);
        cloud.commit(true, true);
        assertEquals("0000", c.where("c3"));
        assertEquals("0011", c.where("c4"));
        cloud.add(doc("c5", u1), null);
        // A rollback without a uid reaches every writer, so c5 is gone from group 1 too.
        cloud.rollback();
        cloud.commit(true, true);
        assertEquals("0000", c.where("c5"));
    }

    @Test
    public void writersDownAreListedWithTheirErrorOthersWritten() throws Exception {
        // One group of three replicas, of which replicas 1 and 2 are stopped before the cloud
        // server is built.
        TestCluster d = new TestCluster(1, 3, false);
        Set<String> down = new HashSet<String>();
        for (int r = 1; r < 3; r++) {
            down.add("netty://127.0.0.1:" + d.server(0, r).getNettyPort());
            d.server(0, r).stop();
        }
        try {
            CloudVSearchServer s = new CloudVSearchServer(d.config(), "uid");
            // A refused netty writer fails only after a 500 ms pause.
            s.setDispatcherTimeout(5000);
            UpdateResponse r = s.batchRequest(addAndCommit("w1"));
            // Writers both succeeded and failed here, so the header status must be -2. The failed
            // entries each carry errorCode -1 and a msg, and all three writers are listed.
            assertEquals(-2, r.getResponseHeader().get("status"));
            assertEquals(3, list(r).size());
            Set<String> failed = new HashSet<String>();
            for (NamedList<Object> e : list(r)) {
                if (e.get("errorCode") != null) {
                    assertEquals(-1, e.get("errorCode"));
                    assertNotNull(e.get("msg"));
                    failed.add((String) e.get("requestUrl"));
                }
            }
            assertEquals(down, failed);
            // The surviving writer still got and committed the document.
            assertEquals(Arrays.asList((Object) "w1"), TestCluster.ids(d.server(0, 0), "id:w1"));
        } finally {
            // Only replica 0 is still running, so only it is stopped here.
            d.server(0, 0).stop();
        }
    }

    @Test
    public void routedToABlacklistedOrUnknownGroupFails() throws Exception {
        List<CloudClient> g0 = cloud.groupAllWriter(u0);
        // With both group 0 writers blacklisted, a delete routed there must fail. A broadcast
        // commit then lists only the two writers of group 1.
        BlackList.blackList.getList().addAll(g0);
        try {
            try {
                cloud.deleteById("x", u0);
                fail();
            } catch (VSearchServerException e) {
            }
            assertEquals(2, list(cloud.commit(true, true)).size());
        } finally {
            // BlackList.blackList is static and shared by all tests in the JVM, so the entries are
            // removed in finally.
            BlackList.blackList.getList().removeAll(g0);
        }
        try {
            new CloudVSearchServer(new NetworkClientConfig(""), "uid").commit(true, true, "u");
            fail();
        } catch (VSearchServerException e) {
        }
    }

    @Test
    public void responseMadeFromRepliesKeepsThem() {
        UpdateResponse ok = new UpdateResponse();
        ok.setRequestUrl("a");
        // A CloudUpdateResponse built from replies lists them in the given order; the same reply
        // passed twice gives two entries.
        CloudUpdateResponse r = new CloudUpdateResponse(ok, ok);
        assertEquals(2, list(r).size());
        assertEquals("a", list(r).get(1).get("requestUrl"));
    }
}
