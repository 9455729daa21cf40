/*
 * Stand-in for the plist library's <dict> (see com.c.a.b.a.c_2), keeping the keys in file order.
 */
package com.c.a.b.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class d_2 extends h {

    private final Map<String, h> entries = new LinkedHashMap<String, h>();

    public d_2() {
        super(i.DICT);
    }

    public Map<String, h> a() {
        return entries;
    }

    /**
     * The string under the key, or null when the key is missing or holds no string.
     */
    public k b(String key) {
        h value = entries.get(key);
        return value instanceof k ? (k) value : null;
    }

    public h c(String key) {
        return entries.get(key);
    }

    /**
     * The array under the key, or null when the key is missing or holds no array.
     */
    public a_2 d(String key) {
        h value = entries.get(key);
        return value instanceof a_2 ? (a_2) value : null;
    }
}
