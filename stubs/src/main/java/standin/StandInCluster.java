// Stand-in for the real search server (a host program not rebuilt here), for local runs and tests.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Starts one StandInServer per netty port given (its HTTP port is the netty port + 1000), prints
 * each address and runs until stopped (Ctrl-C).
 */
public class StandInCluster {

    public static void main(String[] ports) throws Exception {
        if (ports.length == 0) {
            System.err.println("usage: standin.StandInCluster NETTY_PORT...");
            System.exit(2);
        }
        final List<StandInServer> servers = new ArrayList<StandInServer>();
        for (String port : ports) {
            int p = Integer.parseInt(port);
            StandInServer s = new StandInServer(p, p + 1000).start();
            servers.add(s);
            System.out.println("stand-in search server: netty 127.0.0.1:" + s.getNettyPort() + ", http http://127.0.0.1:"
                    + s.getHttpPort());
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                for (StandInServer s : servers) {
                    s.stop();
                }
            }
        });
        new CountDownLatch(1).await();
    }
}
