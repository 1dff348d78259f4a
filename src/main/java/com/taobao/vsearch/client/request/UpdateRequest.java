/*
 * Collects one write on "/update" from chained calls that add documents, ids and delete queries,
 * or that set parameters for a commit, optimize or rollback. The lists and the parameter set are
 * created lazily and stay null until first used. BinaryRequestWriter reads them through the
 * getters and writes a single javabin stream, and gives no stream when all lists are empty or null
 * and there is no iterator. process() sends the request through the server and records the reply
 * and the elapsed time.
 */
package com.taobao.vsearch.client.request;

import com.taobao.vsearch.client.VSearchRequest;
import com.taobao.vsearch.client.VSearchServer;
import com.taobao.vsearch.client.VSearchServerException;
import com.taobao.vsearch.client.impl.BinaryRequestWriter;
import com.taobao.vsearch.client.response.UpdateResponse;
import com.taobao.vsearch.common.VSearchInputDocument;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;
import com.taobao.vsearch.common.util.ContentStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A write on "/update": documents to add, ids and queries to delete, and commit, optimize or
 * rollback as parameters.
 */
public class UpdateRequest extends VSearchRequest {

    private static final long serialVersionUID = 1L;

    public enum ACTION {
        COMMIT, OPTIMIZE
    }

    private List<VSearchInputDocument> documents;
    /**
     * Marked transient, so the iterator is lost when the request is serialized.
     * JavaBinUpdateRequestCodec drains it while marshalling, so it can be read only once.
     */
    private transient Iterator<VSearchInputDocument> docIterator;
    private List<String> deleteById;
    private List<String> deleteQuery;
    private ModifiableVSearchParams params;

    public UpdateRequest() {
        super(METHOD.POST, "/update");
    }

    public UpdateRequest add(VSearchInputDocument doc) {
        if (documents == null) {
            // A null list means "no documents", which BinaryRequestWriter treats the same as an
            // empty one.
            documents = new ArrayList<VSearchInputDocument>(2);
        }
        documents.add(doc);
        return this;
    }

    public UpdateRequest add(Collection<VSearchInputDocument> docs) {
        if (documents == null) {
            // The spare slot leaves room for one later single add without growing the list.
            documents = new ArrayList<VSearchInputDocument>(docs.size() + 1);
        }
        documents.addAll(docs);
        return this;
    }

    public UpdateRequest deleteById(String id) {
        if (deleteById == null) {
            deleteById = new ArrayList<String>();
        }
        deleteById.add(id);
        return this;
    }

    public UpdateRequest deleteById(List<String> ids) {
        if (deleteById == null) {
            // Copying into a new list keeps later deleteById calls from changing the caller's
            // list.
            deleteById = new ArrayList<String>(ids);
        } else {
            deleteById.addAll(ids);
        }
        return this;
    }

    public UpdateRequest deleteByQuery(String q) {
        if (deleteQuery == null) {
            deleteQuery = new ArrayList<String>();
        }
        deleteQuery.add(q);
        return this;
    }

    /**
     * Asks for a commit or an optimize; maxSegments counts only for an optimize.
     */
    public UpdateRequest setAction(ACTION action, boolean waitFlush, boolean waitSearcher,
                                   int maxSegments) {
        // This goes through getParams so the parameter set exists. A later setParams call would
        // replace it and drop these settings.
        ModifiableVSearchParams p = getParams();
        if (action == ACTION.OPTIMIZE) {
            p.set("optimize", true);
            // maxSegments is sent only for an optimize. For example, optimize(true, true, 1) sends
            // optimize, maxSegments=1, waitFlush and waitSearcher, while a commit sends commit,
            // waitFlush and waitSearcher.
            p.set("maxSegments", maxSegments);
        } else {
            p.set("commit", true);
        }
        p.set("waitFlush", waitFlush);
        p.set("waitSearcher", waitSearcher);
        return this;
    }

    public UpdateRequest rollback() {
        getParams().set("rollback", true);
        return this;
    }

    public List<VSearchInputDocument> getDocuments() {
        return documents;
    }

    public List<String> getDeleteById() {
        return deleteById;
    }

    public List<String> getDeleteQuery() {
        return deleteQuery;
    }

    public Iterator<VSearchInputDocument> getDocIterator() {
        return docIterator;
    }

    /**
     * Documents read from this iterator are sent after those added; it is read once.
     */
    public void setDocIterator(Iterator<VSearchInputDocument> docIterator) {
        this.docIterator = docIterator;
    }

    @Override
    public ModifiableVSearchParams getParams() {
        // Lazy creation means getParams never returns null; BinaryRequestWriter's codec depends on
        // that when it calls toNamedList.
        if (params == null) {
            params = new ModifiableVSearchParams();
        }
        return params;
    }

    public void setParams(ModifiableVSearchParams params) {
        // This replaces the whole parameter object, including anything set before by setAction or
        // rollback.
        this.params = params;
    }

    /**
     * The javabin payload as one stream, or null when there is nothing but parameters to send.
     */
    @Override
    public Collection<ContentStream> getContentStreams() throws IOException {
        // Returns null for a commit, optimize or rollback with no documents, ids or queries, and
        // the transport then sends the parameters alone.
        return new BinaryRequestWriter().getContentStreams(this);
    }

    @Override
    public UpdateResponse process(VSearchServer server) throws VSearchServerException, IOException {
        // Unlike QueryRequest, this does not record the server's address on the response.
        long start = System.currentTimeMillis();
        UpdateResponse res = new UpdateResponse();
        res.setResponse(server.request(this));
        res.setElapsedTime(System.currentTimeMillis() - start);
        return res;
    }
}
