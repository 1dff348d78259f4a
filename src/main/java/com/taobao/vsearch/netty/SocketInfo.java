package com.taobao.vsearch.netty;

/**
 * The address of a server and how many pooled connections it gets.
 */
public class SocketInfo {

    private final String host;
    private final int port;
    private final int poolSize;

    public SocketInfo(String host, int port, int poolSize) {
        this.host = host;
        this.port = port;
        this.poolSize = poolSize;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getPoolSize() {
        return poolSize;
    }

    /**
     * "host:port", the prefix of the connection pool's keys.
     */
    @Override
    public String toString() {
        return host + ":" + port;
    }
}
