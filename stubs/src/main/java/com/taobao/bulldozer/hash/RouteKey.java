// Stand-in for the cluster-membership library, written from its callers in this project.
package com.taobao.bulldozer.hash;

/**
 * A value that routing hashes.
 */
public interface RouteKey<T> {

    T getKey();
}
