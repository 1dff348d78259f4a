/*
 * Identity callback future that sends each request as given and returns the raw response that
 * arrived last once all expected responses are in.
 */
package com.taobao.vsearch.future;

import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchRequest;
import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchResponse;

public class VsearchCallbackFuture extends AbstractCallbackFuture<VsearchRequest, VsearchResponse> {

    public VsearchCallbackFuture(int times, long timeout) {
        // The parent constructor expects the timeout before the response count, so the two
        // arguments are passed in reverse order.
        super(timeout, times);
    }

    @Override
    public VsearchResponse extract(VsearchResponse response) {
        return response;
    }

    @Override
    public VsearchRequest pack(VsearchRequest input) {
        return input;
    }
}
