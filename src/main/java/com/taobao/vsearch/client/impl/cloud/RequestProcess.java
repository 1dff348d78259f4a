/*
 * One update call against a given server, run once per client by BatchUtils.
 */
package com.taobao.vsearch.client.impl.cloud;

import com.taobao.vsearch.client.VSearchServer;
import com.taobao.vsearch.client.response.UpdateResponse;

public interface RequestProcess {
    public UpdateResponse requestProcess(VSearchServer s) throws Exception;
}
