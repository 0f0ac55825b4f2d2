package com.blog.model;

/**
 * A city of a province (see Wallet): its id and its name in label.
 */
public class Choice {
    /**
     * Filled with optInt, so a missing id reads as 0.
     */
    private int id;
    private String label;

    /** City id. */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** City name. */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
