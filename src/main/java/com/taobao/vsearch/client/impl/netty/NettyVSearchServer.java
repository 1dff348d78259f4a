package com.taobao.vsearch.client.impl.netty;

import com.taobao.vsearch.client.VSearchServer;

/**
 * A server reached over pooled netty connections, which {@link #close()} releases.
 */
public abstract class NettyVSearchServer extends VSearchServer {

    private static final long serialVersionUID = 1L;

    /**
     * Closes and forgets this server's pooled connections; a later request opens new ones.
     */
    public abstract void close();
}
