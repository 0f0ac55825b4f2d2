package com.blog.model;

/**
 * A testimonial: one review of a voucher (voucher_reviews results) or the testimonial written
 * for a transaction. isUser is set when it was written by the signed-in user; timestamp is the
 * time of writing in Unix seconds.
 */
public class ReviewItem {
    private int id;
    private String name;
    private String phone;
    private String message;
    private String date;
    /**
     * True only for the signed-in user's own testimonial.
     */
    private boolean user;
    private boolean published;
    /**
     * Seconds, not milliseconds: multiply by 1000L before building a Date.
     */
    private int timestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /** True when the review was written by the signed-in user. */
    public boolean isUser() {
        return user;
    }

    public void setIsUser(boolean user) {
        this.user = user;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    /** Time of writing, in Unix seconds. */
    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
