/*
 * Schedule row holding a type, a name and a detail, all set once by the constructor through
 * private setters, so the object cannot change afterwards.
 */
package com.velrovia.apps.android.conference.lib.model;

public class ScheduleEntry {

    private String type;

    private String name;

    private String detail;

    public ScheduleEntry(String type, String name, String detail) {
        setType(type);
        setName(name);
        setDetail(detail);
    }

    public String getType() {
        return type;
    }

    private void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getDetail() {
        return detail;
    }

    private void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * The comparison ignores case, so "Break" and "BREAK" both count. A null type returns false
     * because the literal is the receiver.
     */
    public boolean isBreak() {
        return "break".equalsIgnoreCase(getType());
    }
}
