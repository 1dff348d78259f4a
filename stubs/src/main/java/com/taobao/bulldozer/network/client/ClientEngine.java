// Stand-in for the cluster-membership library, written from its callers in this project.
package com.taobao.bulldozer.network.client;

import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.component.client.ClientFactory;
import com.taobao.bulldozer.hash.RouteKey;
import com.taobao.bulldozer.loadavg.LoadBalancerFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Holds one client per machine of the configured node groups and routes keys to node groups and
 * machines. Every machine is readable and writable.
 */
public class ClientEngine<C extends Client> {

    private final NetworkClientConfig config;
    private final LoadBalancerFactory<C> loadBalancerFactory;
    private final Map<Integer, NamedNode<C>> nodes = new TreeMap<Integer, NamedNode<C>>();

    public ClientEngine(NetworkClientConfig config, LoadBalancerFactory<C> loadBalancerFactory,
            ClientFactory<C> clientFactory) {
        this.config = config;
        this.loadBalancerFactory = loadBalancerFactory;
        for (Map.Entry<Integer, List<String>> e : config.getNodes().entrySet()) {
            List<C> machines = new ArrayList<C>();
            for (String address : e.getValue()) {
                int colon = address.lastIndexOf(':');
                machines.add(clientFactory.createServer(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1)), e.getKey(), true));
            }
            machines = Collections.unmodifiableList(machines);
            nodes.put(e.getKey(), new NamedNode<C>(e.getKey(), machines, machines));
        }
        loadBalancerFactory.init(this);
    }

    /** The node group that owns the key, or null when there is none. */
    public NamedNode<C> getNode(RouteKey<?> key) {
        return loadBalancerFactory.getNode(key);
    }

    /** The node group with this id, or null. */
    public NamedNode<C> getNode(int nodeId) {
        return nodes.get(nodeId);
    }

    /** Any reader of the node group that owns the key. */
    public C readableClient(RouteKey<?> key) throws NetworkingException.NoMachineException {
        NamedNode<C> node = getNode(key);
        if (node == null) {
            throw new NetworkingException.NoMachineException("key=" + key.getKey() + " not found node");
        }
        return doSecondConvertRead(node.getId(), null);
    }

    public NamedNode<C> getNodeWithId(int nodeId) throws NetworkingException.InvalidNodeException {
        NamedNode<C> node = nodes.get(nodeId);
        if (node == null) {
            throw new NetworkingException.InvalidNodeException("nodeId=" + nodeId + " not in cluster");
        }
        return node;
    }

    public Map<Integer, NamedNode<C>> getCurrentNodes() {
        return Collections.unmodifiableMap(nodes);
    }

    /** A reader of the node group chosen by the route for the key; any reader for a null key. */
    public C doSecondConvertRead(int nodeId, RouteKey<?> key) throws NetworkingException.NoMachineException {
        List<C> readers = machines(nodeId, true);
        return key == null ? any(readers) : loadBalancerFactory.getRoute().doSecondConvertRead(nodeId, key);
    }

    /** A writer of the node group chosen by the route for the key; any writer for a null key. */
    public C doSecondConvertWrite(int nodeId, RouteKey<?> key) throws NetworkingException.NoMachineException {
        List<C> writers = machines(nodeId, false);
        return key == null ? any(writers) : loadBalancerFactory.getRoute().doSecondConvertWrite(nodeId, key);
    }

    /** The schema XML of the cluster (the version is ignored); empty when none is set. */
    public byte[] loadSchemaDefination(long version) {
        String schema = config.getSchema();
        return schema == null ? new byte[0] : schema.getBytes(StandardCharsets.UTF_8);
    }

    private List<C> machines(int nodeId, boolean read) throws NetworkingException.NoMachineException {
        NamedNode<C> node = nodes.get(nodeId);
        List<C> machines = node == null ? null : read ? node.getrMachine() : node.getwMachine();
        if (machines == null || machines.isEmpty()) {
            throw new NetworkingException.NoMachineException("nodeId=" + nodeId + " has no machine");
        }
        return machines;
    }

    private C any(List<C> machines) {
        return machines.get(ThreadLocalRandom.current().nextInt(machines.size()));
    }
}
