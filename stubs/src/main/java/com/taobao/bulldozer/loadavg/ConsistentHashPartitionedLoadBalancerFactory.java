// Stand-in for the cluster-membership library, written from its callers in this project.
package com.taobao.bulldozer.loadavg;

import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.hash.RouteKey;
import com.taobao.bulldozer.hash.algorithm.MD5HashFunction;
import com.taobao.bulldozer.network.client.ClientEngine;
import com.taobao.bulldozer.route.BitAndSecondaryRoute;

import java.util.Map;
import java.util.TreeMap;

/**
 * Puts each node id at a few points of an MD5 ring; a key belongs to the first node point at or
 * after its own hash.
 */
public class ConsistentHashPartitionedLoadBalancerFactory<C extends Client> implements LoadBalancerFactory<C> {

    private static final int POINTS_PER_NODE = 16;

    private final MD5HashFunction hashFunction;
    private final BitAndSecondaryRoute<C> route;
    private volatile TreeMap<Long, Integer> ring = new TreeMap<Long, Integer>();
    private ClientEngine<C> engine;

    public ConsistentHashPartitionedLoadBalancerFactory(MD5HashFunction hashFunction, BitAndSecondaryRoute<C> route) {
        this.hashFunction = hashFunction;
        this.route = route;
    }

    @Override
    public void init(ClientEngine<C> engine) {
        TreeMap<Long, Integer> points = new TreeMap<Long, Integer>();
        for (Integer id : engine.getCurrentNodes().keySet()) {
            for (int i = 0; i < POINTS_PER_NODE; i++) {
                points.put(hashFunction.hash("node-" + id + "-" + i), id);
            }
        }
        this.engine = engine;
        this.ring = points;
        route.setLocator(engine);
    }

    @Override
    public NamedNode<C> getNode(RouteKey<?> key) {
        TreeMap<Long, Integer> points = ring;
        if (points.isEmpty()) {
            return null;
        }
        Map.Entry<Long, Integer> e = points.ceilingEntry(hashFunction.hash(String.valueOf(key.getKey())));
        return engine.getNode((e == null ? points.firstEntry() : e).getValue());
    }

    @Override
    public BitAndSecondaryRoute<C> getRoute() {
        return route;
    }
}
