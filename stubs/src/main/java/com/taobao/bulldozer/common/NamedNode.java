// Stand-in for the cluster-membership library, written from its callers in this project.
package com.taobao.bulldozer.common;

import java.util.List;

/**
 * A node group of the cluster: its id and the machines that serve reads and writes for it.
 */
public class NamedNode<C> {

    private final int id;
    private final List<C> rMachine;
    private final List<C> wMachine;

    public NamedNode(int id, List<C> rMachine, List<C> wMachine) {
        this.id = id;
        this.rMachine = rMachine;
        this.wMachine = wMachine;
    }

    public int getId() {
        return id;
    }

    public List<C> getrMachine() {
        return rMachine;
    }

    public List<C> getwMachine() {
        return wMachine;
    }
}
