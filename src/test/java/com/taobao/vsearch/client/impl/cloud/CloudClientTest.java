package com.taobao.vsearch.client.impl.cloud;

import static org.junit.Assert.*;

import com.taobao.bulldozer.network.client.NetworkClientConfig;
import com.taobao.vsearch.client.VSearchServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import standin.StandInServer;

public class CloudClientTest {

    @Test
    public void heartbreakFollowsTheServer() throws Exception {
        StandInServer s = new StandInServer(0, 0).start();
        CloudClient cc = new CloudClient("127.0.0.1", s.getNettyPort(), 0, true);
        cc.setTimeout(300);
        assertTrue(cc.heartbreak());
        s.stop();
        assertFalse(cc.heartbreak());
    }

    @Test
    public void maybeShutdownClosesConnectionsAndRebuildsServer() throws Exception {
        // With a backlog of 5, the operating system accepts the client's connection while nothing
        // ever answers, so heartbreak runs into the 200 timeout.
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        int port = ss.getLocalPort();
        CloudClient cc = new CloudClient("127.0.0.1", port, 0, true);
        cc.setTimeout(200);
        assertFalse(cc.heartbreak()); // connected, never answered
        VSearchServer old = cc.getServer();
        Socket a = ss.accept();
        ss.close();
        cc.maybeShutdown();
        a.setSoTimeout(2000);
        InputStream in = a.getInputStream();
        // read returns -1 only when the client closes the pooled connection. With the 2000 ms
        // SoTimeout, a connection that maybeShutdown left open makes read throw instead.
        while (in.read() >= 0) {
            // the ping's bytes, then the end of the stream once the pooled connection is closed
        }
        a.close();
        // Reuses the same port, so the client's configured address now reaches a live server.
        StandInServer s = new StandInServer(port, 0).start();
        try {
            assertTrue(cc.heartbreak());
            // A new underlying server object was built after the shutdown.
            assertNotSame(old, cc.getServer());
        } finally {
            s.stop();
        }
    }

    @Test
    public void socketFailureOfAWriteResetsTheClient() throws Exception {
        StandInServer s = new StandInServer(0, 0).start();
        int port = s.getNettyPort();
        CloudVSearchServer cloud = new CloudVSearchServer(new NetworkClientConfig("0=127.0.0.1:" + port), "uid");
        // A refused netty writer fails only after a 500 ms pause.
        cloud.setDispatcherTimeout(5000);
        assertEquals(0, cloud.commit(true, true).getResponseHeader().get("status"));
        CloudClient cc = cloud.allWriter().get(0);
        VSearchServer old = cc.getServer();
        s.stop();
        // The only writer is down, so the commit reports status -1 instead of throwing.
        assertEquals(-1, cloud.commit(true, true).getResponseHeader().get("status"));
        s = new StandInServer(port, 0).start();
        try {
            // The failed write alone has already replaced the client's server, before any further
            // call.
            assertNotSame(old, cc.getServer());
            assertEquals(0, cloud.commit(true, true).getResponseHeader().get("status"));
        } finally {
            s.stop();
        }
    }
}
