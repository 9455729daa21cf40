package com.velrovia.apps.android.conference.lib.constants;

/**
 * A tiny class containing a simple alphabet.
 */
public class Letters {
    /**
     * The leading space occupies index 0, so 'A' is at index 1 and 'Z' at index 26.
     */
    public static final CharSequence ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
}
