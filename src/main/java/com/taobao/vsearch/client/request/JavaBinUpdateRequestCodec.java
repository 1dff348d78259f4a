package com.taobao.vsearch.client.request;

import com.taobao.vsearch.common.VSearchInputDocument;
import com.taobao.vsearch.common.util.JavaBinCodec;
import com.taobao.vsearch.common.util.NamedList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes an update as one javabin NamedList: "params", "docs", "delById" and "delByQ".
 */
public class JavaBinUpdateRequestCodec {

    /**
     * "docs" holds the added documents followed by those of the request's iterator (which is used
     * up), or null when there are neither.
     */
    public void marshal(UpdateRequest updateRequest, OutputStream os) throws IOException {
        NamedList<Object> nl = new NamedList<Object>();
        nl.add("params", updateRequest.getParams().toNamedList());
        List<VSearchInputDocument> docs = null;
        Iterator<VSearchInputDocument> it = updateRequest.getDocIterator();
        if (updateRequest.getDocuments() != null || it != null) {
            docs = new ArrayList<VSearchInputDocument>();
            if (updateRequest.getDocuments() != null) {
                docs.addAll(updateRequest.getDocuments());
            }
            while (it != null && it.hasNext()) {
                docs.add(it.next());
            }
        }
        nl.add("docs", docs);
        nl.add("delById", updateRequest.getDeleteById());
        nl.add("delByQ", updateRequest.getDeleteQuery());
        new JavaBinCodec().marshal(nl, os);
    }
}
