package com.blog.model;

/**
 * The date range of the balance history: the first day in title and the last day in subtitle,
 * each as "dd-MM-yyyy" text, or empty when that end of the range is open. A null value (an
 * intent extra that is not there) is kept as empty.
 */
public class DisplayInfo {
    private String title = "";
    private String subtitle = "";

    /** First day of the range, or empty. */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Null becomes empty so callers test isEmpty() for an open end without a null check.
        this.title = title == null ? "" : title;
    }

    /** Last day of the range, or empty. */
    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle == null ? "" : subtitle;
    }
}
