package com.blog.model;

import java.util.ArrayList;

/**
 * A blog post (blog results): the title in date, the HTML content in reference, the slug in
 * legacyNote, the author in status, the thumbnail URL in customerName, the category ids in items,
 * the comment count in itemCount and the publication date in trackingNumber.
 */
public class Order {
    private int id;
    /**
     * Holds the post title; the publication date is in trackingNumber.
     */
    private String date;
    /**
     * Raw HTML, to be rendered as HTML rather than shown as plain text.
     */
    private String reference;
    private String legacyNote;
    private String status;
    private String customerName;
    /**
     * Category ids as text; compare with Item.getId() through String.valueOf.
     */
    private ArrayList<String> items;
    /**
     * Comment count from the server, unrelated to the size of items.
     */
    private int itemCount;
    private String trackingNumber;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** Post title. */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /** Post content (HTML). */
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /** Post slug. */
    public String getLegacyNote() {
        return legacyNote;
    }

    public void setLegacyNote(String legacyNote) {
        this.legacyNote = legacyNote;
    }

    /** Author name. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Thumbnail URL. */
    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    /** Ids of the blog categories of the post. */
    public ArrayList<String> getItems() {
        return items;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    /** Number of comments. */
    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    /** Publication date. */
    public String getTrackingNumber() {
        return trackingNumber;
    }

    public void setTrackingNumber(String trackingNumber) {
        this.trackingNumber = trackingNumber;
    }
}
