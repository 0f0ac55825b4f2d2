package com.blog.model;

/**
 * A home banner: the image URL in key and the link opened on click in value (empty for none).
 */
public class KeyValuePair {
    private String key;
    /**
     * An empty value means the banner does nothing on click; check before opening.
     */
    private String value;

    /** Banner image URL. */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Link URL, empty when the banner has no click action. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
