package com.taobao.vsearch.common.util;

import static org.junit.Assert.*;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NetworkUtilsTest {

    @Test
    public void ethIpv4AddressesButLoopback() throws Exception {
        List<String> expected = new ArrayList<String>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.getName().startsWith("eth")) {
                for (InetAddress ia : Collections.list(ni.getInetAddresses())) {
                    if (ia instanceof Inet4Address && !"127.0.0.1".equals(ia.getHostAddress())) {
                        expected.add(ia.getHostAddress());
                    }
                }
            }
        }
        assertEquals(expected, NetworkUtils.localIps());
        // On a machine with no eth interface the expected list is empty, so localIp() must return
        // null.
        String first = expected.isEmpty() ? null : expected.get(0);
        assertEquals(first, NetworkUtils.localIp());
        if (first != null) {
            assertEquals(first, NetworkUtils.localIp(first));
        }
        // An argument that matches no local address, such as 300., gives null.
        assertNull(NetworkUtils.localIp("300."));
    }
}
