/*
 * Deprecated alias that adds no members and forwards both constructors to JavaBinCodec.
 */
package com.taobao.vsearch.common.util;

/**
 * @deprecated use {@link JavaBinCodec}
 */
@Deprecated
public class NamedListCodec extends JavaBinCodec {

    public NamedListCodec() {
    }

    public NamedListCodec(ObjectResolver resolver) {
        super(resolver);
    }

}
