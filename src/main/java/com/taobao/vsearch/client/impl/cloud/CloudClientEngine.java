/*
 * Routes string keys to cluster machines on top of the bulldozer ClientEngine: a key hashes to a
 * NamedNode, a group of machines, and an optional second key picks one machine inside that node.
 * Read routing returns a single client; write routing returns either every write machine of the
 * node, minus those on the shared BlackList, or the one machine chosen by the second key.
 * Whole-cluster helpers gather every writer or one reader per node. Lookups that find no node
 * throw NoMachineException rather than returning null.
 */
package com.taobao.vsearch.client.impl.cloud;

import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.client.ClientFactory;
import com.taobao.bulldozer.component.failure.BlackList;
import com.taobao.bulldozer.hash.StringRouteKey;
import com.taobao.bulldozer.loadavg.LoadBalancerFactory;
import com.taobao.bulldozer.network.client.ClientEngine;
import com.taobao.bulldozer.network.client.NetworkClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudClientEngine extends ClientEngine<CloudClient> {

    public CloudClientEngine(NetworkClientConfig config,
                             LoadBalancerFactory<CloudClient> loadBalancerFactory, ClientFactory<CloudClient> clientFactory) {
        super(config, loadBalancerFactory, clientFactory);
    }

    /**
     * Without a second key the first key alone picks a readable client; with one, the first key
     * only selects the node and the second key selects the machine within it.
     */
    public CloudClient positionServerRead(String key, String secondKey) throws NetworkingException.NoMachineException {
        final StringRouteKey strKey = new StringRouteKey(key);
        if (secondKey == null)
            return readableClient(strKey);

        final NamedNode<CloudClient> ccs = getNode(strKey);
        if (ccs == null) {
            throw new NetworkingException.NoMachineException("key=" + key + " not found node");
        }
        return doSecondConvertRead(ccs.getId(),
                new StringRouteKey(secondKey));
    }
    
    public List<CloudClient> positionServerWrite(String key, String secondKey) throws NetworkingException.NoMachineException {
        StringRouteKey strKey = new StringRouteKey(key);
        NamedNode<CloudClient> ccs = getNode(strKey);
        if (ccs == null) {
            throw new NetworkingException.NoMachineException("key=" + key + " not found node");
        }

        return positionServerWrite(ccs, secondKey);
    }

    public List<CloudClient> positionServerWrite(int nodeId, String secondKey) throws NetworkingException.NoMachineException {
        NamedNode<CloudClient> ccs = null;
        try {
            // An InvalidNodeException from the lookup is turned into the same NoMachineException
            // as a missing node, so callers handle one exception type.
            ccs = getNodeWithId(nodeId);
        } catch (NetworkingException.InvalidNodeException e) {
            ccs = null;
        }
        if (ccs == null) {
            throw new NetworkingException.NoMachineException("nodeId=" + nodeId + " invalid");
        }

        return positionServerWrite(ccs, secondKey);
    }
    
    /**
     * Removes blacklisted clients in place and returns the same list, so callers pass a fresh copy
     * rather than the node's own machine list.
     */
    protected List<CloudClient> removeInvaildClient(List<CloudClient> ccList) {
        ccList.removeAll(BlackList.blackList.getList());
        return ccList;
    }

    public List<CloudClient> positionServerWrite(NamedNode<CloudClient> ccs, String secondKey) throws NetworkingException.NoMachineException {
        if (secondKey == null)
            return removeInvaildClient(new ArrayList<CloudClient>(ccs.getwMachine()));
        
        // A second key yields exactly one machine, and this path does not apply the blacklist
        // filter.
        CloudClient cc =  doSecondConvertWrite(ccs.getId(), 
                new StringRouteKey(secondKey));
        List<CloudClient> lccs = new ArrayList<CloudClient>(1);
        lccs.add(cc);
        return lccs;
    }

    public List<CloudClient> positionGroupAllServerWrite(int nodeId) throws NetworkingException.NoMachineException {
        NamedNode<CloudClient> ccs = null;
        try {
            ccs = getNodeWithId(nodeId);
        } catch (NetworkingException.InvalidNodeException e) {
            ccs = null;
        }
        if (ccs == null) {
            throw new NetworkingException.NoMachineException("nodeId=" + nodeId + " invalid");
        }

        return positionGroupAllServerWrite(ccs);
    }

    public List<CloudClient> positionGroupAllServerWrite(String key) throws NetworkingException.NoMachineException {
        NamedNode<CloudClient> ccs = getNode(new StringRouteKey(key));        
        if (ccs == null) {
            throw new NetworkingException.NoMachineException("key=" + key + " not found node");
        }

        return positionGroupAllServerWrite(ccs);
    }

    protected List<CloudClient> positionGroupAllServerWrite(NamedNode<CloudClient> ccs) throws NetworkingException.NoMachineException {
        List<CloudClient> lccs = removeInvaildClient(new ArrayList<CloudClient>(ccs.getwMachine()));
        if (lccs.size() < 1) {
            throw new NetworkingException.NoMachineException("NamedNode not found by nodeId=" + ccs.getId() + ", blackList=" + BlackList.blackList.getList());
        }

        return lccs;
    }

    public List<CloudClient> serverWriters() throws NetworkingException.NoMachineException {
        Map<Integer, NamedNode<CloudClient>> nns = getCurrentNodes();
        if (nns == null) {
            throw new NetworkingException.NoMachineException("cloud client engine not found all NameNode");
        }

        // Three per node is only the initial capacity of the list; it grows as needed.
        List<CloudClient> lccs = new ArrayList<CloudClient>(nns.size() * 3);
        for (NamedNode<CloudClient> ccs : nns.values()) {
            lccs.addAll(ccs.getwMachine());
        }

        return removeInvaildClient(lccs);
    }

    /**
     * Returns one reader per node, skipping nodes with no read machines; every node is routed with
     * the same fixed second key "1", and the result is not checked against the blacklist.
     */
    public List<CloudClient> serverAllOneReaders() throws NetworkingException.NoMachineException {
        Map<Integer, NamedNode<CloudClient>> nns = getCurrentNodes();
        if (nns == null) {
            throw new NetworkingException.NoMachineException("cloud client engine not found all NameNode");
        }

        List<CloudClient> lccs = new ArrayList<CloudClient>(nns.size());
        for (NamedNode<CloudClient> ccs : nns.values()) {
            if (ccs.getrMachine().size() > 0) {
                lccs.add(doSecondConvertRead(ccs.getId(),
                        new StringRouteKey("1")));
            }
        }

        return lccs;
    }

    public int getNodeId(String key) {
        return getNode(new StringRouteKey(key)).getId();
    }
}
