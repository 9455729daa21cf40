/*
 * Stand-in for android-plist-parser's <integer> (see PListXMLParser).
 */
package com.longevitysoft.android.xml.plist.domain;

public class Integer extends PListObject {

    private final java.lang.Integer value;

    public Integer(java.lang.Integer value) {
        super(PListObjectType.INTEGER);
        this.value = value;
    }

    public java.lang.Integer getValue() {
        return value;
    }
}
