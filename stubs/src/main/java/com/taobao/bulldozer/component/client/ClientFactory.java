// Stand-in for the cluster-membership library, written from its callers in this project.
package com.taobao.bulldozer.component.client;

/**
 * Creates the client of one machine.
 */
public interface ClientFactory<C extends Client> {

    C createServer(String ip, int port, int nodeId, boolean readable);
}
