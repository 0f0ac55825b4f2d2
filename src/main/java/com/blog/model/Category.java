package com.blog.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A home-screen category or sub-category (main_page section "contents" / "sub_category").
 * An empty link means the category opens an order screen for the product key in its id
 * ("key" or "key/providerId"). Serializable: the sub-categories go to SubcategoryActivity as an
 * intent extra.
 */
public class Category implements Serializable {
    /**
     * Fixed because sub-category lists travel between activities as a serialized intent extra.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Either "key" or "key/providerId", so split it before looking the product up.
     */
    private String id;
    private String title;
    private String icon;
    private String link;
    /**
     * A concrete ArrayList keeps the whole tree serializable as an extra; null means no
     * sub-categories, so check before iterating.
     */
    private ArrayList<Category> subCategories;

    /** Product key, optionally followed by "/" and a provider id. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Icon URL. */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /** Link opened on click; empty for order categories. */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /** Nested categories, or null when there are none. */
    public ArrayList<Category> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(ArrayList<Category> subCategories) {
        this.subCategories = subCategories;
    }
}
