/*
 * Keeps a pool of connections per host. Each pool slot is keyed by the host text plus a slot index
 * and holds a FutureTask that makes the connection. start must run before getClient, because
 * connect tasks use the bootstrap it builds, with a varint-framed protobuf pipeline that ends in a
 * new NettyClientImpl for each channel. getClient picks a random slot and either reuses a live
 * client or creates the slot's task and runs it on the calling thread. Slots that failed or closed
 * are removed, so a later call reconnects; closeClients and stop close and forget slots
 * explicitly.
 */
package com.taobao.vsearch.netty;

import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchResponse;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.protobuf.ProtobufDecoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufEncoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientFactory {

    private static final Logger log = LoggerFactory.getLogger(NettyClientFactory.class);
    private ClientBootstrap bootstrap;
    /**
     * Maps hostport.toString() + "_" + slot index to that slot's connect task; putIfAbsent in
     * getClient keeps one task per slot when threads race.
     */
    private final ConcurrentHashMap<String, FutureTask<NettyClient>> clients = new ConcurrentHashMap<String, FutureTask<NettyClient>>();
    /**
     * Picks the pool slot on each getClient call.
     */
    private final Random random = new Random();

    public void start() {

        if (log.isDebugEnabled()) {
            log.info("bootstrap start ......");
        }
        // The boss pool and worker pool each give every thread the same fixed name, since the
        // names carry no counter.
        NioClientSocketChannelFactory factory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "Vsearch boss:");
            }
        }), Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "Vsearch Worker:");
            }
        }));

        bootstrap = new ClientBootstrap(factory);

        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() throws Exception {
                // Inbound bytes pass through the frame decoder and the protobuf decoder into
                // NettyClientImpl, while outbound requests are encoded and then length-prefixed.
                // Each channel gets its own handler, so each connection has its own callback map,
                // and initClient finds it by class in the pipeline.
                return Channels.pipeline(new ProtobufVarint32FrameDecoder(),
                        new ProtobufDecoder(VsearchResponse.getDefaultInstance()),
                        new ProtobufVarint32LengthFieldPrepender(), new ProtobufEncoder(), new NettyClientImpl());
            }
        });
        if (log.isDebugEnabled()) {
            log.info("bootstrap started ......");
        }

    }

    /**
     * Closes every connected client and cancels, with interruption, any task not yet done. It then
     * empties the pool and releases the bootstrap's resources, so reusing the factory takes
     * another start, which builds a new bootstrap.
     */
    public void stop() {
        for (FutureTask<NettyClient> task : clients.values()) {
            if (task.isDone()) {
                try {
                    NettyClient client = task.get();
                    client.close();
                }
                catch (InterruptedException e) {
                    log.warn("current thread interrupted,cancelling ......");
                    // Restores the interrupt flag for the caller; the loop then goes on with the
                    // remaining tasks.
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException e) {
                    log.error("close client faild ......");
                }
            }
            else {
                task.cancel(true);
            }
        }
        clients.clear();
        bootstrap.releaseExternalResources();
        if (log.isDebugEnabled()) {
            log.info("client factory closed ......");
        }
    }

    /**
     * Closes and forgets every pooled connection of the host, so the next getClient reconnects. A
     * connection still being made is cancelled without interrupting the thread making it.
     */
    public void closeClients(SocketInfo hostport) {
        // Host text X gives prefix "X_", so keys of another host whose text merely starts with X
        // (for example "X0_1") do not match.
        String prefix = hostport.toString() + "_";
        for (Map.Entry<String, FutureTask<NettyClient>> e : clients.entrySet()) {
            FutureTask<NettyClient> task = e.getValue();
            // The conditional remove only succeeds while the slot still holds this task, so a task
            // another thread has just replaced is left alone and each task is closed by one caller
            // only.
            if (!e.getKey().startsWith(prefix) || !clients.remove(e.getKey(), task)) {
                continue;
            }
            if (!task.isDone()) {
                // A task that has not finished may not have been run yet; after cancel, a later
                // run does nothing, and a getClient that is running it gets a cancellation and
                // returns null.
                task.cancel(false);
                continue;
            }
            try {
                NettyClient client = task.get();
                if (client != null) {
                    client.close();
                }
            }
            catch (Exception ex) {
                log.warn("close client " + e.getKey() + " failed", ex);
            }
        }
    }

    /**
     * Returns a connected client from a random pool slot, or null on any failure, including when
     * another thread is still connecting that slot; callers must handle null.
     */
    public NettyClient getClient(final SocketInfo hostport) throws InterruptedException {
        // getPoolSize must be positive, or nextInt throws IllegalArgumentException; with a pool
        // size of 4, slots 0 to 3 are chosen evenly.
        int selected = random.nextInt(hostport.getPoolSize());
        String key = hostport.toString() + "_" + selected;

        NettyClient client = null;
        FutureTask<NettyClient> existing = clients.get(key);
        if (existing != null) {
            try {
                // Waits only 10 ms, because the slot's connect may still be running on another
                // thread; a slow connect there yields null instead of blocking this caller.
                client = existing.get(10, TimeUnit.MILLISECONDS);
            }
            catch (ExecutionException e) {
                // 移除连接失败的key
                clients.remove(key);
                log.error("getClient error,", e);
                return null;
            }
            catch (TimeoutException e) {
                log.error("getClient timeout...");
                // The slot is kept on timeout, so the pending connect can still serve later
                // callers.
                return null;
            }
            // Covers a task that produced no handler, a connection that failed, and one the server
            // closed later; dropping the slot makes the next call on it reconnect.
            if (client == null || client.isClosed()) {
                // 移除连接失败的key
                clients.remove(key);
                log.error("client is closed or is null");
                client = null;
            }
        }
        else {
            // The new task is published with putIfAbsent, and only the thread that wins runs it,
            // synchronously, so that caller may block for up to the 2-second connect limit.
            FutureTask<NettyClient> task = initClient(hostport);
            FutureTask<NettyClient> previousTask = clients.putIfAbsent(key, task);
            // A thread that lost the race falls through and returns null without waiting for the
            // winner's connect.
            if (previousTask == null) {
                task.run();
                try {
                    // The task has already run on this thread, so get returns at once. A failed
                    // connect throws and leaves client null, and the failed task stays in the slot
                    // until the next lookup removes it.
                    client = task.get(10, TimeUnit.MILLISECONDS);
                    // A closed client is not returned, but its slot is kept here; the next lookup
                    // on that slot removes it.
                    if (client != null && client.isClosed()) {
                        client = null;
                    }
                }
                catch (Exception e) {
                    // client stays null
                }
                log.warn("key length is :{}", key.length());
                log.warn("key:{}; current thread is : {}", key, Thread.currentThread());
            }

        }

        return client;
    }

    /**
     * Builds the connect task for one slot without starting it; no connection is attempted until
     * run is called.
     */
    private FutureTask<NettyClient> initClient(final SocketInfo hostport) {
        return new FutureTask<NettyClient>(new Callable<NettyClient>() {
            @Override
            public NettyClient call() throws Exception {
                ChannelFuture connectFuture = bootstrap.connect(new InetSocketAddress(hostport.getHost(),
                        hostport.getPort()));
                // The listener fires on success, failure or cancellation alike, so the latch lets
                // the task wait for any connect outcome with a 2-second limit.
                final CountDownLatch latch = new CountDownLatch(1);
                ChannelFutureListener listener = new ChannelFutureListener() {

                    public void operationComplete(ChannelFuture future) throws Exception {
                        latch.countDown();
                    }
                };
                connectFuture.addListener(listener);
                // On timeout the listener is detached and the connect cancelled. FutureTask wraps
                // this exception again, so a later get throws an ExecutionException whose cause is
                // this ExecutionException.
                if (!latch.await(2, TimeUnit.SECONDS)) {
                    connectFuture.removeListener(listener);
                    connectFuture.cancel();
                    // 超时
                    throw new ExecutionException(new TimeoutException("创建链接2秒超时"));
                }
                Channel channel = connectFuture.getChannel();
                // Finds the handler instance that the pipeline factory created for this channel.
                NettyClientImpl client = channel.getPipeline().get(NettyClientImpl.class);
                // A connect that completed but failed reaches this branch; the channel is closed
                // and the handler is still returned without setChannel having been called.
                if (!channel.isConnected()) {
                    channel.close();
                    log.error("futureTask 连接server超时,cancle掉");
                }
                else {
                    // setChannel stores the channel and marks the client opened, which isClosed
                    // then reflects.
                    client.setChannel(channel);
                }
                return client;
            }
        });

    }

}
