/*
 * Keeps name/value pairs in two parallel array lists, so the pair at index i is names[i] with
 * values[i]. add appends to both lists and the iterator's remove deletes from both, which keeps
 * their lengths equal; setVal replaces a value in place. Lookups by name scan forward from a start
 * index and match a null name only to null. Iteration hands out entries whose setValue writes back
 * through setVal. equals and hashCode compare both lists in order, so the same pairs in another
 * order are unequal.
 */
package com.taobao.vsearch.common.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Ordered list of name/value pairs; names may repeat and may be null.
 */
public class NamedList<T> implements Serializable, Iterable<Map.Entry<String, T>> {

    private static final long serialVersionUID = 1L;

    /**
     * Parallel to values: both lists must stay the same length, and index i in one belongs to
     * index i in the other.
     */
    private final List<String> names = new ArrayList<String>();
    private final List<T> values = new ArrayList<T>();

    public NamedList() {
    }

    public int size() {
        return names.size();
    }

    public String getName(int idx) {
        return names.get(idx);
    }

    public T getVal(int idx) {
        return values.get(idx);
    }

    public void add(String name, T val) {
        names.add(name);
        values.add(val);
    }

    public T setVal(int idx, T val) {
        return values.set(idx, val);
    }

    /**
     * The index of the first entry named name at or after start, or -1.
     */
    public int indexOf(String name, int start) {
        // A start at or past size() skips the loop and gives -1; a negative start makes names.get
        // throw.
        for (int i = start; i < names.size(); i++) {
            String n = names.get(i);
            // Null-safe match: a null name finds the first null name, and equals is never called
            // on null.
            if (name == null ? n == null : name.equals(n)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The value of the first entry named name, or null.
     */
    public T get(String name) {
        int idx = indexOf(name, 0);
        // A missing name and a name stored with a null value both give null; indexOf tells the two
        // apart.
        return idx < 0 ? null : values.get(idx);
    }

    public List<T> getAll(String name) {
        List<T> result = new ArrayList<T>();
        // Each pass resumes the search just after the last hit. For names a, b, a and name "a" the
        // hits are 0 and then 2, and indexOf("a", 3) returns -1, which ends the loop.
        for (int i = indexOf(name, 0); i >= 0; i = indexOf(name, i + 1)) {
            result.add(values.get(i));
        }
        return result;
    }

    @Override
    public Iterator<Map.Entry<String, T>> iterator() {
        return new Iterator<Map.Entry<String, T>>() {
            private int idx = 0;

            @Override
            public boolean hasNext() {
                return idx < names.size();
            }

            @Override
            public Map.Entry<String, T> next() {
                // The index is captured before it is incremented, so the entry's setValue writes
                // to the slot that entry came from.
                final int i = idx++;
                return new AbstractMap.SimpleEntry<String, T>(names.get(i), values.get(i)) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public T setValue(T value) {
                        super.setValue(value);
                        // The entry's own copy is updated and the list slot is set; the value
                        // returned is the old one from the list.
                        return setVal(i, value);
                    }
                };
            }

            @Override
            public void remove() {
                // Steps back to the element last returned by next and removes it from both lists,
                // so the next call to next returns the element that has moved into that slot.
                idx--;
                names.remove(idx);
                values.remove(idx);
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamedList && names.equals(((NamedList<?>) o).names)
                && values.equals(((NamedList<?>) o).values);
    }

    @Override
    public int hashCode() {
        // Folds the two list hashes together with the usual 31 multiplier, matching equals, which
        // compares both lists.
        return names.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Nulls print as "null"; for example the pairs a=1 and b=2 print as {a=1,b=2}.
            sb.append(names.get(i)).append('=').append(values.get(i));
        }
        return sb.append('}').toString();
    }
}
