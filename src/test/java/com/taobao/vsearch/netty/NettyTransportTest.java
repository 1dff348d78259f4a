/*
 * Drives NettyVSearchServer2 against StandInServer instances over real loopback sockets: updates
 * and queries, admin calls, server errors, timeouts, retries, reconnecting after a restart and a
 * pool of connections. One shared server is started before all tests and stopped after them. Tests
 * that need a silent, absent or restarted server open their own sockets or servers. roundTrip and
 * checkAdmin take any VSearchServer, so other client types can reuse them.
 */
package com.taobao.vsearch.netty;

import static org.junit.Assert.*;

import com.taobao.vsearch.client.VSearchRequest.METHOD;
import com.taobao.vsearch.client.VSearchServer;
import com.taobao.vsearch.client.VSearchServerException;
import com.taobao.vsearch.common.VSearchInputDocument;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;
import com.taobao.vsearch.common.util.NamedList;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class NettyTransportTest {

    static StandInServer si;
    static NettyVSearchServer2 netty;

    @BeforeClass
    public static void start() throws Exception {
        // Passing 0 lets the server take free ports, which getNettyPort then reports.
        si = new StandInServer(0, 0).start();
        netty = new NettyVSearchServer2("127.0.0.1", si.getNettyPort());
    }

    @AfterClass
    public static void stop() {
        si.stop();
    }

    static ModifiableVSearchParams q(String q) {
        return new ModifiableVSearchParams().set("q", q);
    }

    static long found(VSearchServer s, String q) throws Exception {
        return s.query(q(q), METHOD.POST).getResults().getNumFound();
    }

    /** Adds a document with commit=true and finds it again. */
    public static void roundTrip(VSearchServer s, String id) throws Exception {
        VSearchInputDocument d = new VSearchInputDocument();
        d.setField("id", id);
        d.setField("tag", "t" + id);
        // Status 0 in the response header means success, and commit=true makes the document
        // searchable before the query that follows.
        assertEquals(0, s.add(d, new ModifiableVSearchParams().set("commit", true)).getResponseHeader().get("status"));
        assertEquals(id, s.query(q("tag:t" + id), METHOD.POST).getResults().get(0).getFieldValue("id"));
    }

    /** Each admin call returns what the stand-in computes in this same JVM. */
    public static void checkAdmin(VSearchServer s) throws Exception {
        String v = System.getProperty("java.version");
        assertEquals("OK", s.ping().getResponse().get("status"));
        assertEquals(v, ((NamedList<?>) s.system().getResponse().get("jvm")).get("version"));
        assertTrue(((NamedList<?>) s.threads().getResponse().get("threadDump")).size() > 0);
        assertEquals(v, ((NamedList<?>) s.properties().getResponse().get("system.properties")).get("java.version"));
        assertNotNull(((NamedList<?>) s.plugins().getResponse().get("plugins")).get("/select"));
    }

    /**
     * Expects the query to throw VSearchServerException with msg in its message, and the elapsed
     * wall time to fall within [min, max) milliseconds.
     */
    static void fails(VSearchServer s, ModifiableVSearchParams p, long min, long max, String msg) throws Exception {
        long t = System.currentTimeMillis();
        try {
            s.query(p, METHOD.POST);
            fail();
        } catch (VSearchServerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(msg));
        }
        t = System.currentTimeMillis() - t;
        assertTrue(t + "ms", t >= min && t < max);
    }

    @Test
    public void queryAndUpdateRoundTrip() throws Exception {
        roundTrip(netty, "n1");
    }

    @Test
    public void asynReturnsAtOnceAndUpdateArrives() throws Exception {
        VSearchInputDocument d = new VSearchInputDocument();
        d.setField("id", "a1");
        // With the flag set to true, add returns at once with an empty response; only the explicit
        // commit makes the document visible to the query.
        assertEquals(0, netty.add(d, true).getResponse().size());
        netty.commit(true, true);
        assertEquals(1, found(netty, "id:a1"));
    }

    @Test
    public void adminCalls() throws Exception {
        checkAdmin(netty);
    }

    @Test
    public void serverErrorNamesCode() throws Exception {
        // A sort clause with no direction is rejected with code 400, as in ShardSortTest, and the
        // client message must show it as error[400].
        fails(netty, q("*:*").set("sort", "id"), 0, 3000, "error[400]");
    }

    @Test
    public void silentServerTimesOut() throws Exception {
        // This socket queues connections but never answers, so connecting succeeds and no response
        // ever comes.
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            NettyVSearchServer2 s = new NettyVSearchServer2("127.0.0.1", ss.getLocalPort());
            s.setTimeout(200);
            // The client timeout of 200 ms bounds the first wait; on the second call the
            // per-request timeout of 600 ms replaces it and is named in the message.
            fails(s, q("*:*"), 200, 1000, "timeout=200");
            fails(s, q("*:*").set("timeout", 600), 600, 1400, "timeout=600");
        }
    }

    @Test
    public void noServerFailsAfterRetries() throws Exception {
        // Binding a port and then closing it leaves a port with no listener, so each connect is
        // refused.
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ss.close();
        NettyVSearchServer2 s = new NettyVSearchServer2("127.0.0.1", ss.getLocalPort());
        s.setTimeout(300);
        // One retry means two connect attempts, so 2 × 500 ms gives the 1000 ms lower bound.
        s.setMaxRetrie(1);
        // every failed connect waits 500 ms: one try alone would end sooner
        fails(s, q("*:*"), 1000, 4000, "timeout");
    }

    @Test
    public void restartedStandInIsReachedAgain() throws Exception {
        StandInServer a = new StandInServer(0, 0).start();
        int port = a.getNettyPort();
        NettyVSearchServer2 s = new NettyVSearchServer2("127.0.0.1", port);
        s.setTimeout(300);
        s.ping();
        a.stop();
        // The new server reuses the old port, so the same client object can reach it without being
        // rebuilt.
        StandInServer b = new StandInServer(port, 0).start();
        try {
            try {
                s.ping();
            } catch (VSearchServerException e) {
                // this call may only drop the pooled connection the old server closed
            }
            // Once the stale connection is gone, a fresh connection must reach the new server.
            assertEquals("OK", s.ping().getResponse().get("status"));
        } finally {
            b.stop();
        }
    }

    @Test
    public void poolOfSeveralConnections() throws Exception {
        // Ten queries, more than the 3 given to the constructor, must each succeed and find
        // nothing for an id that no test adds.
        NettyVSearchServer2 s = new NettyVSearchServer2("127.0.0.1", si.getNettyPort(), 3);
        for (int i = 0; i < 10; i++) {
            assertEquals(0, found(s, "id:none"));
        }
    }
}
