package com.taobao.vsearch.common;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A document returned by a search. A field's value is kept as given; a Collection value is a multi-valued
 * field.
 */
public class VSearchDocument implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public void setField(String name, Object value) {
        fields.put(name, value);
    }

    public Object getFieldValue(String name) {
        return fields.get(name);
    }

    public Collection<String> getFieldNames() {
        return fields.keySet();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VSearchDocument && fields.equals(((VSearchDocument) o).fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    @Override
    public String toString() {
        return "VSearchDocument" + fields;
    }
}
