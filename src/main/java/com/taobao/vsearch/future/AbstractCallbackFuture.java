/*
 * Turns a response callback into a blocking Future. The callback stores each response through
 * extract and counts down a latch sized to the number of expected responses, and get waits on that
 * latch. Handles registered with addHandle are cancelled when cancel is called and whenever get
 * returns or throws, which asks their clients to drop the registered callbacks. Only the value
 * from the last applied response is kept. Subclasses decide the conversions by implementing
 * extract and pack.
 */
package com.taobao.vsearch.future;

import com.taobao.vsearch.common.VSearchException;
import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchRequest;
import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchResponse;
import com.taobao.vsearch.netty.Function;
import com.taobao.vsearch.netty.Handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCallbackFuture<I, O extends VsearchResponse> implements CallbackFuture<I, O> {
    private static final Logger log = LoggerFactory.getLogger(AbstractCallbackFuture.class);
    /**
     * Counts the responses still awaited; get succeeds once the count reaches zero.
     */
    private final CountDownLatch latch;
    /**
     * Each response overwrites this, so with times > 1 get returns the value extracted from the
     * last response.
     */
    private O value = null;
    private final List<Handle> handles = new ArrayList<Handle>();
    /**
     * Used in milliseconds by the no-argument get only.
     */
    private long timeout = 1000; // 设置默认超时1秒

    private final Function<VsearchResponse, Boolean> callback = new Function<VsearchResponse, Boolean>() {

        @Override
        @GuardedBy("this")
        public synchronized Boolean apply(VsearchResponse response) {
            // extract runs before countDown, so a thread released from the latch sees the stored
            // value.
            value = extract(response);
            latch.countDown();
            return true;
        }
    };

    private final Future<O> future = new Future<O>() {
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        private void clean() {
            for (Handle handle : handles) {
                handle.cancle();
            }
            log.debug("handles cleaning ......");
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancel always reports true, even after every response has arrived. No thread is
            // interrupted; mayInterruptIfRunning only affects logging.
            cancelled.set(true);
            clean();
            if (mayInterruptIfRunning & log.isDebugEnabled()) {
                log.info("user Interrupted the current thread when running ......");
            }
            if (log.isDebugEnabled()) {
                log.debug("future cancelling ...... ");
            }
            return cancelled.get();
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }

        @Override
        public boolean isDone() {
            // Done once cancelled or once all expected responses have arrived.
            return cancelled.get() || latch.getCount() == 0;
        }

        @Override
        public O get() throws InterruptedException, ExecutionException {
            try {
                // Applies the instance timeout in milliseconds. A timeout is rethrown as a
                // VSearchException with code UNKNOWN instead of a TimeoutException.
                return get(timeout, TimeUnit.MILLISECONDS);
            }
            catch (TimeoutException e) {
                throw new VSearchException(VSearchException.ErrorCode.UNKNOWN, "timout=" + timeout + "ms?", e);
            }
        }

        @Override
        public O get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            try {
                // A cancelled future fails at once without waiting, and the finally block still
                // cancels the handles.
                if (cancelled.get()) {
                    throw new CancellationException();
                }
                // With times=3 and only two responses within the wait, this throws
                // TimeoutException even though a value from the second response is already stored.
                if (!latch.await(timeout, unit)) {
                    throw new TimeoutException(String.format("timeout unit:%s(%s)...", timeout, unit));
                }
                return value;
            }
            finally {
                // Runs on every exit path, so registered handles are cancelled after a result, a
                // timeout or a cancellation alike.
                clean();
            }
        }
    };

    public AbstractCallbackFuture(int times) {
        // times is the number of responses to await. Zero makes get return null at once, and a
        // negative value makes the latch throw IllegalArgumentException.
        latch = new CountDownLatch(times);
    }

    /**
     * Parameter order here is timeout first, then times; both subclasses take them the other way
     * round.
     */
    public AbstractCallbackFuture(long timeout, int times) {
        this.timeout = timeout;
        latch = new CountDownLatch(times);
    }

    @Override
    public Function<VsearchResponse, Boolean> getCallback() {
        return callback;
    }

    @Override
    public boolean addHandle(Handle... handle) {
        // Appends without removing duplicates, and returns false only when no handle is passed.
        return handles.addAll(Arrays.asList(handle));
    }

    @Override
    public Future<O> getFuture() {
        return future;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Affects only no-argument get calls made after this.
     */
    public void setTimeout(long maxTimeout) {
        this.timeout = maxTimeout;
    }

    @Override
    public abstract O extract(VsearchResponse response);

    @Override
    public abstract VsearchRequest pack(I input);

}
