package com.taobao.vsearch.client.impl.cloud;

import static org.junit.Assert.*;
import static standin.TestCluster.p;

import com.taobao.bulldozer.component.failure.BlackList;
import com.taobao.vsearch.client.VSearchRequest.METHOD;
import com.taobao.vsearch.client.VSearchServerException;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;

import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestCluster;

public class CloudQueryTest {

    static TestCluster c;

    @BeforeClass
    public static void start() throws Exception {
        c = new TestCluster(2, 2, false);
    }

    @AfterClass
    public static void stop() {
        c.stop();
    }

    /** "group replica" of the stand-in named by the reply's serverUrl. */
    static String at(CloudVSearchServer s, ModifiableVSearchParams p) throws Exception {
        String url = (String) s.query(p, METHOD.POST).getResponse().get("serverUrl");
        for (int g = 0; g < 2; g++) {
            for (int r = 0; r < 2; r++) {
                if (url.endsWith(":" + c.server(g, r).getNettyPort())) {
                    return g + " " + r;
                }
            }
        }
        throw new AssertionError(url);
    }

    @Test
    public void routedQuery() throws Exception {
        CloudVSearchServer s = new CloudVSearchServer(c.config(), "uid");
        Set<String> groups = new HashSet<String>();
        Set<String> byQ = new HashSet<String>();
        Set<String> byCf = new HashSet<String>();
        for (int i = 0; i < 10; i++) {
            String w = at(s, p("uid", "u" + i, "q", "*:*"));
            // The same parameters must always reach the same machine.
            assertEquals(w, at(s, p("uid", "u" + i, "q", "*:*")));
            assertEquals("" + s.getCloudClientEngineNotNull().getNodeId("u" + i), w.substring(0, 1));
            groups.add(w.substring(0, 1));
            // u1 is fixed, so the group is fixed. Varying q or cf.in must reach both replicas of
            // that group, which makes each set hold two entries.
            byQ.add(at(s, p("uid", "u1", "q", "k:" + i)));
            byCf.add(at(s, p("uid", "u1", "q", "*:*", "cf.in", "" + i)));
        }
        assertEquals(2, groups.size());
        assertEquals(2, byQ.size());
        assertEquals(2, byCf.size());
        try {
            at(s, p("q", "*:*"));
            fail();
        } catch (VSearchServerException e) {
            assertTrue(e.getMessage().contains("uid"));
        }
        // The fallback hash value makes a query without uid land where uid=u1 does.
        s.setValueForHash("u1");
        assertEquals(at(s, p("uid", "u1", "q", "*:*")), at(s, p("q", "*:*")));
    }

    @Test
    public void secondHashParam() throws Exception {
        CloudVSearchServer s = new CloudVSearchServer(c.config(), "uid");
        // With URL hashing off, only rk picks the replica, so changing q at the same rk keeps the
        // machine.
        s.setSecondHashUseURL(false);
        s.setSecondHashParams("rk");
        Set<String> byRk = new HashSet<String>();
        for (int i = 0; i < 10; i++) {
            String w = at(s, p("uid", "u1", "q", "*:*", "rk", "r" + i));
            assertEquals(w, at(s, p("uid", "u1", "q", "k:" + i, "rk", "r" + i)));
            byRk.add(w);
        }
        assertEquals(2, byRk.size());
    }

    @Test
    public void blacklistedReplicaIsSkipped() throws Exception {
        CloudVSearchServer s = new CloudVSearchServer(c.config(), "uid");
        ModifiableVSearchParams q = p("uid", "u1", "q", "*:*");
        String w = at(s, q);
        // The client that reads with these parameters go to; blacklisting it forces the second
        // choice.
        CloudClient cc = s.positionServerRead(q);
        BlackList.blackList.getList().add(cc);
        try {
            String other = at(s, q);
            // The read stays in the same group but reaches the other replica.
            assertEquals(w.substring(0, 1), other.substring(0, 1));
            assertNotEquals(w, other);
        } finally {
            // Removed in finally because the blacklist is static and shared across tests.
            BlackList.blackList.getList().remove(cc);
        }
    }
}
