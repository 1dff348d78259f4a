/*
 * Narrows a VSearchServer to read-only use. The generic request entry point forwards QueryRequest
 * instances to the abstract query method that subclasses supply. Every add, commit, optimize,
 * rollback, delete, ping and other status override throws UnsupportedOperationException with the
 * message "query only". The class adds no state beyond its serial version, so a subclass only has
 * to implement query. Callers must stay away from the write and status methods, which fail at once
 * before reading any argument.
 */
package com.taobao.vsearch.client;

import com.taobao.vsearch.client.request.QueryRequest;
import com.taobao.vsearch.client.response.UpdateResponse;
import com.taobao.vsearch.client.response.VSearchPingResponse;
import com.taobao.vsearch.client.response.VSearchPluginsResponse;
import com.taobao.vsearch.client.response.VSearchPropertiesResponse;
import com.taobao.vsearch.client.response.VSearchSystemResponse;
import com.taobao.vsearch.client.response.VSearchThreadsResponse;
import com.taobao.vsearch.common.VSearchInputDocument;
import com.taobao.vsearch.common.util.NamedList;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class QueryOnlyVSearchServer extends VSearchServer {

    private static final long serialVersionUID = 1L;

    @Override
    public NamedList<Object> request(final VSearchRequest request) throws VSearchServerException,
                                                                  IOException {
        // The instanceof test is false for null, so a null request falls through to the exception,
        // as does any request of another type.
        if (request instanceof QueryRequest) {
            // The request is passed on unchanged, and the raw NamedList from query is returned
            // without being wrapped in a response object.
            return query(request);
        }
        // The thrown exception is unchecked rather than VSearchServerException, so callers that
        // catch only the declared exceptions will not intercept it.
        throw new UnsupportedOperationException("query only");
    }

    /**
     * Subclasses perform the actual search here. request calls it only with QueryRequest
     * instances, but the parameter type accepts any VSearchRequest, so a direct call can pass
     * other kinds.
     */
    public abstract NamedList<Object> query(final VSearchRequest request)
                                                                         throws VSearchServerException,
                                                                         IOException;

    /**
     * Like each write method below, this throws before looking at docs or async, so a null or
     * empty collection fails the same way as a full one.
     */
    @Override
    public UpdateResponse addRows(Collection<Map<String, Object>> docs, boolean async)
                                                                                      throws VSearchServerException,
                                                                                      IOException {
        throw new UnsupportedOperationException("query only");
    }

    @Override
    public UpdateResponse add(Collection<VSearchInputDocument> docs, boolean async)
                                                                                   throws VSearchServerException,
                                                                                   IOException {
        throw new UnsupportedOperationException("query only");
    }

    @Override
    public UpdateResponse addBeans(Collection<?> beans, boolean async)
                                                                      throws VSearchServerException,
                                                                      IOException {
        throw new UnsupportedOperationException("query only");
    }

    @Override
    public UpdateResponse addRow(Map<String, Object> rowMap, boolean async)
                                                                           throws VSearchServerException,
                                                                           IOException {
        throw new UnsupportedOperationException("query only");
    }

    @Override
    public UpdateResponse add(VSearchInputDocument doc, boolean async)
                                                                      throws VSearchServerException,
                                                                      IOException {
        throw new UnsupportedOperationException("query only");
    }

    @Override
    public UpdateResponse addBean(Object bean, boolean async) throws IOException,
                                                             VSearchServerException {
        throw new UnsupportedOperationException("query only");
    }

    /**
     * Commit, optimize and rollback are refused as well, so no index state can be changed through
     * this class.
     */
    @Override
    public UpdateResponse commit(boolean waitFlush, boolean waitSearcher)
                                                                         throws VSearchServerException,
                                                                         IOException {
        throw new UnsupportedOperationException("query only");
    }

    @Override
    public UpdateResponse optimize(boolean waitFlush, boolean waitSearcher, int maxSegments)
                                                                                            throws VSearchServerException,
                                                                                            IOException {
        throw new UnsupportedOperationException("query only");
    }

    @Override
    public UpdateResponse rollback() throws VSearchServerException, IOException {
        throw new UnsupportedOperationException("query only");
    }

    /**
     * Both deleteById overloads and deleteByQuery reject their input unconditionally, whether it
     * is a single id, a list or a query string.
     */
    @Override
    public UpdateResponse deleteById(String id) throws VSearchServerException, IOException {
        throw new UnsupportedOperationException("query only");
    }

    @Override
    public UpdateResponse deleteById(List<String> ids) throws VSearchServerException, IOException {
        throw new UnsupportedOperationException("query only");
    }

    @Override
    public UpdateResponse deleteByQuery(String query) throws VSearchServerException, IOException {
        throw new UnsupportedOperationException("query only");
    }

    /**
     * The status calls ping, system, threads, properties and plugins are unsupported too, so
     * health and configuration checks cannot be made through this class.
     */
    @Override
    public VSearchPingResponse ping() throws VSearchServerException, IOException {
        throw new UnsupportedOperationException("query only");
    }

    @Override
    public VSearchSystemResponse system() throws VSearchServerException, IOException {
        throw new UnsupportedOperationException("query only");
    }

    @Override
    public VSearchThreadsResponse threads() throws VSearchServerException, IOException {
        throw new UnsupportedOperationException("query only");
    }

    @Override
    public VSearchPropertiesResponse properties() throws VSearchServerException, IOException {
        throw new UnsupportedOperationException("query only");
    }

    @Override
    public VSearchPluginsResponse plugins() throws VSearchServerException, IOException {
        throw new UnsupportedOperationException("query only");
    }

}
