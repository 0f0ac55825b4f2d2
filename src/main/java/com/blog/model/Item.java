package com.blog.model;

/**
 * A blog category (blog_category results): id, name in title, slug in description and the
 * number of posts in legacyCount.
 */
public class Item {
    /**
     * Numeric id; posts list their categories as text ids (Order.getItems), so compare through
     * String.valueOf.
     */
    private int id;
    private String title;
    private String description;
    private int legacyCount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** Category name. */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Category slug. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Number of posts in the category. */
    public int getLegacyCount() {
        return legacyCount;
    }

    public void setLegacyCount(int legacyCount) {
        this.legacyCount = legacyCount;
    }
}
