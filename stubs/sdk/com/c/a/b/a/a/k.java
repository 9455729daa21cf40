/*
 * Stand-in for the plist library's <string> (see com.c.a.b.a.c_2).
 */
package com.c.a.b.a.a;

public class k extends h {

    private final String value;

    public k(String value) {
        super(i.STRING);
        this.value = value;
    }

    public String a() {
        return value;
    }
}
