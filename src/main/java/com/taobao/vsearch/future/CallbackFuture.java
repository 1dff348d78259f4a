/*
 * Contract linking a response callback to a Future. pack turns an input into a request, the
 * callback handed to a client receives the responses, extract maps each response to the result
 * type, and registered handles are cleaned up on cancellation.
 */
package com.taobao.vsearch.future;

import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchRequest;
import com.taobao.vsearch.common.netty.VsearchProtocol.VsearchResponse;
import com.taobao.vsearch.netty.Function;
import com.taobao.vsearch.netty.Handle;

import java.util.concurrent.Future;

public interface CallbackFuture<I, O> {
    Function<VsearchResponse, Boolean> getCallback();

    Future<O> getFuture();

    /**
     * 增加一个待程序运行中需要核对的handle,当future的cancle方法被调用的时候,将会自动对addHandle性的handle
     * 进行cancle调用，是一种暖色的资源清理方式
     * 
     * @param handle 待添加的handle
     * @return true是成功添加，false:添加失败
     */
    boolean addHandle(Handle... handle);

    O extract(VsearchResponse response);

    VsearchRequest pack(I input);
}
