package com.taobao.vsearch.common.util;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.taobao.vsearch.common.VSearchException;
import com.taobao.vsearch.common.VSearchException.ErrorCode;

/**
 * Helpers for reading XML DOM nodes.
 */
public class DOMUtil {

    /**
     * The value of attribute name; when it is missing, a BAD_REQUEST VSearchException naming missingErr.
     */
    public static String getAttr(NamedNodeMap attrs, String name, String missingErr) {
        Node attr = attrs == null ? null : attrs.getNamedItem(name);
        if (attr == null) {
            throw new VSearchException(ErrorCode.BAD_REQUEST, missingErr + ": missing mandatory attribute '" + name + "'");
        }
        return attr.getNodeValue();
    }
}
