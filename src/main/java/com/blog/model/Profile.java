package com.blog.model;

/**
 * A notification (notifications results): its id in age, the title in gender, the message in
 * phone, the link in email, the date in bio, and whether it is read (subscribed), asks for
 * feedback (legacyFlag) or is for the admin (verified).
 */
public class Profile {
    /**
     * Notification id as an int.
     */
    private int age;
    private String gender;
    private String phone;
    /**
     * Empty when the notification has no link, so check before opening it.
     */
    private String email;
    /**
     * False while the notification is unread.
     */
    private boolean subscribed;
    /**
     * Feedback request flag, independent of the read state in subscribed.
     */
    private boolean legacyFlag;
    /**
     * Admin flag, independent of the read and feedback flags.
     */
    private boolean verified;
    private String bio;

    /** Notification id. */
    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    /** Title. */
    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /** Message. */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** Link, or empty. */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** True once the notification is read. */
    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    /** True when the notification asks for feedback. */
    public boolean isLegacyFlag() {
        return legacyFlag;
    }

    public void setLegacyFlag(boolean legacyFlag) {
        this.legacyFlag = legacyFlag;
    }

    /** True when the notification is for the admin. */
    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /** Date. */
    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }
}
