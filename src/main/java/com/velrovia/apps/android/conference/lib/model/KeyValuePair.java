/*
 * Mutable holder for one string key and one string value, filled through setters after the
 * no-argument constructor. Both fields start null.
 */
package com.velrovia.apps.android.conference.lib.model;

public class KeyValuePair {
    
    private String key;
    
    private String value;
    
    public KeyValuePair() {
        
    }

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
