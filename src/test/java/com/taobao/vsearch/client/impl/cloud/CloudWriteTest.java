package com.taobao.vsearch.client.impl.cloud;

import static org.junit.Assert.*;
import static standin.TestCluster.doc;

import com.taobao.bulldozer.component.failure.BlackList;
import com.taobao.bulldozer.network.client.NetworkClientConfig;
import com.taobao.vsearch.client.VSearchServerException;
import com.taobao.vsearch.client.response.UpdateResponse;
import com.taobao.vsearch.common.VSearchInputDocument;
import com.taobao.vsearch.common.util.NamedList;
import com.taobao.vsearch.netty.NettyVSearchServer2;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestCluster;

/**
 * Routed writes of CloudVSearchServer (and direct writes) against two groups of two stand-ins.
 */
public class CloudWriteTest {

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

    /** After a commit, per machine (group 0, then 1): "1" if it finds id, else "0". */
    static String where(String id) throws Exception {
        // Broadcasts a commit, so documents added since the last commit become visible on every
        // machine.
        cloud.commit(true, true);
        return c.where(id);
    }

    static void await(String id, String expected) throws Exception {
        // Async writes arrive later, so this polls up to 40 times with 50 ms pauses plus a commit
        // each time. The final assertion reports the last state.
        for (int i = 0; i < 40 && !where(id).equals(expected); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, where(id));
    }

    @SuppressWarnings("unchecked")
    static List<String> urls(UpdateResponse r) {
        List<String> l = new ArrayList<String>();
        for (NamedList<Object> e : (List<NamedList<Object>>) r.getResponse().get("response")) {
            l.add((String) e.get("requestUrl"));
        }
        return l;
    }

    /**
     * Machine m is group m/2, replica m%2; the scheme is "netty" for sync writes and "netty2" for
     * async ones.
     */
    static List<String> at(String scheme, int... machines) {
        List<String> s = new ArrayList<String>();
        for (int m : machines) {
            s.add(scheme + "://127.0.0.1:" + c.server(m / 2, m % 2).getNettyPort());
        }
        return s;
    }

    @Test
    public void addGoesToEveryMachineOfTheUidGroup() throws Exception {
        // Compared as sets because the order of sync replies isn't checked.
        assertEquals(new HashSet<String>(at("netty", 0, 1)), new HashSet<String>(urls(cloud.add(doc("a1", u0), null))));
        assertEquals("1100", where("a1"));
        cloud.add(doc("a2", u1), null);
        assertEquals("0011", where("a2"));
    }

    @Test
    public void secondHashPicksOneMachineUnlessAlwaysAll() throws Exception {
        CloudVSearchServer s = new CloudVSearchServer(c.config(), "uid");
        // Hashing on sid puts the document on one replica of group 1: "0010" or "0001".
        s.setSecondHashParams("sid");
        VSearchInputDocument d = doc("s1", u1);
        d.setField("sid", "x");
        s.add(d, null);
        String w = where("s1");
        assertTrue(w, w.equals("0010") || w.equals("0001"));
        // The always-all flag overrides the second hash, so every machine of the group gets the
        // doc.
        s.setAlwaysAddToGroupAllServer(true);
        // The same document object is reused with a new id, so sid stays "x".
        d.setField("id", "s2");
        s.add(d, null);
        assertEquals("0011", where("s2"));
    }

    @Test
    public void asynWritesTheMachinesOneAfterAnother() throws Exception {
        UpdateResponse r = cloud.add(doc("y1", u0), true);
        // Compared as lists: the async writes are listed in machine order, 0 then 1, with the
        // netty2 scheme.
        assertEquals(at("netty2", 0, 1), urls(r));
        await("y1", "1100");
    }

    @Test
    public void docWithoutUidFailsUnlessRoutedByNull() throws Exception {
        try {
            // Routing by uid with no uid on the doc must fail.
            cloud.add(doc("n1", null), null);
            fail();
        } catch (VSearchServerException e) {
        }
        // A server built without a hash field routes by the value "null" and puts the doc on one
        // machine.
        new CloudVSearchServer(c.config()).add(doc("n1", null), null);
        String w = where("n1");
        // Exactly one machine holds n1, and its index divided by 2 is its group; for "0010", 2 / 2
        // gives group 1.
        assertEquals(w, 1, w.replace("0", "").length());
        assertEquals(w, c.group(cloud, "null"), w.indexOf('1') / 2);
    }

    @Test
    public void blacklistedGroupFailsOneDocAndIsSkippedInABatch() throws Exception {
        List<CloudClient> g0 = cloud.groupAllWriter(u0);
        BlackList.blackList.getList().addAll(g0);
        try {
            // The batch skips blacklisted group 0 without throwing, while the single add routed
            // there throws and ends the try.
            cloud.add(Arrays.asList(doc("k2", u0), doc("k3", u1)), null);
            cloud.add(doc("k1", u0), null);
            fail();
        } catch (VSearchServerException e) {
        } finally {
            BlackList.blackList.getList().removeAll(g0);
        }
        // k2 went only to the skipped group, so it appears nowhere; k3 reached group 1.
        assertEquals("0000", where("k2"));
        assertEquals("0011", where("k3"));
    }

    @Test
    public void addCollectionSendsEachGroupItsDocsAndListsEveryWrite() throws Exception {
        UpdateResponse r = cloud.add(Arrays.asList(doc("b1", u0), doc("b2", u1), doc("b3", u0)), null);
        assertEquals(0, r.getResponseHeader().get("status"));
        // The docs hit both groups, so every machine's write is listed.
        assertEquals(new HashSet<String>(at("netty", 0, 1, 2, 3)), new HashSet<String>(urls(r)));
        assertEquals("1100", where("b1"));
        assertEquals("0011", where("b2"));
        assertEquals("1100", where("b3"));
    }

    @Test
    public void dispatcherTimeoutIsInMilliseconds() throws Exception {
        // The second machine takes the connection but never answers.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        try {
            CloudVSearchServer s = new CloudVSearchServer(new NetworkClientConfig("0=127.0.0.1:"
                    + c.server(0, 0).getNettyPort() + ",127.0.0.1:" + silent.getLocalPort()), "uid");
            // The default 1000 ms pass before the silent machine's 3000 ms client timeout.
            assertEquals(at("netty", 0), urls(s.add(doc("t1", u0), null)));
        } finally {
            // Closed in finally so the port is freed even when the assertion fails.
            silent.close();
        }
    }

    /**
     * "extra" is not among the schema's fields, so schema filtering should drop it.
     */
    static Map<String, Object> row(String id) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("id", id);
        m.put("uid", u0);
        m.put("extra", "x");
        return m;
    }

    @Test
    public void rowsKeepOnlySchemaFieldsUnlessTheSchemaDoesNotParse() throws Exception {
        NetworkClientConfig conf = c.config();
        // The schema declares only id and uid, so r1 and r2 are stored without extra. The
        // unparsable schema below leaves r3 whole, so only r3 matches extra:x.
        conf.setSchema("<schema><fields><field name=\"id\"/><field name=\"uid\"/></fields></schema>");
        CloudVSearchServer s = new CloudVSearchServer(conf, "uid", new CloudClientFactory(), true);
        s.addRow(row("r1"), false);
        s.addRows(Arrays.asList(row("r2")), false);
        conf = c.config();
        conf.setSchema("<schema>");
        new CloudVSearchServer(conf, "uid", new CloudClientFactory(), true).addRow(row("r3"), false);
        assertEquals("1100", where("r1"));
        assertEquals("1100", where("r2"));
        // The commits made by where above also made r3 searchable on this machine.
        assertEquals(Arrays.asList((Object) "r3"), TestCluster.ids(c.server(0, 1), "extra:x"));
    }

    /**
     * Its getters become fields, so each bean is stored with its id and kind "bean".
     */
    public static class Item {
        private final String id;

        Item(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getKind() {
            return "bean";
        }
    }

    @Test
    public void beansBecomeDocsOnADirectServerOnly() throws Exception {
        NettyVSearchServer2 s = new NettyVSearchServer2("127.0.0.1", c.server(1, 1).getNettyPort());
        s.addBean(new Item("i1"), false);
        s.addBeans(Arrays.asList(new Item("i2")), false);
        s.commit(true, true);
        assertEquals(Arrays.asList((Object) "i1", "i2"), TestCluster.ids(c.server(1, 1), "kind:bean"));
        try {
            // The cloud server must reject beans, both one at a time and in a list.
            cloud.addBean(new Item("i3"), false);
            fail();
        } catch (UnsupportedOperationException e) {
        }
        try {
            cloud.addBeans(Arrays.asList(new Item("i3")), false);
            fail();
        } catch (UnsupportedOperationException e) {
        }
    }

    @Test
    public void asyncAddOnADirectServerReturnsAtOnceAndArrives() throws Exception {
        NettyVSearchServer2 s = new NettyVSearchServer2("127.0.0.1", c.server(1, 0).getNettyPort());
        // The async add returns an empty reply at once. The doc then shows up only on machine (1,
        // 0), "0010".
        assertEquals(0, s.add(doc("z1", u1), true).getResponse().size());
        await("z1", "0010");
    }
}
