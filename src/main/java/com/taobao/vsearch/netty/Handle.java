/*
 * Binds one written request's ChannelFuture to its client and request id, so the pending write and
 * its callback registration can be dropped together.
 */
package com.taobao.vsearch.netty;

import org.jboss.netty.channel.ChannelFuture;

public class Handle {
    private ChannelFuture future;
    private NettyClient client;
    private Integer key;

    public Handle(ChannelFuture future, NettyClient client, Integer key) {
        this.future = future;
        this.client = client;
        this.key = key;
    }

    /**
     * 取消当前handler绑定的ChannelFuture的任务请求，然后在client移除当前key对应的callback
     */
    public boolean cancle() {
        // The write is cancelled first; the return value reports only whether the client removed a
        // callback for key.
        future.cancel();
        return client.cancel(key);
    }
}
