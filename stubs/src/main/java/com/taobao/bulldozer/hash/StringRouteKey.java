// Stand-in for the cluster-membership library, written from its callers in this project.
package com.taobao.bulldozer.hash;

/**
 * A routing key made of a string.
 */
public class StringRouteKey implements RouteKey<String> {

    private final String key;

    public StringRouteKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
