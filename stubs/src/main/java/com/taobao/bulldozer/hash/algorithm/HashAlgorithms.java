// Stand-in for the cluster-membership library, written from its callers in this project.
package com.taobao.bulldozer.hash.algorithm;

/**
 * String hash functions.
 */
public final class HashAlgorithms {

    private HashAlgorithms() {
    }

    /** Jenkins' one-at-a-time hash over the characters of the key. */
    public static int oneByOneHash(String key) {
        int hash = 0;
        for (int i = 0; i < key.length(); i++) {
            hash += key.charAt(i);
            hash += hash << 10;
            hash ^= hash >>> 6;
        }
        hash += hash << 3;
        hash ^= hash >>> 11;
        hash += hash << 15;
        return hash;
    }
}
