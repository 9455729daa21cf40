/*
 * Stand-in for android-plist-parser's <dict> (see PListXMLParser), keeping the keys in file order.
 * In this package String is the plist string, so Java's is named in full.
 */
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dict extends PListObject {

    private final Map<java.lang.String, PListObject> configMap = new LinkedHashMap<java.lang.String, PListObject>();

    public Dict() {
        super(PListObjectType.DICT);
    }

    public Map<java.lang.String, PListObject> getConfigMap() {
        return configMap;
    }

    /**
     * The string under the key, or null when the key is missing or holds no string.
     */
    public String getConfiguration(java.lang.String key) {
        PListObject value = configMap.get(key);
        return value instanceof String ? (String) value : null;
    }

    public PListObject getConfigurationObject(java.lang.String key) {
        return configMap.get(key);
    }

    /**
     * The array under the key, or null when the key is missing or holds no array.
     */
    public Array getConfigurationArray(java.lang.String key) {
        PListObject value = configMap.get(key);
        return value instanceof Array ? (Array) value : null;
    }
}
