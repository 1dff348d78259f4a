package com.taobao.vsearch.client;

/**
 * Checked failure of a call to a search server: no reply, an error status or an unusable reply.
 */
public class VSearchServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public VSearchServerException(String msg) {
        super(msg);
    }

    public VSearchServerException(String msg, Throwable th) {
        super(msg, th);
    }
}
