/*
 * Stand-in for the plist library's document (see com.c.a.b.a.c_2): it holds the root object.
 */
package com.c.a.b.a.a;

public class g {

    private final h root;

    public g(h root) {
        this.root = root;
    }

    public h a() {
        return root;
    }
}
