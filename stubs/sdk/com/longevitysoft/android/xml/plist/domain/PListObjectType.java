/*
 * Stand-in for android-plist-parser's value types (see PListXMLParser).
 */
package com.longevitysoft.android.xml.plist.domain;

public enum PListObjectType {
    DICT, ARRAY, STRING, INTEGER, TRUE, FALSE
}
