package com.blog.model;

/**
 * A balance deposit (deposit_details results): the invoice id in imageUrl, the amount in
 * legacyCode and as text in name, the payment method id in categoryName, its logo URL in price
 * and its name in brand, the status text in unit, the payment deadline in sku, the date in
 * description, and the state flags (available = waiting for payment).
 */
public class Product {
    private int id;
    /**
     * Invoice id as text, not the numeric id field.
     */
    private String imageUrl;
    /**
     * Numeric amount; name holds the same amount formatted, so keep both in step.
     */
    private int legacyCode;
    private String name;
    /**
     * Same id as Preferences.getLanguage() of the payment methods Session2 stores.
     */
    private String categoryName;
    /**
     * Logo URL, which may be empty; check before loading an image.
     */
    private String price;
    private String brand;
    private String unit;
    private String sku;
    /**
     * One flag per deposit state: succeeded here, then processing, waiting for payment, refunded
     * and expired.
     */
    private boolean legacyPinned;
    private boolean legacyHidden;
    private boolean available;
    private boolean legacyLocked;
    private boolean legacyVisible;
    /**
     * Date of the deposit, distinct from the payment deadline in sku.
     */
    private String description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** Invoice id. */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /** Amount. */
    public int getLegacyCode() {
        return legacyCode;
    }

    public void setLegacyCode(int legacyCode) {
        this.legacyCode = legacyCode;
    }

    /** Amount, formatted. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Payment method id (e.g. "bank_bca"). */
    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /** Payment method logo URL, or empty. */
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /** Payment method name. */
    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    /** Status text. */
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /** Payment deadline. */
    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    /** True when the deposit succeeded. */
    public boolean isLegacyPinned() {
        return legacyPinned;
    }

    public void setLegacyPinned(boolean legacyPinned) {
        this.legacyPinned = legacyPinned;
    }

    /** True while the deposit is being processed. */
    public boolean isLegacyHidden() {
        return legacyHidden;
    }

    public void setLegacyHidden(boolean legacyHidden) {
        this.legacyHidden = legacyHidden;
    }

    /** True while the deposit waits for payment. */
    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** True when the deposit was refunded. */
    public boolean isLegacyLocked() {
        return legacyLocked;
    }

    public void setLegacyLocked(boolean legacyLocked) {
        this.legacyLocked = legacyLocked;
    }

    /** True when the deposit expired. */
    public boolean isLegacyVisible() {
        return legacyVisible;
    }

    public void setLegacyVisible(boolean legacyVisible) {
        this.legacyVisible = legacyVisible;
    }

    /** Date of the deposit. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
