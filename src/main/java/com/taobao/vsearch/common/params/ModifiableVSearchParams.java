/*
 * Stores parameters as name to String[] in a LinkedHashMap. set replaces, add appends and remove
 * deletes, and the VSearchParams read methods look at that map directly.
 */
package com.taobao.vsearch.common.params;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters that can be changed; names keep the order in which they were first set.
 */
public class ModifiableVSearchParams extends VSearchParams {

    private static final long serialVersionUID = 1L;

    private final Map<String, String[]> vals = new LinkedHashMap<String, String[]>();

    public ModifiableVSearchParams() {
    }

    public ModifiableVSearchParams(VSearchParams params) {
        // Names keep the source's iteration order.
        for (Iterator<String> it = params.getParameterNamesIterator(); it.hasNext();) {
            String name = it.next();
            vals.put(name, params.getParams(name));
        }
    }

    /**
     * Replaces the values of name; no value removes it.
     */
    public ModifiableVSearchParams set(String name, String... val) {
        // A null array or a single null value clears the name, so set(name, (String) null) works
        // like remove. An empty array is stored, and get then returns null for it.
        if (val == null || (val.length == 1 && val[0] == null)) {
            vals.remove(name);
        } else {
            vals.put(name, val);
        }
        return this;
    }

    public ModifiableVSearchParams set(String name, int val) {
        // Example: set("rows", 20) stores {"20"}.
        return set(name, String.valueOf(val));
    }

    public ModifiableVSearchParams set(String name, boolean val) {
        return set(name, String.valueOf(val));
    }

    /**
     * Appends values after those name already has.
     */
    public ModifiableVSearchParams add(String name, String... val) {
        String[] old = vals.get(name);
        if (old == null) {
            return set(name, val);
        }
        // Example: old {"a"} plus {"b","c"} gives {"a","b","c"}; a new array is built, so the old
        // array is left unchanged.
        String[] both = new String[old.length + val.length];
        System.arraycopy(old, 0, both, 0, old.length);
        System.arraycopy(val, 0, both, old.length, val.length);
        vals.put(name, both);
        return this;
    }

    public String[] remove(String name) {
        return vals.remove(name);
    }

    @Override
    public String get(String param) {
        String[] v = vals.get(param);
        // An empty array reads as null here, while getParams returns the empty array itself.
        return v == null || v.length == 0 ? null : v[0];
    }

    @Override
    public String[] getParams(String param) {
        return vals.get(param);
    }

    @Override
    public Iterator<String> getParameterNamesIterator() {
        return vals.keySet().iterator();
    }
}
