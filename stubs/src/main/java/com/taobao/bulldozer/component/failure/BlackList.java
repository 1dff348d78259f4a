// Stand-in for the cluster-membership library, written from its callers in this project.
package com.taobao.bulldozer.component.failure;

import com.taobao.bulldozer.component.client.Client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The clients to keep away from; callers may add to and remove from the live list.
 */
public class BlackList {

    public static final BlackList blackList = new BlackList();

    private final List<Client> list = new CopyOnWriteArrayList<Client>();

    public List<Client> getList() {
        return list;
    }
}
