// Stand-in for the cluster-membership library, written from its callers in this project.
package com.taobao.bulldozer.network.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The cluster layout, given as text instead of read from a registry server:
 * {@code 0=127.0.0.1:7001,127.0.0.1:7002;1=http|127.0.0.1:7003}, node groups split by ';',
 * each "id=address,...". Also holds the schema XML of the cluster.
 */
public class NetworkClientConfig {

    private final Map<Integer, List<String>> nodes = new TreeMap<Integer, List<String>>();
    private String schema;

    public NetworkClientConfig(String nodes) {
        for (String group : nodes.split(";")) {
            if (!group.trim().isEmpty()) {
                String[] idAndAddresses = group.split("=", 2);
                List<String> addresses = new ArrayList<String>();
                for (String address : idAndAddresses[1].split(",")) {
                    if (!address.trim().isEmpty()) {
                        addresses.add(address.trim());
                    }
                }
                this.nodes.put(Integer.parseInt(idAndAddresses[0].trim()), addresses);
            }
        }
    }

    /** Node id to the "host:port" addresses of its machines. */
    public Map<Integer, List<String>> getNodes() {
        return nodes;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
