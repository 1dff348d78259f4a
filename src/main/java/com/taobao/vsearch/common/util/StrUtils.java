/*
 * Joins the items' String.valueOf forms with a one-character separator; [1, null, x] with ','
 * gives "1,null,x".
 */
package com.taobao.vsearch.common.util;

import java.util.List;

/**
 * String helpers.
 */
public class StrUtils {

    /**
     * The items' string forms joined by separator.
     */
    public static String join(List<?> items, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }
}
