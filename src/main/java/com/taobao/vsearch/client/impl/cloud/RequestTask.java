/*
 * Wraps a request to one cloud client as a Callable that does not let a request failure escape:
 * any Throwable is turned into an UpdateResponse carrying the exception, the server URL and a
 * response code. A socket error anywhere in the cause chain also calls maybeShutdown on the
 * client.
 */
package com.taobao.vsearch.client.impl.cloud;

import com.taobao.vsearch.client.response.UpdateResponse;
import com.taobao.vsearch.common.VSearchException;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RequestTask implements Callable<UpdateResponse> {

    private static final Logger logger = LoggerFactory.getLogger(RequestTask.class);
    
    protected final CloudClient cloudClient;
    
    public RequestTask(CloudClient cloudClient) {
        this.cloudClient = cloudClient;
    }
    
    public UpdateResponse call() throws Exception {
        UpdateResponse resp = null;
        try {
            resp = request();
            if (resp != null)
                resp.setRequestUrl(serverUrl());
        } catch (Throwable th) {
            if (Utils.hasSocketException(th)) {
                cloudClient.maybeShutdown();
            }
            resp = new UpdateResponse();
            resp.setRequestUrl(serverUrl());
            resp.setException(th);
            if (th instanceof VSearchException) {
                // Error codes from VSearchException are kept; any other failure gets -1.
                resp.setResponseCode(((VSearchException) th).code());
            } else {
                resp.setResponseCode(-1);
            }
            logger.error("requestUrl=" + resp.getRequestUrl() + ", error!", th);
        }
        return resp;
    }
    
    protected abstract UpdateResponse request() throws Exception;
    
    /**
     * Used for both successful and failed responses, so each reply records which server it came
     * from.
     */
    protected String serverUrl() {
        return cloudClient.getUrlSchema() + "://" + cloudClient.getUrl();
    }
}
