// Stand-in for the cluster-membership library, written from its callers in this project.
package com.taobao.bulldozer.route;

import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.hash.RouteKey;
import com.taobao.bulldozer.hash.algorithm.HashAlgorithms;
import com.taobao.bulldozer.network.client.ClientEngine;

import java.util.List;

/**
 * Picks the machine of a node group for a secondary key: its one-at-a-time hash modulo the
 * group's readers or writers.
 */
public class BitAndSecondaryRoute<C extends Client> {

    /** Finds node groups by id. */
    protected ClientEngine<C> locator;

    public void setLocator(ClientEngine<C> locator) {
        this.locator = locator;
    }

    public C doSecondConvertRead(int nodeId, RouteKey<?> secondlyKey) {
        return pick(locator.getNode(nodeId).getrMachine(), secondlyKey);
    }

    public C doSecondConvertWrite(int nodeId, RouteKey<?> secondlyKey) {
        return pick(locator.getNode(nodeId).getwMachine(), secondlyKey);
    }

    protected C pick(List<C> machines, RouteKey<?> secondlyKey) {
        int hash = HashAlgorithms.oneByOneHash(secondlyKey.getKey().toString());
        return machines.get(Math.abs(hash % machines.size()));
    }
}
