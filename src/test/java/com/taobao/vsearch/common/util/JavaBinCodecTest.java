/*
 * Sends values through JavaBinCodec and NamedListCodec by marshalling them into a byte array and
 * unmarshalling them back, and tests the NettyUtils helpers that copy content streams and encode
 * parameter lists. roundTrip is the shared path for every codec check. A check passes when the
 * decoded value equals the input; for a VSearchDocumentList the header fields are also compared
 * one by one.
 */
package com.taobao.vsearch.common.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.*;

import org.junit.Test;

import com.taobao.vsearch.common.VSearchDocument;
import com.taobao.vsearch.common.VSearchDocumentList;
import com.taobao.vsearch.common.VSearchInputDocument;
import com.taobao.vsearch.common.netty.NettyUtils;

public class JavaBinCodecTest {

    /**
     * The same codec instance both writes and reads the bytes.
     */
    private static Object roundTrip(JavaBinCodec codec, Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        codec.marshal(o, bos);
        return codec.unmarshal(new ByteArrayInputStream(bos.toByteArray()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void testRoundTrip() throws IOException {
        NamedList<Object> inner = new NamedList<Object>();
        inner.add("a", 1);
        // An entry with a null name is included, so nameless entries must survive the trip.
        inner.add(null, 2L);
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // The list holds every boxed number width, a boolean and a null, so each must be decoded
        // as the same boxed type for the values to compare equal.
        map.put("z", Arrays.asList("x", 1.5f, 2.5d, (short) 3, (byte) 4, true, null));
        map.put("a", inner);
        VSearchDocument doc = new VSearchDocument();
        doc.setField("id", "1");
        doc.setField("tags", Arrays.asList("t1", "t2"));
        VSearchDocumentList docs = new VSearchDocumentList();
        docs.setNumFound(42);
        docs.setStart(10);
        docs.setMaxScore(0.5f);
        docs.add(doc);
        VSearchInputDocument idoc = new VSearchInputDocument();
        idoc.setField("id", "2");
        idoc.setField("price", 9.5d);
        NamedList<Object> nl = new NamedList<Object>();
        // Two entries under the name k check that a repeated name is carried through the codec.
        nl.add("k", "v");
        nl.add("k", "w");
        nl.add("map", map);
        nl.add("date", new Date(123456789L));
        nl.add("docs", docs);
        nl.add("idoc", idoc);
        // Both codecs must decode the same nested payload; NamedListCodec fits in a JavaBinCodec
        // array, so it is a subclass.
        for (JavaBinCodec codec : new JavaBinCodec[] { new JavaBinCodec(), new NamedListCodec() }) {
            NamedList<Object> back = (NamedList<Object>) roundTrip(codec, nl);
            assertEquals(nl, back);
            // After the whole structure is compared, numFound, start and maxScore of the list are
            // also checked one at a time.
            VSearchDocumentList d = (VSearchDocumentList) back.get("docs");
            assertEquals(42, d.getNumFound());
            assertEquals(10, d.getStart());
            assertEquals(0.5f, d.getMaxScore(), 0f);
        }
        JavaBinCodec codec = new JavaBinCodec();
        assertArrayEquals(new String[] { "a", null }, (String[]) roundTrip(codec, new String[] { "a", null }));
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) roundTrip(codec, new byte[] { 1, 2 }));
        // An empty list that was never given a max score must come back with a null maxScore, not
        // 0.
        assertNull(((VSearchDocumentList) roundTrip(codec, new VSearchDocumentList())).getMaxScore());
        // An Iterator is written as its elements and read back as a List.
        assertEquals(Arrays.asList(1, 2), roundTrip(codec, Arrays.asList(1, 2).iterator()));
        // 70000 characters is more than 65535, so the length does not fit in 16 bits.
        String big = new String(new char[70000]);
        assertEquals(big, roundTrip(codec, big));
    }

    @Test
    public void testUnknownObject() throws IOException {
        // With no resolver, an unknown type such as StringBuilder comes back as its toString text.
        assertEquals("abc", roundTrip(new JavaBinCodec(), new StringBuilder("abc")));
        // The resolver replaces a StringBuilder with its length before it is written, so "abc"
        // arrives as 3.
        JavaBinCodec.ObjectResolver r = new JavaBinCodec.ObjectResolver() {
            public Object resolve(Object o, JavaBinCodec codec) {
                return o instanceof StringBuilder ? o.toString().length() : o;
            }
        };
        assertEquals(3, roundTrip(new NamedListCodec(r), new StringBuilder("abc")));
    }

    @Test
    public void testStreamsAndNettyUtils() throws IOException {
        ByteContentStream cs = new ByteContentStream(new byte[] { 5, 6, 7 });
        // Reading the same stream twice checks that it can be read again after the first copy.
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(new byte[] { 5, 6, 7 }, NettyUtils.contentStreamToBytes(cs, 1).toByteArray());
        }
        assertEquals(Long.valueOf(3), cs.getSize());
        NamedList<Object> nl = new NamedList<Object>();
        nl.add("q", "*:*");
        nl.add("fq", new String[] { "a", "b" });
        // A String[] value must still be an array after the parameters go through bytes and back.
        NamedList<Object> back = NettyUtils.bytesToParams(NettyUtils.paramsToBytes(nl, 0));
        assertEquals("*:*", back.get("q"));
        assertArrayEquals(new String[] { "a", "b" }, (String[]) back.get("fq"));
    }
}
