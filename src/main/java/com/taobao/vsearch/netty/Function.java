/*
 * Single-method transformation used here as the response callback; reVoid is an implicitly static
 * final null constant.
 */
package com.taobao.vsearch.netty;

public interface Function<I, O> {

    O apply(I input);

    Void reVoid = null;

}
