/*
 * Defines the client's unchecked exception, which keeps the int of an ErrorCode rather than the
 * enum, and a helper that renders any Throwable's stack trace as a string.
 */
package com.taobao.vsearch.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Unchecked error of the search client and server, carrying an HTTP-like error code.
 */
public class VSearchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode {
        /**
         * UNKNOWN carries 0, which is not an HTTP status.
         */
        BAD_REQUEST(400), SERVER_ERROR(500), UNKNOWN(0);

        public final int code;

        private ErrorCode(int code) {
            this.code = code;
        }
    }

    private final int code;

    public VSearchException(ErrorCode code, String msg) {
        super(msg);
        this.code = code.code;
    }

    public VSearchException(ErrorCode code, Throwable th) {
        super(th);
        this.code = code.code;
    }

    public VSearchException(ErrorCode code, String msg, Throwable th) {
        super(msg, th);
        this.code = code.code;
    }

    public int code() {
        return code;
    }

    /**
     * The whole stack trace as text.
     */
    public static String toStr(Throwable e) {
        StringWriter sw = new StringWriter();
        // printStackTrace also prints the cause chain, so the text includes every "Caused by"
        // section.
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
