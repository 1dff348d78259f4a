// Stand-in for the cluster-membership library, written from its callers in this project.
package com.taobao.bulldozer.loadavg;

import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.hash.RouteKey;
import com.taobao.bulldozer.network.client.ClientEngine;
import com.taobao.bulldozer.route.BitAndSecondaryRoute;

/**
 * Routes a key to its node group, and through its route to a machine of the group.
 */
public interface LoadBalancerFactory<C extends Client> {

    /** Builds the routing over the engine's nodes; the engine calls it once it holds them. */
    void init(ClientEngine<C> engine);

    /** The node that owns the key, or null when there are no nodes. */
    NamedNode<C> getNode(RouteKey<?> key);

    BitAndSecondaryRoute<C> getRoute();
}
