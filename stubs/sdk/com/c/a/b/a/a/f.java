/*
 * Stand-in for the plist library's <integer> (see com.c.a.b.a.c_2).
 */
package com.c.a.b.a.a;

public class f extends h {

    private final Integer value;

    public f(Integer value) {
        super(i.INTEGER);
        this.value = value;
    }

    public Integer a() {
        return value;
    }
}
