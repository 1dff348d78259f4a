package com.taobao.vsearch.client.response;

/**
 * A reply kept as it came, with nothing read out of it.
 */
public class SimpleVSearchResponse extends VSearchResponseBase {

    private static final long serialVersionUID = 1L;
}
