package com.taobao.vsearch.client.impl;

import static org.junit.Assert.*;

import com.taobao.vsearch.client.QueryOnlyVSearchServer;
import com.taobao.vsearch.client.VSearchRequest;
import com.taobao.vsearch.client.VSearchServer;
import com.taobao.vsearch.client.VSearchServerException;
import com.taobao.vsearch.client.impl.cloud.CloudClient;
import com.taobao.vsearch.client.request.QueryRequest;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;
import com.taobao.vsearch.common.util.NamedList;
import com.taobao.vsearch.netty.NettyTransportTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class HttpTransportTest {

    static StandInServer si;
    static CommonsHttpVSearchServer http;

    @BeforeClass
    public static void start() throws Exception {
        si = new StandInServer(0, 0).start();
        http = new CommonsHttpVSearchServer("http://127.0.0.1:" + si.getHttpPort());
        http.setTimeout(1000);
    }

    @AfterClass
    public static void stop() {
        si.stop();
    }

    @Test
    public void cloudClientQueriesAndUpdatesOverHttp() throws Exception {
        // The "http|" prefix on the host makes CloudClient pick the HTTP transport, which the
        // instanceof check confirms.
        VSearchServer s = new CloudClient("http|127.0.0.1", si.getHttpPort(), 0, true).getServer();
        assertTrue(s instanceof CommonsHttpVSearchServer);
        NettyTransportTest.roundTrip(s, "h1");
    }

    @Test
    public void adminCalls() throws Exception {
        NettyTransportTest.checkAdmin(http);
    }

    @Test
    public void badStatusFails() throws Exception {
        QueryRequest r = new QueryRequest(new ModifiableVSearchParams());
        r.setPath("/nope");
        // An unserved path must give 404. A sort naming a field with no direction must give 400.
        status(r, 404);
        status(new QueryRequest(new ModifiableVSearchParams().set("q", "*:*").set("sort", "id")), 400);
    }

    /**
     * fail() throws an AssertionError, which is not a VSearchServerException, so a request that
     * unexpectedly succeeds fails the test.
     */
    static void status(QueryRequest r, int code) throws Exception {
        try {
            r.process(http);
            fail();
        } catch (VSearchServerException e) {
            // The message goes into the assertion so that a wrong status shows up in the report.
            assertTrue(e.getMessage(), e.getMessage().contains("status=" + code));
        }
    }

    @Test
    public void queryOnlyRefusesAdminCalls() {
        // Only query is implemented, so the five admin calls come from QueryOnlyVSearchServer
        // itself.
        QueryOnlyVSearchServer s = new QueryOnlyVSearchServer() {
            @Override
            public NamedList<Object> query(VSearchRequest request) {
                return new NamedList<Object>();
            }
        };
        assertThrows(UnsupportedOperationException.class, s::ping);
        assertThrows(UnsupportedOperationException.class, s::system);
        assertThrows(UnsupportedOperationException.class, s::threads);
        assertThrows(UnsupportedOperationException.class, s::properties);
        assertThrows(UnsupportedOperationException.class, s::plugins);
    }
}
