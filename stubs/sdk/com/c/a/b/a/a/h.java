/*
 * Stand-in for the plist library's object (see com.c.a.b.a.c_2): every plist value knows its type.
 * <true/> and <false/> are plain objects of this class.
 */
package com.c.a.b.a.a;

public class h {

    private final i type;

    public h(i type) {
        this.type = type;
    }

    public i b() {
        return type;
    }
}
