/*
 * Collects this host's IPv4 addresses from network interfaces whose names begin with "eth",
 * leaving out 127.0.0.1. localIp then narrows that list to the first address, or to the first one
 * with a given string prefix. localIps returns null only when the interfaces cannot be listed;
 * localIp also returns null when nothing matches.
 */
package com.taobao.vsearch.common.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtils {
    /**
     * 获取以ipPrefix开头的本机IP,如果没有IP符合ipPrefix返回null
     */
    public static String localIp(String ipPrefix) {
        List<String> ips = localIps();
        // Null means the interfaces could not be enumerated; empty means no eth interface has a
        // non-loopback IPv4 address.
        if (ips == null || ips.size() < 1) {
            return null;
        }
        if (ipPrefix == null) {
            // With no prefix, the first address in interface enumeration order is returned.
            return ips.get(0);
        }
        for (String myIp : ips) {
            if (myIp.startsWith(ipPrefix)) {
                return myIp;
            }
        }
        return null;
    }

    /** 获取本机IP, 第一个非127.0.0.1的ip */
    public static String localIp() {
        return localIp(null);
    }

    public static List<String> localIps() {
        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        }
        catch (SocketException e) {
            return null;
        }
        List<String> ipStrs = new ArrayList<String>();
        while (interfaces.hasMoreElements()) {
            NetworkInterface ni = interfaces.nextElement();
            // Interfaces whose names do not start with "eth", such as lo or wlan0, are skipped
            // entirely.
            if (ni.getName().startsWith("eth")) {
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress ia = addresses.nextElement();
                    // IPv6 addresses are dropped, so the list holds only IPv4 dotted strings.
                    if (ia instanceof Inet6Address) {
                        continue;
                    }
                    String ip = ia.getHostAddress();
                    if ("127.0.0.1".equals(ip)) {
                        continue;
                    }
                    ipStrs.add(ip);
                }
            }
        }
        return ipStrs;
    }

}
