/*
 * Serves as both the last upstream handler of one channel and the client API for it. invoke
 * registers a callback under the request id and writes the request, and messageReceived routes
 * each decoded response to the callback with the same id. An opened flag, set on channel open or
 * by setChannel and cleared on channel close, on a caught exception or by close(), drives
 * isClosed, which the factory uses to discard dead connections. Callbacks stay registered until
 * cancel removes them, so one callback can receive several responses for its id.
 */
package com.taobao.vsearch.netty;

import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchRequest;
import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchResponse;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientImpl extends SimpleChannelUpstreamHandler implements NettyClient {
    private static final Logger log = LoggerFactory.getLogger(NettyClientImpl.class);

    /**
     * Written by channel events and by setChannel and read from caller threads, hence volatile.
     */
    private volatile Channel channel;

    private AtomicBoolean opened = new AtomicBoolean(false);

    /**
     * Maps request id to response callback; an entry stays until cancel removes it, however many
     * responses arrive.
     */
    private final ConcurrentMap<Integer, Function<VsearchResponse, Boolean>> callbacks = new ConcurrentHashMap<Integer, Function<VsearchResponse, Boolean>>();

    private void setOpened(boolean opened) {
        this.opened.set(opened);
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
        this.setOpened(true);
        log.info("connect ......");
    }

    @Override
    public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        // Captures the channel when it opens, so the field is set even before setChannel is
        // called.
        channel = e.getChannel();
        super.channelOpen(ctx, e);
        setOpened(true);
        log.info("connecting......");
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // A channel closed by the server marks the client closed, so its pool slot reconnects.
        setOpened(false);
        super.channelClosed(ctx, e);
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) {
        log.error("error", e.getCause());
        // Closes the channel and waits for that before clearing the opened flag.
        e.getChannel().close().awaitUninterruptibly();
        setOpened(false);
        log.info("connecting error,closing ......");
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        // The pipeline's protobuf decoder is built for VsearchResponse, which this cast relies on.
        VsearchResponse resp = (VsearchResponse) e.getMessage();
        int rid = resp.getRid();
        Function<VsearchResponse, Boolean> callback = callbacks.get(rid);
        // A response whose id has no registered callback, because it was never registered or was
        // already cancelled, is dropped silently.
        if (callback != null) {
            callback.apply(resp);
        }
    }

    @Override
    public boolean cancel(int rid) {
        log.debug("rid:{} callback removed ...... ", rid);
        // True only if a callback was registered for rid.
        return callbacks.remove(rid) != null;
    }

    @Override
    public void close() {
        channel.close().awaitUninterruptibly();
        this.setOpened(false);
        log.debug("connection closed ......");
    }

    @Override
    public Handle invoke(VsearchRequest request, Function<VsearchResponse, Boolean> callback) {
        int rid = request.getRid();
        // putIfAbsent keeps the first callback when a request id is reused, so responses for a
        // second invoke with the same rid go to the earlier callback, and cancelling either Handle
        // removes that shared entry.
        callbacks.putIfAbsent(rid, callback);
        ChannelFuture future = channel.write(request);
        return new Handle(future, this, rid);
    }

    @Override
    public ChannelFuture aysnInvoke(VsearchRequest request) {
        // No callback is registered, so responses to this request are dropped unless an invoke has
        // registered one under the same id.
        return channel.write(request);
    }

    @Override
    public boolean isClosed() {
        // A fresh handler reports closed until channelOpen or setChannel marks it opened.
        return !opened.get();
    }

    @Override
    public String getRemoteHostName() {
        // Yields "" while no remote address is known; getHostName may perform a reverse name
        // lookup.
        InetSocketAddress remote = (InetSocketAddress) channel.getRemoteAddress();
        if (remote != null) {
            return remote.getHostName() + ":" + remote.getPort();
        }
        else {
            return "";
        }
    }
}
