/*
 * Defines the client side of a search server, where subclasses supply only the transport in
 * request(). Every other call builds a QueryRequest or an UpdateRequest and hands it to that
 * request's process(), which calls back into request() and wraps the NamedList reply in a typed
 * response. The add overloads differ only in how documents are built (as given, from bean
 * properties, or from maps filtered by allowFields) and in where the parameters come from. The
 * timeout, maxRetrie and allowFields fields are read by subclasses and by rowToDoc.
 */
package com.taobao.vsearch.client;

import com.taobao.vsearch.client.request.QueryRequest;
import com.taobao.vsearch.client.request.UpdateRequest;
import com.taobao.vsearch.client.response.QueryResponse;
import com.taobao.vsearch.client.response.UpdateResponse;
import com.taobao.vsearch.client.response.VSearchPingResponse;
import com.taobao.vsearch.client.response.VSearchPluginsResponse;
import com.taobao.vsearch.client.response.VSearchPropertiesResponse;
import com.taobao.vsearch.client.response.VSearchResponseBase;
import com.taobao.vsearch.client.response.VSearchSystemResponse;
import com.taobao.vsearch.client.response.VSearchThreadsResponse;
import com.taobao.vsearch.common.VSearchInputDocument;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;
import com.taobao.vsearch.common.params.VSearchParams;
import com.taobao.vsearch.common.util.NamedList;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A search server as seen by the client: subclasses supply the transport in
 * {@link #request(VSearchRequest)}, every other call is built on it.
 */
public abstract class VSearchServer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 3000. The HTTP subclass passes the value to its connection manager as both the
     * connect and the read timeout, in milliseconds.
     */
    protected long timeout = 3000;
    /**
     * This is the number of extra sends the HTTP subclass makes after an IOException. At the
     * default of 0 a request is sent once; at 2 it is sent up to three times.
     */
    protected int maxRetrie;
    /**
     * When set, addRow(s) keep only the map keys found here.
     */
    protected Map<String, String> allowFields;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getMaxRetrie() {
        return maxRetrie;
    }

    public void setMaxRetrie(int maxRetrie) {
        this.maxRetrie = maxRetrie;
    }

    /**
     * This is the only transport hook. QueryRequest.process and UpdateRequest.process call it, so
     * a subclass never needs to build responses itself.
     */
    public abstract NamedList<Object> request(VSearchRequest request)
            throws VSearchServerException, IOException;

    /**
     * The address of this server, or null when it has no single address.
     */
    public String getServerUrl() {
        // QueryRequest.process copies this value into QueryResponse.serverUrl, so a server without
        // a single address leaves that field null.
        return null;
    }

    public QueryResponse query(VSearchParams params, VSearchRequest.METHOD method)
            throws VSearchServerException, IOException {
        // The method is only stored on the request, and the transport decides what to do with it.
        return new QueryRequest(params, method).process(this);
    }

    public UpdateResponse add(VSearchInputDocument doc, ModifiableVSearchParams params)
            throws VSearchServerException, IOException {
        UpdateRequest req = new UpdateRequest();
        req.add(doc);
        // The caller's params, when not null, replace the request's own parameter object (see
        // update).
        return update(req, params);
    }

    public UpdateResponse add(Collection<VSearchInputDocument> docs, ModifiableVSearchParams params)
            throws VSearchServerException, IOException {
        UpdateRequest req = new UpdateRequest();
        req.add(docs);
        return update(req, params);
    }

    public UpdateResponse addBean(Object bean, ModifiableVSearchParams params)
            throws VSearchServerException, IOException {
        UpdateRequest req = new UpdateRequest();
        // If reading the bean fails, a VSearchServerException is thrown before anything is sent.
        req.add(beanToDoc(bean));
        return update(req, params);
    }

    public UpdateResponse addBeans(Collection<?> beans, ModifiableVSearchParams params)
            throws VSearchServerException, IOException {
        UpdateRequest req = new UpdateRequest();
        // One bean whose properties cannot be read aborts the whole batch, so no request is sent
        // for the beans before it either.
        for (Object bean : beans) {
            req.add(beanToDoc(bean));
        }
        return update(req, params);
    }

    public UpdateResponse add(VSearchInputDocument doc, boolean async)
            throws VSearchServerException, IOException {
        // The boolean overloads send a fresh parameter set holding only "asyn". No other
        // parameters can be passed through them.
        return add(doc, asyn(async));
    }

    public UpdateResponse add(Collection<VSearchInputDocument> docs, boolean async)
            throws VSearchServerException, IOException {
        return add(docs, asyn(async));
    }

    public UpdateResponse addBean(Object bean, boolean async) throws IOException, VSearchServerException {
        return addBean(bean, asyn(async));
    }

    public UpdateResponse addBeans(Collection<?> beans, boolean async)
            throws VSearchServerException, IOException {
        return addBeans(beans, asyn(async));
    }

    public UpdateResponse addRow(Map<String, Object> rowMap, boolean async)
            throws VSearchServerException, IOException {
        // The map goes through rowToDoc, so keys missing from allowFields are dropped.
        return add(rowToDoc(rowMap), asyn(async));
    }

    public UpdateResponse addRows(Collection<Map<String, Object>> docs, boolean async)
            throws VSearchServerException, IOException {
        // The list is sized to the number of rows, since each row becomes exactly one document.
        List<VSearchInputDocument> sdocs = new ArrayList<VSearchInputDocument>(docs.size());
        for (Map<String, Object> row : docs) {
            sdocs.add(rowToDoc(row));
        }
        return add(sdocs, asyn(async));
    }

    public UpdateResponse deleteById(String id) throws VSearchServerException, IOException {
        // Deletes skip update(), so the request keeps its own empty params, created lazily by
        // UpdateRequest.getParams.
        return new UpdateRequest().deleteById(id).process(this);
    }

    public UpdateResponse deleteById(List<String> ids) throws VSearchServerException, IOException {
        return new UpdateRequest().deleteById(ids).process(this);
    }

    public UpdateResponse deleteByQuery(String query) throws VSearchServerException, IOException {
        return new UpdateRequest().deleteByQuery(query).process(this);
    }

    public UpdateResponse commit(boolean waitFlush, boolean waitSearcher)
            throws VSearchServerException, IOException {
        // A commit ignores maxSegments, so the 1 passed here has no effect; only the commit,
        // waitFlush and waitSearcher parameters are set.
        return new UpdateRequest().setAction(UpdateRequest.ACTION.COMMIT, waitFlush, waitSearcher, 1)
            .process(this);
    }

    public UpdateResponse optimize(boolean waitFlush, boolean waitSearcher, int maxSegments)
            throws VSearchServerException, IOException {
        return new UpdateRequest().setAction(UpdateRequest.ACTION.OPTIMIZE, waitFlush, waitSearcher,
            maxSegments).process(this);
    }

    public UpdateResponse rollback() throws VSearchServerException, IOException {
        // A rollback carries no documents or deletes, so BinaryRequestWriter gives no stream and
        // the HTTP subclass sends the parameters as the form body.
        return new UpdateRequest().rollback().process(this);
    }

    public VSearchPingResponse ping() throws VSearchServerException, IOException {
        // Each admin call is a parameterless query on an admin path, differing only in path and
        // response type.
        return admin("/admin/ping", new VSearchPingResponse());
    }

    public VSearchSystemResponse system() throws VSearchServerException, IOException {
        return admin("/admin/system", new VSearchSystemResponse());
    }

    public VSearchThreadsResponse threads() throws VSearchServerException, IOException {
        return admin("/admin/threads", new VSearchThreadsResponse());
    }

    public VSearchPropertiesResponse properties() throws VSearchServerException, IOException {
        return admin("/admin/properties", new VSearchPropertiesResponse());
    }

    public VSearchPluginsResponse plugins() throws VSearchServerException, IOException {
        return admin("/admin/plugins", new VSearchPluginsResponse());
    }

    /**
     * This runs a plain QueryRequest on the given path and copies the reply and elapsed time into
     * the typed response; the server URL recorded by QueryResponse is not carried over.
     */
    private <T extends VSearchResponseBase> T admin(String path, T rsp)
            throws VSearchServerException, IOException {
        QueryRequest req = new QueryRequest(new ModifiableVSearchParams());
        req.setPath(path);
        QueryResponse qr = req.process(this);
        rsp.setResponse(qr.getResponse());
        rsp.setElapsedTime(qr.getElapsedTime());
        return rsp;
    }

    private UpdateResponse update(UpdateRequest req, ModifiableVSearchParams params)
            throws VSearchServerException, IOException {
        // With null params the request keeps its lazily created parameters. Otherwise setParams
        // replaces the whole object, which is why this runs on a freshly built request before
        // anything else sets parameters on it.
        if (params != null) {
            req.setParams(params);
        }
        return req.process(this);
    }

    private static ModifiableVSearchParams asyn(boolean async) {
        return new ModifiableVSearchParams().set("asyn", async);
    }

    /**
     * Only the keys of allowFields are consulted; its values are ignored. For example, with
     * allowFields {id, name} the row {id=1, name=pen, price=3} becomes a document with id and name
     * only, and a null allowFields keeps all three.
     */
    private VSearchInputDocument rowToDoc(Map<String, Object> row) {
        VSearchInputDocument doc = new VSearchInputDocument();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (allowFields == null || allowFields.containsKey(e.getKey())) {
                doc.setField(e.getKey(), e.getValue());
            }
        }
        return doc;
    }

    /**
     * Every readable bean property but "class" becomes a field of the same name.
     */
    private static VSearchInputDocument beanToDoc(Object bean) throws VSearchServerException {
        VSearchInputDocument doc = new VSearchInputDocument();
        try {
            // Introspector also reports properties inherited from superclasses, and every object
            // has the read-only "class" property through getClass, which is skipped below.
            for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass())
                .getPropertyDescriptors()) {
                Method read = pd.getReadMethod();
                if (read != null && !"class".equals(pd.getName())) {
                    doc.setField(pd.getName(), read.invoke(bean));
                }
            }
        } catch (Exception e) {
            // Any failure, whether in introspection or thrown by a getter through invoke, is
            // wrapped with the bean's class name.
            throw new VSearchServerException("can't read bean " + bean.getClass().getName(), e);
        }
        return doc;
    }
}
