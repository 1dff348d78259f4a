/*
 * Creates a CloudClient for each machine the engine discovers and applies the factory's timeout
 * and retry count to it; changing these settings affects only clients created afterwards.
 */
package com.taobao.vsearch.client.impl.cloud;

import com.taobao.bulldozer.component.client.ClientFactory;

public class CloudClientFactory implements ClientFactory<CloudClient> {

    /**
     * 3000, the same default CloudClient itself uses.
     */
    private long timeout = 3000;
    private int maxRetrie;

    public CloudClientFactory() {}
    
    public CloudClientFactory(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public CloudClient createServer(String ip, int port, int nodeId, boolean readable) {
        CloudClient cc = new CloudClient(ip, port, nodeId, readable);
        cc.setTimeout(timeout);
        cc.setMaxRetrie(maxRetrie);
        return cc;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getMaxRetrie() {
        return maxRetrie;
    }

    public void setMaxRetrie(int maxRetrie) {
        this.maxRetrie = maxRetrie;
    }
}
