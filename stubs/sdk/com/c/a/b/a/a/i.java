/*
 * Stand-in for the plist library's value types (see com.c.a.b.a.c_2).
 */
package com.c.a.b.a.a;

public enum i {
    DICT, ARRAY, STRING, INTEGER, TRUE, FALSE
}
