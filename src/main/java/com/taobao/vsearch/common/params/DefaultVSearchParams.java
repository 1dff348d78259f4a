/*
 * Layers two VSearchParams so that each lookup falls back from params to defaults, and the name
 * iterator lists the union of both sets of names.
 */
package com.taobao.vsearch.common.params;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads params first, then defaults for the names that params lacks.
 */
public class DefaultVSearchParams extends VSearchParams {

    private static final long serialVersionUID = 1L;

    protected final VSearchParams params;
    protected final VSearchParams defaults;

    public DefaultVSearchParams(VSearchParams params, VSearchParams defaults) {
        this.params = params;
        this.defaults = defaults;
    }

    @Override
    public String get(String param) {
        String val = params.get(param);
        // The fallback happens only on null, so any value set in params, even an empty string,
        // hides the default.
        return val != null ? val : defaults.get(param);
    }

    @Override
    public String[] getParams(String param) {
        String[] vals = params.getParams(param);
        // The whole array comes from one side; values of the two sources are never merged for a
        // name.
        return vals != null ? vals : defaults.getParams(param);
    }

    @Override
    public Iterator<String> getParameterNamesIterator() {
        // The LinkedHashSet drops duplicate names and lists the names from params first.
        Set<String> names = new LinkedHashSet<String>();
        for (Iterator<String> it = params.getParameterNamesIterator(); it.hasNext();) {
            names.add(it.next());
        }
        for (Iterator<String> it = defaults.getParameterNamesIterator(); it.hasNext();) {
            names.add(it.next());
        }
        return names.iterator();
    }
}
