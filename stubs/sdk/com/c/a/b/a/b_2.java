/*
 * Stand-in for the plist library's handler (see c_2): it keeps the plist the parser hands it.
 */
package com.c.a.b.a;

import com.c.a.b.a.a.g;

public class b_2 {

    private g plist;

    public void a(g plist) {
        this.plist = plist;
    }

    /**
     * The parsed plist, or null when nothing was parsed.
     */
    public g a() {
        return plist;
    }
}
