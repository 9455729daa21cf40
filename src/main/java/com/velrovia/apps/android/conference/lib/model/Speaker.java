/*
 * Speaker record identified by a unique id fixed at construction, with settable name, company,
 * details and image fields. details starts as an empty string and the other fields start null.
 */
package com.velrovia.apps.android.conference.lib.model;

public class Speaker {

    private String uniqueId;

    private String firstName;

    private String lastName;

    private String company;

    private String details = "";

    private String imageUrl;

    public Speaker(String uniqueId){
        this.uniqueId = uniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Joins first and last name with a space and trims the result, so an empty part leaves no
     * stray space. An unset part prints as null, so first name "Ann" with no last name gives "Ann
     * null".
     */
    public String getFullName() {
        return (firstName + " " + lastName).trim();
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String toString() {
        // Quoted dump of every field, with null fields shown as 'null'.
        return "Speaker{" +
                "uniqueId='" + uniqueId + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", company='" + company + '\'' +
                ", details='" + details + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                '}';
    }
}
