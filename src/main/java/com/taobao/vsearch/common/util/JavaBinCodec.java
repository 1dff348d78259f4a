/*
 * Encodes values into a tagged binary stream and decodes them back. marshal wraps the output and
 * calls writeVal, which tries writeKnown, then the optional ObjectResolver, then falls back to
 * writing toString() as a STR. unmarshal wraps the input and calls readVal, which dispatches on
 * the tag byte. Containers write a count and then recurse through writeVal/readVal for each
 * element, so nesting follows the data. The out and in fields are replaced on each marshal or
 * unmarshal call.
 */
package com.taobao.vsearch.common.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.taobao.vsearch.common.VSearchDocument;
import com.taobao.vsearch.common.VSearchDocumentList;
import com.taobao.vsearch.common.VSearchInputDocument;

/**
 * A compact tagged binary codec (the "javabin" format) for the values of requests and replies: each value is one
 * tag byte followed by its data. Strings are UTF-8 with an int length. An instance is not thread-safe.
 */
public class JavaBinCodec {

    /**
     * Turns an object the codec does not know into one it does.
     */
    public interface ObjectResolver {
        /**
         * The object to write instead of o, or null when the resolver wrote it itself through
         * {@link JavaBinCodec#writeVal(Object)}.
         */
        Object resolve(Object o, JavaBinCodec codec) throws IOException;
    }

    /**
     * These tag numbers are the wire format: writeKnown and readVal must agree on each one, and
     * changing one breaks the decoding of bytes written before.
     */
    private static final byte NULL = 0, STR = 1, TRUE = 2, FALSE = 3, INT = 4, LONG = 5, FLOAT = 6, DOUBLE = 7,
            SHORT = 8, BYTE = 9, DATE = 10, BYTES = 11, STRARR = 12, NAMEDLIST = 13, MAP = 14, LIST = 15, DOC = 16,
            DOCLIST = 17, INPUTDOC = 18;

    /**
     * With a null resolver, unknown objects go straight to the toString() fallback.
     */
    private final ObjectResolver resolver;
    private DataOutputStream out;
    private DataInputStream in;

    public JavaBinCodec() {
        this(null);
    }

    public JavaBinCodec(ObjectResolver resolver) {
        this.resolver = resolver;
    }

    public void marshal(Object o, OutputStream os) throws IOException {
        out = new DataOutputStream(os);
        writeVal(o);
        // flush passes through to os, and os is left open for the caller.
        out.flush();
    }

    public Object unmarshal(InputStream is) throws IOException {
        in = new DataInputStream(is);
        return readVal();
    }

    /**
     * Writes one value; an unknown object goes through the resolver, else is written as its toString().
     */
    public void writeVal(Object o) throws IOException {
        if (writeKnown(o)) {
            return;
        }
        if (resolver != null) {
            // The replacement gets one more writeKnown try. If it is still unknown, its toString()
            // is written and it is not passed to the resolver again, so resolving cannot loop.
            o = resolver.resolve(o, this);
            if (o == null || writeKnown(o)) {
                return;
            }
        }
        out.writeByte(STR);
        // An unknown object decodes as a String, so its type is lost on the round trip.
        writeStr(o.toString());
    }

    private boolean writeKnown(Object o) throws IOException {
        // Branch order matters: VSearchDocumentList must be tested before Collection, because it
        // is an ArrayList and would otherwise lose numFound, start and maxScore.
        if (o == null) {
            out.writeByte(NULL);
        } else if (o instanceof String) {
            out.writeByte(STR);
            writeStr((String) o);
        } else if (o instanceof Boolean) {
            out.writeByte((Boolean) o ? TRUE : FALSE);
        } else if (o instanceof Integer) {
            out.writeByte(INT);
            out.writeInt((Integer) o);
        } else if (o instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) o);
        } else if (o instanceof Float) {
            out.writeByte(FLOAT);
            out.writeFloat((Float) o);
        } else if (o instanceof Double) {
            out.writeByte(DOUBLE);
            out.writeDouble((Double) o);
        } else if (o instanceof Short) {
            out.writeByte(SHORT);
            out.writeShort((Short) o);
        } else if (o instanceof Byte) {
            out.writeByte(BYTE);
            out.writeByte((Byte) o);
        } else if (o instanceof Date) {
            out.writeByte(DATE);
            // A Date is written as its epoch milliseconds, and readVal rebuilds a plain Date from
            // them.
            out.writeLong(((Date) o).getTime());
        } else if (o instanceof byte[]) {
            out.writeByte(BYTES);
            // Raw bytes follow the length directly, unlike STRARR, whose elements each carry their
            // own tag.
            out.writeInt(((byte[]) o).length);
            out.write((byte[]) o);
        } else if (o instanceof String[]) {
            out.writeByte(STRARR);
            // Each element goes through writeVal, so a null element writes NULL and reads back as
            // null.
            out.writeInt(((String[]) o).length);
            for (String s : (String[]) o) {
                writeVal(s);
            }
        } else if (o instanceof NamedList) {
            NamedList<?> nl = (NamedList<?>) o;
            out.writeByte(NAMEDLIST);
            // Names go through writeVal too, so a null name is kept as NULL; readVal casts it back
            // to String.
            out.writeInt(nl.size());
            for (int i = 0; i < nl.size(); i++) {
                writeVal(nl.getName(i));
                writeVal(nl.getVal(i));
            }
        } else if (o instanceof VSearchDocumentList) {
            VSearchDocumentList docs = (VSearchDocumentList) o;
            out.writeByte(DOCLIST);
            // numFound and start are untagged longs, and maxScore is a tagged value (NULL when
            // absent), followed by the documents as a counted list.
            out.writeLong(docs.getNumFound());
            out.writeLong(docs.getStart());
            writeVal(docs.getMaxScore());
            writeList(docs);
        } else if (o instanceof VSearchDocument) {
            VSearchDocument doc = (VSearchDocument) o;
            out.writeByte(DOC);
            // Field names are written as untagged length-prefixed strings, which is why the DOC
            // and INPUTDOC branches of readVal use readStr for them.
            out.writeInt(doc.getFieldNames().size());
            for (String name : doc.getFieldNames()) {
                writeStr(name);
                writeVal(doc.getFieldValue(name));
            }
        } else if (o instanceof VSearchInputDocument) {
            VSearchInputDocument doc = (VSearchInputDocument) o;
            out.writeByte(INPUTDOC);
            out.writeInt(doc.getFieldNames().size());
            for (String name : doc.getFieldNames()) {
                writeStr(name);
                writeVal(doc.getFieldValue(name));
            }
        } else if (o instanceof Map) {
            out.writeByte(MAP);
            // Entries follow the map's own iteration order, and readVal rebuilds a LinkedHashMap,
            // so the decoded order matches the written order.
            out.writeInt(((Map<?, ?>) o).size());
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                writeVal(e.getKey());
                writeVal(e.getValue());
            }
        } else if (o instanceof Collection) {
            out.writeByte(LIST);
            writeList((Collection<?>) o);
        } else if (o instanceof Iterator) {
            // An Iterator has no size, so it is drained into a list first to get the count, which
            // uses up the iterator.
            List<Object> l = new ArrayList<Object>();
            for (Iterator<?> it = (Iterator<?>) o; it.hasNext();) {
                l.add(it.next());
            }
            out.writeByte(LIST);
            writeList(l);
        } else {
            return false;
        }
        return true;
    }

    private void writeList(Collection<?> c) throws IOException {
        out.writeInt(c.size());
        for (Object o : c) {
            writeVal(o);
        }
    }

    private void writeStr(String s) throws IOException {
        // The int prefix is the UTF-8 byte count, not the char count: "é" is one char but 2 bytes.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private String readStr() throws IOException {
        // A negative length makes the allocation throw NegativeArraySizeException, and a length
        // longer than the remaining data makes readFully throw EOFException.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private Object readVal() throws IOException {
        byte tag = in.readByte();
        switch (tag) {
        case NULL: return null;
        case STR: return readStr();
        case TRUE: return Boolean.TRUE;
        case FALSE: return Boolean.FALSE;
        // Numbers come back boxed at the width they were written, so a Short stays a Short.
        case INT: return in.readInt();
        case LONG: return in.readLong();
        case FLOAT: return in.readFloat();
        case DOUBLE: return in.readDouble();
        case SHORT: return in.readShort();
        case BYTE: return in.readByte();
        case DATE: return new Date(in.readLong());
        case BYTES: {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return b;
        }
        case STRARR: {
            String[] a = new String[in.readInt()];
            for (int i = 0; i < a.length; i++) {
                // The cast throws ClassCastException if an element decodes to anything but a
                // String or null.
                a[i] = (String) readVal();
            }
            return a;
        }
        case NAMEDLIST: {
            NamedList<Object> nl = new NamedList<Object>();
            for (int n = in.readInt(); n > 0; n--) {
                // Java evaluates the arguments left to right, so the name is read before its
                // value, which matches the order they were written.
                nl.add((String) readVal(), readVal());
            }
            return nl;
        }
        case MAP: {
            Map<Object, Object> m = new LinkedHashMap<Object, Object>();
            for (int n = in.readInt(); n > 0; n--) {
                m.put(readVal(), readVal());
            }
            return m;
        }
        case LIST: {
            int n = in.readInt();
            List<Object> l = new ArrayList<Object>(n);
            for (; n > 0; n--) {
                l.add(readVal());
            }
            return l;
        }
        case DOC: {
            VSearchDocument doc = new VSearchDocument();
            for (int n = in.readInt(); n > 0; n--) {
                // Names are read with readStr because the DOC branch of writeKnown writes them
                // without a tag.
                doc.setField(readStr(), readVal());
            }
            return doc;
        }
        case INPUTDOC: {
            VSearchInputDocument doc = new VSearchInputDocument();
            for (int n = in.readInt(); n > 0; n--) {
                doc.setField(readStr(), readVal());
            }
            return doc;
        }
        case DOCLIST: {
            VSearchDocumentList docs = new VSearchDocumentList();
            docs.setNumFound(in.readLong());
            docs.setStart(in.readLong());
            // maxScore is read as a tagged value, so NULL gives null and FLOAT gives a Float.
            docs.setMaxScore((Float) readVal());
            for (int n = in.readInt(); n > 0; n--) {
                docs.add((VSearchDocument) readVal());
            }
            return docs;
        }
        default:
            // Any other tag byte stops decoding with an IOException.
            throw new IOException("unknown javabin tag " + tag);
        }
    }
}
