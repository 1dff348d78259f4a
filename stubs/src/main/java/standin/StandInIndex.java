// Stand-in for the real search server (a host program not rebuilt here), for local runs and tests.
package standin;

import com.taobao.vsearch.common.VSearchDocument;
import com.taobao.vsearch.common.VSearchDocumentList;
import com.taobao.vsearch.common.VSearchException;
import com.taobao.vsearch.common.VSearchInputDocument;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;
import com.taobao.vsearch.common.params.VSearchParams;
import com.taobao.vsearch.common.util.JavaBinCodec;
import com.taobao.vsearch.common.util.NamedList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * One in-memory index with unique key "id" and its request handlers, free of any transport.
 * Changes wait until a commit; a failed request throws a VSearchException carrying 400 or 404.
 */
public class StandInIndex {

    static final Map<String, String> HANDLERS = new LinkedHashMap<String, String>();
    static {
        HANDLERS.put("/select", "query with q, fl, sort, start, rows, ids, fsv and facet");
        HANDLERS.put("/update", "add and delete documents; commit, optimize, rollback");
        HANDLERS.put("/admin/ping", "status and document count");
        HANDLERS.put("/admin/system", "JVM and operating system");
        HANDLERS.put("/admin/threads", "JVM threads");
        HANDLERS.put("/admin/properties", "system properties");
        HANDLERS.put("/admin/plugins", "this handler table");
    }

    private final Map<String, Map<String, Object>> docs = new LinkedHashMap<String, Map<String, Object>>();
    /** Waiting changes in arrival order: a Map is an add, a String an id to delete, a String[] a query to delete by. */
    private final List<Object> pending = new ArrayList<Object>();
    private final Random random = new Random();

    public static VSearchException error(final int code, String msg) {
        return new VSearchException(VSearchException.ErrorCode.BAD_REQUEST, msg) {
            private static final long serialVersionUID = 1L;

            @Override
            public int code() {
                return code;
            }
        };
    }

    public synchronized NamedList<Object> handle(String handler, VSearchParams params, List<byte[]> streams)
            throws IOException {
        long st = System.currentTimeMillis();
        NamedList<Object> rsp = new NamedList<Object>();
        NamedList<Object> header = new NamedList<Object>();
        header.add("status", 0);
        rsp.add("responseHeader", header);
        String h = handler == null ? "/select" : handler.startsWith("/") ? handler : "/" + handler;
        try {
            if (h.equals("/select")) {
                select(params, rsp);
            } else if (h.equals("/update")) {
                update(params, streams);
            } else if (h.equals("/admin/ping")) {
                rsp.add("status", "OK");
                rsp.add("numDocs", docs.size());
            } else if (h.equals("/admin/system")) {
                system(rsp);
            } else if (h.equals("/admin/threads")) {
                threads(rsp);
            } else if (h.equals("/admin/properties")) {
                rsp.add("system.properties", toNamedList(new TreeMap<Object, Object>(System.getProperties())));
            } else if (h.equals("/admin/plugins")) {
                rsp.add("plugins", toNamedList(HANDLERS));
            } else {
                throw error(404, "unknown handler: " + h);
            }
        } catch (NumberFormatException e) {
            throw error(400, "bad number: " + e.getMessage());
        }
        header.add("QTime", (int) (System.currentTimeMillis() - st));
        return rsp;
    }

    private void select(VSearchParams p, NamedList<Object> rsp) {
        String ids = p.get("ids");
        String[] q = parseQuery(p.get("q"), ids == null);
        List<Object[]> hits = new ArrayList<Object[]>(); // {doc, score, random}
        if (ids != null) {
            for (String id : ids.split(",")) {
                Map<String, Object> d = docs.get(id.trim());
                if (d != null) {
                    hits.add(new Object[] { d, q == null ? 1f : (float) score(d, q), random.nextInt(Integer.MAX_VALUE) });
                }
            }
        } else {
            for (Map<String, Object> d : docs.values()) {
                int s = score(d, q);
                if (s > 0) {
                    hits.add(new Object[] { d, (float) s, random.nextInt(Integer.MAX_VALUE) });
                }
            }
        }
        String sortSpec = p.getBool("sortRandom", false) ? "$random desc" : p.get("sort");
        List<String> sortNames = new ArrayList<String>();
        Comparator<Object[]> cmp = parseSort(sortSpec, sortNames);
        Float maxScore = null;
        for (Object[] hit : hits) {
            maxScore = maxScore == null ? (Float) hit[1] : Math.max(maxScore, (Float) hit[1]);
        }
        int start = 0;
        int end = hits.size();
        if (ids == null) {
            Collections.sort(hits, cmp);
            start = Math.min(p.getInt("start", 0), hits.size());
            end = Math.min(start + p.getInt("rows", 10), hits.size());
        }
        Set<String> fl = new HashSet<String>();
        String flParam = p.get("fl");
        for (String f : (flParam == null ? "*" : flParam).split("[, ]")) {
            fl.add(f.equals("$uniqueKey") ? "id" : f);
        }
        VSearchDocumentList list = new VSearchDocumentList();
        list.setNumFound(hits.size());
        list.setStart(start);
        list.setMaxScore(maxScore);
        NamedList<Object> sortValues = new NamedList<Object>();
        for (String name : sortNames) {
            sortValues.add(name, new ArrayList<Object>());
        }
        for (Object[] hit : hits.subList(start, end)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> d = (Map<String, Object>) hit[0];
            VSearchDocument doc = new VSearchDocument();
            for (Map.Entry<String, Object> f : d.entrySet()) {
                if (fl.contains("*") || fl.contains(f.getKey())) {
                    doc.setField(f.getKey(), f.getValue());
                }
            }
            if (fl.contains("score")) {
                doc.setField("score", hit[1]);
            }
            list.add(doc);
            for (int i = 0; i < sortNames.size(); i++) {
                @SuppressWarnings("unchecked")
                List<Object> vals = (List<Object>) sortValues.getVal(i);
                vals.add(sortValue(hit, sortNames.get(i)));
            }
        }
        rsp.add("uniqueKey", "id");
        rsp.add("response", list);
        if (p.getBool("fsv", false)) {
            rsp.add("sort_values", sortValues);
        }
        if (p.getBool("facet", false)) {
            NamedList<Object> fields = new NamedList<Object>();
            String[] ff = p.getParams("facet.field");
            for (String field : ff == null ? new String[0] : ff) {
                fields.add(field, facet(hits, field));
            }
            NamedList<Object> counts = new NamedList<Object>();
            counts.add("facet_queries", new NamedList<Object>());
            counts.add("facet_fields", fields);
            rsp.add("facet_counts", counts);
        }
    }

    private static NamedList<Object> facet(List<Object[]> hits, String field) {
        final Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (Object[] hit : hits) {
            for (Object v : new HashSet<Object>(values(((Map<?, ?>) hit[0]).get(field)))) {
                Integer c = counts.get(String.valueOf(v));
                counts.put(String.valueOf(v), c == null ? 1 : c + 1);
            }
        }
        List<String> names = new ArrayList<String>(counts.keySet());
        Collections.sort(names, new Comparator<String>() {
            public int compare(String a, String b) {
                return counts.get(b) - counts.get(a);
            }
        });
        NamedList<Object> nl = new NamedList<Object>();
        for (String n : names) {
            nl.add(n, counts.get(n));
        }
        return nl;
    }

    /** Null for *:*, else {field, value}. */
    private static String[] parseQuery(String q, boolean required) {
        if (q == null && required) {
            throw error(400, "missing q");
        }
        if (q == null || q.trim().equals("*:*")) {
            return null;
        }
        int i = q.indexOf(':');
        if (i <= 0) {
            throw error(400, "bad query, expected *:* or field:value: " + q);
        }
        return new String[] { q.substring(0, i).trim(), q.substring(i + 1) };
    }

    private static int score(Map<String, Object> d, String[] q) {
        if (q == null) {
            return 1;
        }
        int n = 0;
        for (Object v : values(d.get(q[0]))) {
            if (String.valueOf(v).equals(q[1])) {
                n++;
            }
        }
        return n;
    }

    private static Collection<?> values(Object v) {
        return v == null ? Collections.emptyList() : v instanceof Collection ? (Collection<?>) v : Collections.singletonList(v);
    }

    private static Object sortValue(Object[] hit, String name) {
        if (name.equals("score")) {
            return hit[1];
        }
        if (name.equals("$random")) {
            return hit[2];
        }
        Object v = ((Map<?, ?>) hit[0]).get(name);
        return v instanceof Collection ? (((Collection<?>) v).isEmpty() ? null : ((Collection<?>) v).iterator().next()) : v;
    }

    /** Fills names with the sort fields but score, for sort_values. No spec sorts by score, highest first. */
    private static Comparator<Object[]> parseSort(String spec, List<String> names) {
        final List<String> fields = new ArrayList<String>();
        final List<Boolean> desc = new ArrayList<Boolean>();
        if (spec == null || spec.trim().isEmpty()) {
            spec = "score desc";
        }
        for (String part : spec.split(",")) {
            String[] fo = part.trim().split("\\s+");
            if (fo.length != 2 || !(fo[1].equals("asc") || fo[1].equals("desc"))) {
                throw error(400, "bad sort, expected 'field asc|desc': " + part);
            }
            fields.add(fo[0]);
            desc.add(fo[1].equals("desc"));
            if (!fo[0].equals("score")) {
                names.add(fo[0]);
            }
        }
        return new Comparator<Object[]>() {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            public int compare(Object[] a, Object[] b) {
                for (int i = 0; i < fields.size(); i++) {
                    Object va = sortValue(a, fields.get(i));
                    Object vb = sortValue(b, fields.get(i));
                    int c;
                    if (va == null || vb == null) {
                        c = va == vb ? 0 : va == null ? 1 : -1; // missing values last
                    } else {
                        if (va.getClass() == vb.getClass() && va instanceof Comparable) {
                            c = ((Comparable) va).compareTo(vb);
                        } else if (va instanceof Number && vb instanceof Number) {
                            c = Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue());
                        } else {
                            c = String.valueOf(va).compareTo(String.valueOf(vb));
                        }
                        c = desc.get(i) ? -c : c;
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            }
        };
    }

    private void update(VSearchParams params, List<byte[]> streams) throws IOException {
        ModifiableVSearchParams flags = new ModifiableVSearchParams(params);
        List<Object> changes = new ArrayList<Object>();
        for (byte[] s : streams == null ? Collections.<byte[]>emptyList() : streams) {
            NamedList<?> nl = (NamedList<?>) new JavaBinCodec().unmarshal(new ByteArrayInputStream(s));
            if (nl.get("params") != null) {
                for (Map.Entry<String, ?> e : (NamedList<?>) nl.get("params")) {
                    addParam(flags, e.getKey(), e.getValue());
                }
            }
            for (Object o : values(nl.get("docs"))) {
                VSearchInputDocument in = (VSearchInputDocument) o;
                if (in.getFieldValue("id") == null) {
                    throw error(400, "document without id: " + in);
                }
                Map<String, Object> d = new LinkedHashMap<String, Object>();
                for (String f : in.getFieldNames()) {
                    d.put(f, in.getFieldValue(f));
                }
                changes.add(d);
            }
            for (Object id : values(nl.get("delById"))) {
                changes.add(String.valueOf(id));
            }
            for (Object q : values(nl.get("delByQ"))) {
                changes.add(new String[] { String.valueOf(q) });
            }
        }
        for (Object c : changes) {
            if (c instanceof String[]) {
                parseQuery(((String[]) c)[0], true);
            }
        }
        pending.addAll(changes);
        if (isTrue(flags, "rollback")) {
            pending.clear();
        }
        if (isTrue(flags, "commit") || isTrue(flags, "optimize")) {
            for (Object c : pending) {
                if (c instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> d = (Map<String, Object>) c;
                    docs.put(String.valueOf(d.get("id")), d);
                } else if (c instanceof String) {
                    docs.remove(c);
                } else {
                    String[] q = parseQuery(((String[]) c)[0], true);
                    for (java.util.Iterator<Map<String, Object>> it = docs.values().iterator(); it.hasNext();) {
                        if (score(it.next(), q) > 0) {
                            it.remove();
                        }
                    }
                }
            }
            pending.clear();
        }
    }

    private static boolean isTrue(VSearchParams p, String name) {
        String[] vals = p.getParams(name);
        for (String v : vals == null ? new String[0] : vals) {
            if (Boolean.parseBoolean(v)) {
                return true;
            }
        }
        return false;
    }

    /** Adds a param value as sent: a String, a String[] or anything else by its string form. */
    static void addParam(ModifiableVSearchParams p, String name, Object v) {
        if (v instanceof String[]) {
            p.add(name, (String[]) v);
        } else if (v != null) {
            p.add(name, String.valueOf(v));
        }
    }

    private static NamedList<Object> toNamedList(Map<?, ?> map) {
        NamedList<Object> nl = new NamedList<Object>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            nl.add(String.valueOf(e.getKey()), e.getValue());
        }
        return nl;
    }

    private static void system(NamedList<Object> rsp) {
        Runtime rt = Runtime.getRuntime();
        NamedList<Object> mem = new NamedList<Object>();
        mem.add("free", rt.freeMemory());
        mem.add("total", rt.totalMemory());
        mem.add("max", rt.maxMemory());
        mem.add("used", rt.totalMemory() - rt.freeMemory());
        NamedList<Object> jvm = new NamedList<Object>();
        jvm.add("version", System.getProperty("java.version"));
        jvm.add("name", System.getProperty("java.vm.name"));
        jvm.add("processors", rt.availableProcessors());
        jvm.add("memory", mem);
        NamedList<Object> sys = new NamedList<Object>();
        sys.add("name", System.getProperty("os.name"));
        sys.add("arch", System.getProperty("os.arch"));
        sys.add("version", System.getProperty("os.version"));
        rsp.add("jvm", jvm);
        rsp.add("system", sys);
    }

    private static void threads(NamedList<Object> rsp) {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        NamedList<Object> count = new NamedList<Object>();
        count.add("current", mx.getThreadCount());
        count.add("peak", mx.getPeakThreadCount());
        count.add("daemon", mx.getDaemonThreadCount());
        NamedList<Object> dump = new NamedList<Object>();
        for (ThreadInfo ti : mx.getThreadInfo(mx.getAllThreadIds())) {
            if (ti != null) {
                NamedList<Object> t = new NamedList<Object>();
                t.add("id", ti.getThreadId());
                t.add("name", ti.getThreadName());
                t.add("state", ti.getThreadState().toString());
                dump.add("thread", t);
            }
        }
        NamedList<Object> sys = new NamedList<Object>();
        sys.add("threadCount", count);
        rsp.add("system", sys);
        rsp.add("threadDump", dump);
    }
}
