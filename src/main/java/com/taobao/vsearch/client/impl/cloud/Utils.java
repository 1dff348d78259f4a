/*
 * Reports whether a SocketException, or a subclass, appears anywhere in a throwable's cause chain,
 * checked recursively.
 */
package com.taobao.vsearch.client.impl.cloud;

import java.net.SocketException;

public class Utils {

    public static boolean hasSocketException(Throwable t) {
        if (t == null)
            return false;
        if (t instanceof SocketException)
            return true;
        return hasSocketException(t.getCause());
    }
}
