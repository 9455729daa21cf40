/*
 * Stand-in for android-plist-parser's object (see PListXMLParser): every plist value knows its
 * type. <true/> and <false/> are plain objects of this class.
 */
package com.longevitysoft.android.xml.plist.domain;

public class PListObject {

    private final PListObjectType type;

    public PListObject(PListObjectType type) {
        this.type = type;
    }

    public PListObjectType getType() {
        return type;
    }
}
