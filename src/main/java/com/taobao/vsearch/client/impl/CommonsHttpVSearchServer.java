/*
 * Carries requests to one server over HTTP using commons-httpclient with a multi-threaded
 * connection manager. request() adds the parser's "wt" and "version" to the parameters and
 * URL-encodes them. It asks the request writer for a body stream, posts to baseUrl plus the
 * request path, and retries failed sends up to maxRetrie extra times. It then turns a 200 reply
 * into a NamedList. Timeouts set through setTimeout go straight into the shared connection
 * manager, so they apply to every later request.
 */
package com.taobao.vsearch.client.impl;

import com.taobao.vsearch.client.ResponseParser;
import com.taobao.vsearch.client.VSearchRequest;
import com.taobao.vsearch.client.VSearchServer;
import com.taobao.vsearch.client.VSearchServerException;
import com.taobao.vsearch.common.params.ModifiableVSearchParams;
import com.taobao.vsearch.common.params.VSearchParams;
import com.taobao.vsearch.common.util.ContentStream;
import com.taobao.vsearch.common.util.NamedList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server reached over HTTP: each request is a POST to baseUrl + path, answered in javabin.
 */
public class CommonsHttpVSearchServer extends VSearchServer {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(CommonsHttpVSearchServer.class);

    private final String baseUrl;
    /**
     * One manager is shared by all requests to this server, so its timeout settings and pooled
     * connections are shared too.
     */
    private final MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
    private final HttpClient httpClient = new HttpClient(connectionManager);
    protected ResponseParser parser = new BinaryResponseParser();
    protected BinaryRequestWriter requestWriter = new BinaryRequestWriter();

    public CommonsHttpVSearchServer(String baseUrl) {
        this.baseUrl = baseUrl;
        // Field initializers have already run, so the inherited default of 3000 is pushed into the
        // connection manager here.
        setTimeout(timeout);
    }

    /**
     * Used as both the connect and the read timeout.
     */
    @Override
    public void setTimeout(long timeout) {
        super.setTimeout(timeout);
        HttpConnectionManagerParams p = connectionManager.getParams();
        // The long value is narrowed to int because the httpclient parameters take int
        // milliseconds.
        p.setConnectionTimeout((int) timeout);
        p.setSoTimeout((int) timeout);
    }

    /**
     * The parameters go in the form body, or in the query string when an update's stream is the
     * body. A request that cannot reach the server is tried again up to maxRetrie times.
     */
    @Override
    public NamedList<Object> request(VSearchRequest request) throws VSearchServerException, IOException {
        VSearchParams params = request.getParams();
        ModifiableVSearchParams wparams = params == null ? new ModifiableVSearchParams()
            : new ModifiableVSearchParams(params);
        // Forces the reply format to match the parser, whatever the caller put in "wt".
        wparams.set("wt", parser.getWriterType());
        wparams.set("version", parser.getVersion());
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Iterator<String> it = wparams.getParameterNamesIterator(); it.hasNext();) {
            String name = it.next();
            // A parameter with several values gives one pair per value, so repeated names survive
            // encoding.
            for (String val : wparams.getParams(name)) {
                pairs.add(new NameValuePair(name, val));
            }
        }
        String query = EncodingUtil.formUrlEncode(pairs.toArray(new NameValuePair[pairs.size()]), "UTF-8");
        Collection<ContentStream> streams = requestWriter.getContentStreams(request);
        String url = baseUrl + requestWriter.getPath(request);

        PostMethod method;
        int status;
        // A new PostMethod is built on each try because a method whose connection has been
        // released is not reused.
        for (int tries = 0;; tries++) {
            method = new PostMethod(url);
            // Zero retries in httpclient's own handler leaves this loop as the only place that
            // retries, so maxRetrie alone sets the count.
            method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                new DefaultHttpMethodRetryHandler(0, false));
            // Queries, and updates with nothing but parameters, have no stream, so their
            // parameters become the form body.
            if (streams == null || streams.isEmpty()) {
                method.setRequestEntity(new StringRequestEntity(query,
                    "application/x-www-form-urlencoded; charset=UTF-8", "UTF-8"));
            } else {
                // One stream is the body; an update has exactly one.
                ContentStream cs = streams.iterator().next();
                // When the stream is the body, the parameters must travel in the URL query string
                // instead.
                method.setQueryString(query);
                // An unknown size lets httpclient work out the content length itself.
                method.setRequestEntity(new InputStreamRequestEntity(cs.getStream(),
                    cs.getSize() == null ? InputStreamRequestEntity.CONTENT_LENGTH_AUTO : cs.getSize(),
                    cs.getContentType()));
            }
            try {
                status = httpClient.executeMethod(method);
                break;
            } catch (IOException e) {
                method.releaseConnection();
                // With maxRetrie 2, the failures at tries 0 and 1 are logged and sent again, and
                // the failure at try 2 is rethrown.
                if (tries >= maxRetrie) {
                    throw e;
                }
                logger.warn("request to " + url + " failed, try again (" + (tries + 1) + ")", e);
            }
        }
        try {
            // Only 200 counts as success; any other status is reported with the reply body for
            // diagnosis.
            if (status != HttpStatus.SC_OK) {
                throw new VSearchServerException("server[" + url + "] status=" + status + ": "
                                                 + method.getResponseBodyAsString());
            }
            // The body is parsed before the finally block releases the connection, because
            // releasing first would discard the unread response stream.
            return parser.processResponse(method.getResponseBodyAsStream(), method.getResponseCharSet());
        } finally {
            method.releaseConnection();
        }
    }

    @Override
    public String getServerUrl() {
        return baseUrl;
    }
}
