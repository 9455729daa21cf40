/*
 * Stand-in for the plist library's <array> (see com.c.a.b.a.c_2).
 */
package com.c.a.b.a.a;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class a_2 extends h implements Iterable<h> {

    private final List<h> items = new ArrayList<h>();

    public a_2() {
        super(i.ARRAY);
    }

    public void add(h item) {
        items.add(item);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<h> iterator() {
        return items.iterator();
    }
}
