import com.taobao.bulldozer.hash.algorithm.MD5HashFunction;
import com.taobao.bulldozer.loadavg.ConsistentHashPartitionedLoadBalancerFactory;
import com.taobao.bulldozer.network.client.NetworkClientConfig;
import com.taobao.bulldozer.route.BitAndSecondaryRoute;
import com.taobao.vsearch.client.VSearchRequest.METHOD;
import com.taobao.vsearch.client.impl.cloud.CloudClient;
import com.taobao.vsearch.client.impl.cloud.CloudClientEngine;
import com.taobao.vsearch.client.impl.cloud.CloudClientFactory;
import com.taobao.vsearch.client.impl.cloud.CloudVSearchServer;
import com.taobao.vsearch.client.shard.RouteShardsQueryVSearchServer;
import com.taobao.vsearch.common.VSearchInputDocument;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library's short example: writes, reads and deletes through a two-group cluster of search
 * servers (started by standin.StandInCluster on the same ports). Usage: CloudExample PORT PORT...
 * Group 0 holds every port but the last (netty); group 1 is the last one's HTTP port (port + 1000).
 */
public class CloudExample {

    public static void main(String[] ports) throws Exception {
        StringBuilder nodes = new StringBuilder("0=");
        for (int i = 0; i < ports.length - 1; i++) {
            nodes.append(i > 0 ? "," : "").append("127.0.0.1:").append(ports[i]);
        }
        nodes.append(";1=http|127.0.0.1:").append(Integer.parseInt(ports[ports.length - 1]) + 1000);
        NetworkClientConfig config = new NetworkClientConfig(nodes.toString());
        System.out.println("cluster: " + nodes);

        // Documents are routed to a group by their "uid" field, queries by their "uid" param.
        CloudVSearchServer cloud = new CloudVSearchServer(config, "uid");
        String[][] rows = { { "1", "u1", "pen", "hangzhou", "3" }, { "2", "u1", "ink", "beijing", "8" },
                { "3", "u2", "book", "hangzhou", "25" }, { "4", "u3", "lamp", "shanghai", "40" },
                { "5", "u4", "desk", "hangzhou", "120" }, { "6", "u5", "chair", "beijing", "60" } };
        List<VSearchInputDocument> docs = new ArrayList<VSearchInputDocument>();
        for (String[] r : rows) {
            VSearchInputDocument doc = new VSearchInputDocument();
            doc.setField("id", r[0]);
            doc.setField("uid", r[1]);
            doc.setField("name", r[2]);
            doc.setField("city", r[3]);
            doc.setField("price", Integer.valueOf(r[4]));
            doc.setField("tags", Arrays.asList("new", r[3]));
            docs.add(doc);
        }
        System.out.println("add:      " + cloud.add(docs, new ModifiableVSearchParams()).getResponse());
        System.out.println("commit:   " + cloud.commit(true, true).getResponse());

        // A routed query: only the group that holds uid u1 is asked.
        ModifiableVSearchParams routed = new ModifiableVSearchParams();
        routed.set("uid", "u1").set("q", "uid:u1").set("fl", "id,name,price,score");
        System.out.println("routed:   " + cloud.query(routed, METHOD.POST).getResponse());

        // One query over every group, merged: sorted by price, with city counts.
        CloudClientEngine engine = new CloudClientEngine(config, new ConsistentHashPartitionedLoadBalancerFactory<CloudClient>(
                new MD5HashFunction(), new BitAndSecondaryRoute<CloudClient>()), new CloudClientFactory());
        RouteShardsQueryVSearchServer all = new RouteShardsQueryVSearchServer(engine);
        ModifiableVSearchParams q = new ModifiableVSearchParams();
        q.set("q", "tags:new").set("sort", "price desc").set("rows", "4").set("fl", "id,name,city,price");
        q.set("facet", "true").set("facet.field", "city");
        System.out.println("merged:   " + all.queryByRouteShards(q, null).getResponse());

        System.out.println("delete:   " + cloud.deleteById("5").getResponse());
        System.out.println("commit:   " + cloud.commit(true, true).getResponse());
        ModifiableVSearchParams after = new ModifiableVSearchParams();
        after.set("q", "*:*").set("sort", "price desc").set("fl", "id,price");
        System.out.println("after:    " + all.queryByRouteShards(after, null).getResponse());
        System.exit(0);
    }
}
