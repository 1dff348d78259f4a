/*
 * Pass-through callback future: requests are sent unchanged and each response is kept as is, so
 * get yields the raw response that arrived last once the expected count is reached.
 */
package com.taobao.vsearch.future;

import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchRequest;
import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchResponse;

public class AsynVsearchCallbackFuture extends AbstractCallbackFuture<VsearchRequest, VsearchResponse> {

    public AsynVsearchCallbackFuture(int times, long timeout) {
        // Swaps the arguments, because the parent constructor takes the timeout first.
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
