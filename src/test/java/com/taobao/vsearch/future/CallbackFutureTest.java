/*
 * Checks the futures behind callback objects: VsearchCallbackFuture completes on a single
 * response, and AsynVsearchCallbackFuture waits for the number of responses given as its first
 * argument. Each test takes the callback and the future from the same object, so applying a
 * response to the callback is what completes the future. With 50 as the second argument, get()
 * gives up with a timeout.
 */
package com.taobao.vsearch.future;

import static org.junit.Assert.*;

import com.taobao.vsearch.common.VSearchException;
import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchResponse;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class CallbackFutureTest {

    private static VsearchResponse rsp(int rid) {
        return VsearchResponse.newBuilder().setRid(rid).build();
    }

    @Test
    public void callbackCompletesFuture() throws Exception {
        VsearchCallbackFuture cf = new VsearchCallbackFuture(1, 1000);
        VsearchResponse r = rsp(1);
        // apply returns true once it has accepted the response.
        assertTrue(cf.getCallback().apply(r));
        assertTrue(cf.getFuture().isDone());
        assertSame(r, cf.getFuture().get());
    }

    @Test
    public void waitsForEveryResponseAndTimesOut() throws Exception {
        AsynVsearchCallbackFuture cf = new AsynVsearchCallbackFuture(2, 50);
        Future<VsearchResponse> f = cf.getFuture();
        // Only one of the two expected responses has arrived, so the future stays open.
        cf.getCallback().apply(rsp(1));
        assertFalse(f.isDone());
        try {
            // An untimed get still stops at the constructor's limit, and it reports this as a
            // VSearchException wrapping a TimeoutException.
            f.get();
            fail();
        } catch (VSearchException e) {
            assertTrue(e.getCause() instanceof TimeoutException);
        }
        try {
            // The timed get throws TimeoutException directly, not wrapped.
            f.get(10, TimeUnit.MILLISECONDS);
            fail();
        } catch (TimeoutException e) {
        }
        VsearchResponse r = rsp(2);
        // The second response completes the future, and get returns that last response object.
        cf.getCallback().apply(r);
        assertTrue(f.isDone());
        assertSame(r, f.get());
    }

    @Test
    public void cancelledIsDoneAndGetThrows() throws Exception {
        Future<VsearchResponse> f = new VsearchCallbackFuture(1, 1000).getFuture();
        // Cancelling a pending future succeeds; afterwards it counts as done and get throws
        // CancellationException.
        assertTrue(f.cancel(false));
        assertTrue(f.isCancelled());
        assertTrue(f.isDone());
        try {
            f.get();
            fail();
        } catch (CancellationException e) {
        }
    }
}
