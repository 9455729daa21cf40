/*
 * Session summary for display, holding an id, text fields and an optional date. Identity depends
 * on the id alone, so equals and hashCode agree for two sessions with the same id whatever their
 * other fields hold.
 */
package com.velrovia.apps.android.conference.lib.model;

import android.content.res.Resources;

import com.velrovia.apps.android.conference.lib.utils.TimeUtil;

import java.util.Date;

public class Session {

    private long id;

    private String title;

    private String subtitle;

    private String handle;

    private String location;
    
    private Date date;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getSubtitle() {
        return subtitle;
    }
    
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        // Stores the handle with a leading @, so setHandle("abc") makes getHandle return "@abc",
        // and null becomes "@null".
        this.handle = "@"+handle;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
    
    /**
     * Private, so callers see the date only as text through formatDate.
     */
    private Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Returns TimeUtil's relative text for the date's epoch milliseconds, or an empty string when
     * no date was set.
     */
    public String formatDate(Resources res) {
        
        if (getDate() != null) {
            return TimeUtil.formatRelativeTime(res, getDate().getTime());
        } else {
            return "";
        }
    }
    
    @Override
    public int hashCode() {
        // Hashes the decimal text of the id, so id 42 hashes like "42", which stays consistent
        // with equals comparing ids.
        return String.valueOf(id).hashCode();
    }
    
    @Override
    public boolean equals(final Object object) {
        
        if (object instanceof Session) {
            Session session = (Session) object;
            return (id == session.getId()); 
        } else {
            return false;
        } 
    }
}
