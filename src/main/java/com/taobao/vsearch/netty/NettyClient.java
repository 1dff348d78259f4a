/*
 * Contract for one server connection. invoke writes a request and registers a callback keyed by
 * request id, returning a Handle that can undo both. aysnInvoke writes without a callback, and
 * cancel drops the callback for an id.
 */
package com.taobao.vsearch.netty;

import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchRequest;
import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchResponse;

import org.jboss.netty.channel.ChannelFuture;

public interface NettyClient {

    void close();

    boolean isClosed();

    boolean cancel(int rid);

    /**
     * 调用同步请求
     * 
     * @param request 待调用的rpc请求
     * @param callback 请求成功之后的回调函数
     */
    Handle invoke(VsearchRequest request, Function<VsearchResponse, Boolean> callback);

    /**
     * 调用异步rpc调用
     * 
     * @param request 待调用的rpc请求
     */
    ChannelFuture aysnInvoke(VsearchRequest request);

    String getRemoteHostName();
}
