/*
 * Defines a serializable response base whose subclasses store a parsed NamedList through
 * setResponse, return it from getResponse and report elapsed time.
 */
package com.taobao.vsearch.client;

import com.taobao.vsearch.common.util.NamedList;

import java.io.Serializable;

public abstract class VSearchResponse implements Serializable {

    private static final long   serialVersionUID = 3110144469699979059L;

    public VSearchResponse() {
        super();
    }

    public abstract long getElapsedTime();

    public abstract void setResponse(NamedList<Object> response);

    public abstract NamedList<Object> getResponse();

}
