/*
 * Defines the read side of request parameters through three abstract lookups, and builds typed
 * getters, a NamedList form and a query-string-like text on top of them.
 */
package com.taobao.vsearch.common.params;

import com.taobao.vsearch.common.util.NamedList;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Read-only view of request parameters; a name may carry several values.
 */
public abstract class VSearchParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The first value of the parameter, or null.
     */
    public abstract String get(String param);

    public abstract String[] getParams(String param);

    public abstract Iterator<String> getParameterNamesIterator();

    public boolean getBool(String param, boolean def) {
        String val = get(param);
        // Boolean.parseBoolean treats anything but a case-insensitive "true" as false, so "yes"
        // gives false, not def.
        return val == null ? def : Boolean.parseBoolean(val);
    }

    public int getInt(String param, int def) {
        String val = get(param);
        // A non-numeric value throws NumberFormatException instead of falling back to def.
        return val == null ? def : Integer.parseInt(val);
    }

    /**
     * One value gives a String, several a String[].
     */
    public NamedList<Object> toNamedList() {
        NamedList<Object> result = new NamedList<Object>();
        for (Iterator<String> it = getParameterNamesIterator(); it.hasNext();) {
            String name = it.next();
            String[] vals = getParams(name);
            // Example: q={"x"} adds the String "x", while fq={"a","b"} adds the array, which
            // JavaBinCodec writes as STRARR.
            result.add(name, vals.length == 1 ? vals[0] : vals);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> it = getParameterNamesIterator(); it.hasNext();) {
            String name = it.next();
            // Each value of a multi-valued name becomes its own pair, and nothing is URL-encoded:
            // q={"a b"} and fq={"x"} give q=a b&fq=x.
            for (String val : getParams(name)) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(name).append('=').append(val);
            }
        }
        return sb.toString();
    }
}
