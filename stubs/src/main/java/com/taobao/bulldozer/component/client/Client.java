// Stand-in for the cluster-membership library, written from its callers in this project.
package com.taobao.bulldozer.component.client;

/**
 * One machine of a node group.
 */
public class Client {

    protected String ip;
    protected int port;
    protected int nodeId;
    protected boolean readable;

    public Client(String ip, int port, int nodeId, boolean readable) {
        this.ip = ip;
        this.port = port;
        this.nodeId = nodeId;
        this.readable = readable;
    }

    public String getUrl() {
        return ip + ":" + port;
    }

    /** Called when the machine may have left the cluster; hands over to afterMaybeShutdown(). */
    public void maybeShutdown() {
        afterMaybeShutdown();
    }

    /** Hook for subclasses to drop their connections. */
    public void afterMaybeShutdown() {
    }
}
