/*
 * Holds one conference's settings as plain strings and one flag, filled field by field through
 * setters and read through getters, several of which return a field under another name. Nothing is
 * validated or converted: dates and coordinates stay text, and every field starts null, or false
 * for the flag, until its setter runs. The hashtags are kept as one joined string and split only
 * when read.
 */
package com.velrovia.apps.android.conference.lib.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One row of the conference table, as ConferenceDao.readConference fills it.
 */
public class Conference {

    private String uniqueId;

    private String name;

    private String shortName;

    /**
     * Kept as text exactly as read; nothing here parses or compares dates, so their format is
     * whatever the DAO stored.
     */
    private String startDate;

    private String endDate;

    private boolean sessionDatesFinalised;

    private String websiteUrl;

    private String twitterAccount;

    /**
     * The hashtags joined with "," as ConferenceDownloader stores them.
     */
    private String hashtag;

    private String street;

    private String zipCode;

    private String city;

    private String locationName;

    /**
     * Latitude and longitude stay strings; callers must parse them themselves.
     */
    private String locationLat;

    private String locationLong;

    private String imageUrl;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Returns the same value as getUniqueId, so the unique id doubles as the conference's key.
     */
    public String getKey() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * Another name for the start date; both getters return the same field.
     */
    public String getDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setSessionDatesFinalised(boolean sessionDatesFinalised) {
        this.sessionDatesFinalised = sessionDatesFinalised;
    }

    public boolean isDataLoaded() {
        return sessionDatesFinalised;
    }

    public boolean isFree() {
        return sessionDatesFinalised;
    }

    public boolean isEnded() {
        return sessionDatesFinalised;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public String getShareTag() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getTwitterHandle() {
        return twitterAccount;
    }

    public void setTwitterAccount(String twitterAccount) {
        this.twitterAccount = twitterAccount;
    }

    public List<String> getHashtags() {
        // Null or empty text gives a new, modifiable empty list; splitting "" would instead give a
        // list holding one empty string.
        if (hashtag == null || hashtag.isEmpty()) {
            return new ArrayList<String>();
        }
        // Arrays.asList returns a fixed-size list backed by the split array, so callers can't add
        // or remove tags. For example, "mlc27,mobile" gives [mlc27, mobile]. split drops trailing
        // empty parts, so "a,," gives [a], but a space after a comma stays part of the tag.
        return Arrays.asList(hashtag.split(","));
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getState() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getVenue() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLatitude() {
        return locationLat;
    }

    public void setLocationLat(String locationLat) {
        this.locationLat = locationLat;
    }

    public String getLongitude() {
        return locationLong;
    }

    public void setLocationLong(String locationLong) {
        this.locationLong = locationLong;
    }

    public String getFloorPlanUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
