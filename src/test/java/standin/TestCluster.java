package standin;

import com.taobao.bulldozer.network.client.NetworkClientConfig;
import com.taobao.vsearch.client.VSearchRequest;
import com.taobao.vsearch.client.impl.cloud.CloudVSearchServer;
import com.taobao.vsearch.common.VSearchDocumentList;
import com.taobao.vsearch.common.VSearchInputDocument;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;
import com.taobao.vsearch.netty.NettyVSearchServer2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in servers on ephemeral ports for the tests: groups of replicas, each reached over netty,
 * or over HTTP for the last group when asked.
 */
public class TestCluster {

    public final List<List<StandInServer>> groups = new ArrayList<List<StandInServer>>();
    public final String nodes;

    public TestCluster(int groupCount, int replicas, boolean lastGroupHttp) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < groupCount; g++) {
            List<StandInServer> group = new ArrayList<StandInServer>();
            boolean http = lastGroupHttp && g == groupCount - 1;
            sb.append(g > 0 ? ";" : "").append(g).append('=');
            for (int r = 0; r < replicas; r++) {
                StandInServer s = new StandInServer(0, 0).start();
                group.add(s);
                sb.append(r > 0 ? "," : "").append(http ? "http|127.0.0.1:" + s.getHttpPort()
                        : "127.0.0.1:" + s.getNettyPort());
            }
            groups.add(group);
        }
        nodes = sb.toString();
    }

    public NetworkClientConfig config() {
        return new NetworkClientConfig(nodes);
    }

    public StandInServer server(int group, int replica) {
        return groups.get(group).get(replica);
    }

    /**
     * The group whose writers a cloud server picks for a hash value.
     */
    public int group(CloudVSearchServer cloud, String key) throws Exception {
        String url = cloud.groupAllWriter(key).get(0).getUrl();
        for (int g = 0;; g++) {
            if (url.endsWith(":" + server(g, 0).getNettyPort())) {
                return g;
            }
        }
    }

    /**
     * A hash value ("u" and a number) that a cloud server routes to group g.
     */
    public String uid(CloudVSearchServer cloud, int g) throws Exception {
        for (int i = 0;; i++) {
            if (group(cloud, "u" + i) == g) {
                return "u" + i;
            }
        }
    }

    /**
     * Params from name, value pairs.
     */
    public static ModifiableVSearchParams p(String... kv) {
        ModifiableVSearchParams p = new ModifiableVSearchParams();
        for (int i = 0; i < kv.length; i += 2) {
            p.set(kv[i], kv[i + 1]);
        }
        return p;
    }

    /**
     * A document with this id and, unless null, this uid.
     */
    public static VSearchInputDocument doc(String id, String uid) {
        VSearchInputDocument d = new VSearchInputDocument();
        d.setField("id", id);
        if (uid != null) {
            d.setField("uid", uid);
        }
        return d;
    }

    /**
     * Per machine, group by group: "1" if it finds id, else "0".
     */
    public String where(String id) throws Exception {
        String w = "";
        for (List<StandInServer> group : groups) {
            for (StandInServer s : group) {
                w += ids(s, "id:" + id).contains(id) ? "1" : "0";
            }
        }
        return w;
    }

    /**
     * The ids that one server finds for q, asked directly over netty.
     */
    public static List<Object> ids(StandInServer s, String q) throws Exception {
        ModifiableVSearchParams p = new ModifiableVSearchParams().set("q", q).set("rows", 100);
        VSearchDocumentList docs = (VSearchDocumentList) new NettyVSearchServer2("127.0.0.1", s.getNettyPort())
                .query(p, VSearchRequest.METHOD.POST).getResponse().get("response");
        List<Object> ids = new ArrayList<Object>();
        for (int i = 0; i < docs.size(); i++) {
            ids.add(docs.get(i).getFieldValue("id"));
        }
        return ids;
    }

    public void stop() {
        for (List<StandInServer> group : groups) {
            for (StandInServer s : group) {
                s.stop();
            }
        }
    }
}
