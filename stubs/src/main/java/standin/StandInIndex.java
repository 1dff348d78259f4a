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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * One in-memory index with unique key "id" and its request handlers, free of any transport.
 * Changes wait until a commit; a bad request throws a VSearchException whose code() is 400 or 404.
 */
public class StandInIndex {

    static final Map<String, String> HANDLERS = new LinkedHashMap<String, String>();
    static {
        HANDLERS.put("/select", "query: q, fl, sort, sortRandom, start, rows, ids, fsv, facet");
        HANDLERS.put("/update", "add and delete documents; commit, optimize, rollback");
        HANDLERS.put("/admin/ping", "status and document count");
        HANDLERS.put("/admin/system", "JVM and operating system");
        HANDLERS.put("/admin/threads", "JVM threads");
        HANDLERS.put("/admin/properties", "system properties");
        HANDLERS.put("/admin/plugins", "this handler table");
    }

    private final Map<String, Map<String, Object>> docs = new LinkedHashMap<String, Map<String, Object>>();
    /** Waiting changes in arrival order: a Map adds, a String deletes that id, a String[] holds a query to delete by. */
    private final List<Object> pending = new ArrayList<Object>();
    private final Random random = new Random();

    private static class Hit {
        final Map<String, Object> doc;
        final float score;
        final int random;

        Hit(Map<String, Object> doc, float score, int random) {
            this.doc = doc;
            this.score = score;
            this.random = random;
        }
    }

    public static VSearchException error(final int code, String msg) {
        return new VSearchException(VSearchException.ErrorCode.BAD_REQUEST, msg) {
            private static final long serialVersionUID = 1L;

            @Override
            public int code() {
                return code;
            }
        };
    }

    /** handler null means /select; streams are update payloads (JavaBinUpdateRequestCodec bytes). */
    public synchronized NamedList<Object> handle(String handler, VSearchParams params, List<byte[]> streams)
            throws IOException {
        long st = System.currentTimeMillis();
        NamedList<Object> header = nl("status", 0);
        NamedList<Object> rsp = nl("responseHeader", header);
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
                Runtime rt = Runtime.getRuntime();
                rsp.add("jvm", nl("version", System.getProperty("java.version"), "name", System.getProperty("java.vm.name"),
                        "processors", rt.availableProcessors(), "memory", nl("free", rt.freeMemory(), "total",
                                rt.totalMemory(), "max", rt.maxMemory(), "used", rt.totalMemory() - rt.freeMemory())));
                rsp.add("system", nl("name", System.getProperty("os.name"), "arch", System.getProperty("os.arch"),
                        "version", System.getProperty("os.version")));
            } else if (h.equals("/admin/threads")) {
                ThreadMXBean mx = ManagementFactory.getThreadMXBean();
                rsp.add("system", nl("threadCount", nl("current", mx.getThreadCount(), "peak", mx.getPeakThreadCount(),
                        "daemon", mx.getDaemonThreadCount())));
                NamedList<Object> dump = new NamedList<Object>();
                for (ThreadInfo ti : mx.getThreadInfo(mx.getAllThreadIds())) {
                    if (ti != null) {
                        dump.add("thread", nl("id", ti.getThreadId(), "name", ti.getThreadName(), "state",
                                ti.getThreadState().toString()));
                    }
                }
                rsp.add("threadDump", dump);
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
        List<Hit> hits = new ArrayList<Hit>();
        for (Map<String, Object> d : ids == null ? docs.values() : byIds(ids)) {
            int s = score(d, q);
            if (s > 0 || ids != null) { // ids: exactly those documents, whatever q says
                hits.add(new Hit(d, s, random.nextInt(Integer.MAX_VALUE)));
            }
        }
        List<String> sortNames = new ArrayList<String>();
        Comparator<Hit> cmp = parseSort(p.getBool("sortRandom", false) ? "$random desc" : p.get("sort"), sortNames);
        int start = 0;
        int end = hits.size();
        if (ids == null) {
            Collections.sort(hits, cmp);
            start = Math.min(p.getInt("start", 0), end);
            end = Math.min(start + p.getInt("rows", 10), end);
        }
        Set<String> fl = new HashSet<String>();
        for (String f : (p.get("fl") == null ? "*" : p.get("fl")).split("[, ]")) {
            fl.add(f.equals("$uniqueKey") ? "id" : f);
        }
        VSearchDocumentList list = new VSearchDocumentList();
        list.setNumFound(hits.size());
        list.setStart(start);
        NamedList<Object> sortValues = new NamedList<Object>();
        for (String name : sortNames) {
            sortValues.add(name, new ArrayList<Object>());
        }
        for (Hit hit : hits) {
            list.setMaxScore(list.getMaxScore() == null ? hit.score : Math.max(list.getMaxScore(), hit.score));
        }
        for (Hit hit : hits.subList(start, end)) {
            VSearchDocument doc = new VSearchDocument();
            for (Map.Entry<String, Object> f : hit.doc.entrySet()) {
                if (fl.contains("*") || fl.contains(f.getKey())) {
                    doc.setField(f.getKey(), f.getValue());
                }
            }
            if (fl.contains("score")) {
                doc.setField("score", hit.score);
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
            rsp.add("facet_counts", nl("facet_queries", new NamedList<Object>(), "facet_fields", fields));
        }
    }

    private List<Map<String, Object>> byIds(String ids) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (String id : ids.split(",")) {
            if (docs.containsKey(id.trim())) {
                found.add(docs.get(id.trim()));
            }
        }
        return found;
    }

    /** Value (string form) -> number of matching documents holding it, highest count first. */
    private static NamedList<Object> facet(List<Hit> hits, String field) {
        final Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (Hit hit : hits) {
            for (Object v : new HashSet<Object>(values(hit.doc.get(field)))) {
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

    /** null for *:* (or no q where none is required), else {field, value}. */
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

    /** The number of the field's values equal to the query value; 1 for *:*. */
    private static int score(Map<String, Object> d, String[] q) {
        int n = q == null ? 1 : 0;
        for (Object v : q == null ? Collections.emptyList() : values(d.get(q[0]))) {
            n += String.valueOf(v).equals(q[1]) ? 1 : 0;
        }
        return n;
    }

    private static Collection<?> values(Object v) {
        return v == null ? Collections.emptyList() : v instanceof Collection ? (Collection<?>) v : Collections.singletonList(v);
    }

    /** A multi-valued field sorts by its first value. */
    private static Object sortValue(Hit hit, String name) {
        if (name.equals("score") || name.equals("$random")) {
            return name.equals("score") ? (Object) hit.score : (Object) hit.random;
        }
        Iterator<?> it = values(hit.doc.get(name)).iterator();
        return it.hasNext() ? it.next() : null;
    }

    /** Fills names with the sort fields but score (the sort_values keys). No sort means score desc. */
    private static Comparator<Hit> parseSort(String spec, List<String> names) {
        final List<String> fields = new ArrayList<String>();
        final List<Boolean> desc = new ArrayList<Boolean>();
        for (String part : (spec == null || spec.trim().isEmpty() ? "score desc" : spec).split(",")) {
            String[] fo = part.trim().split("\\s+");
            if (fo.length != 2 || !Arrays.asList("asc", "desc").contains(fo[1])) {
                throw error(400, "bad sort, expected 'field asc|desc': " + part);
            }
            fields.add(fo[0]);
            desc.add(fo[1].equals("desc"));
            if (!fo[0].equals("score")) {
                names.add(fo[0]);
            }
        }
        return new Comparator<Hit>() {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            public int compare(Hit a, Hit b) {
                for (int i = 0; i < fields.size(); i++) {
                    Object va = sortValue(a, fields.get(i));
                    Object vb = sortValue(b, fields.get(i));
                    int c;
                    if (va == null || vb == null) {
                        c = va == vb ? 0 : va == null ? 1 : -1; // missing values last
                    } else if (va.getClass() == vb.getClass() && va instanceof Comparable) {
                        c = ((Comparable) va).compareTo(vb);
                    } else if (va instanceof Number && vb instanceof Number) {
                        c = Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue());
                    } else {
                        c = String.valueOf(va).compareTo(String.valueOf(vb));
                    }
                    if (c != 0) {
                        return va != null && vb != null && desc.get(i) ? -c : c;
                    }
                }
                return 0;
            }
        };
    }

    /** Queues the payloads' changes; commit or optimize (request or payload params) applies them, rollback drops them. */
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
                parseQuery(String.valueOf(q), true);
                changes.add(new String[] { String.valueOf(q) });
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
                    for (Iterator<Map<String, Object>> it = docs.values().iterator(); it.hasNext();) {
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
        return vals != null && Arrays.asList(vals).contains("true");
    }

    /** Adds a param value as sent: a String, a String[] or anything else by its string form. */
    static void addParam(ModifiableVSearchParams p, String name, Object v) {
        if (v instanceof String[]) {
            p.add(name, (String[]) v);
        } else if (v != null) {
            p.add(name, String.valueOf(v));
        }
    }

    private static NamedList<Object> nl(Object... namesAndValues) {
        NamedList<Object> nl = new NamedList<Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            nl.add((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return nl;
    }

    private static NamedList<Object> toNamedList(Map<?, ?> map) {
        NamedList<Object> nl = new NamedList<Object>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            nl.add(String.valueOf(e.getKey()), e.getValue());
        }
        return nl;
    }
}
