/*
 * Sends one update in parallel to a list of cloud clients and gathers the replies: each client
 * becomes a RequestTask run on the given executor through a CloudUpdateDispatcher, whose
 * takeResponse merges the results into one CloudUpdateResponse.
 */
package com.taobao.vsearch.client.impl.cloud;

import com.taobao.vsearch.client.response.CloudUpdateResponse;
import com.taobao.vsearch.client.response.UpdateResponse;
import com.taobao.vsearch.common.util.NamedList;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

public class BatchUtils {

    public static  CloudUpdateResponse batchUpdate(List<CloudClient> cloudClients, final RequestProcess requestProcess,
                                                   Executor executor, int dispatcherTimeout) throws IOException {
        CloudUpdateDispatcher<UpdateResponse> cloudDispatcher = new CloudUpdateDispatcher<UpdateResponse>(executor, dispatcherTimeout);
        for (final CloudClient cc : cloudClients) {
            cloudDispatcher.submit(new RequestTask(cc){
                @Override
                protected UpdateResponse request() throws Exception {
                    // The server connection is obtained inside the task, so it is created on an
                    // executor thread, and a failure to create it becomes an error response like
                    // any other request failure.
                    return requestProcess.requestProcess(cloudClient.getServer());
                }
            });
        }
        return cloudDispatcher.takeResponse();
    }

    public static NamedList<Object> mergeQuery() {
        return null;
    }
}
