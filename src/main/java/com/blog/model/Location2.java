package com.blog.model;

/**
 * A product of the shop's configuration (e.g. phone credit, electricity token), as kept by
 * Session2: the product key in city, its name in country, the label of the customer id field in
 * label (null when the product needs no customer id), the label of the provider field in zipCode,
 * the label of the voucher field in street, and its icon URL in icon.
 */
public class Location2 {
    /**
     * Matched exactly against the JSON "key" by Session2.getProductInfo.
     */
    private String city;
    private String country;
    /**
     * Null, not empty, marks a product without a customer id field: Session2.toProduct keeps JSON
     * null as null, while other missing fields become empty text.
     */
    private String label;
    private String zipCode;
    private String street;
    private String icon;

    /** Product key (e.g. "token_pln"). */
    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /** Product name. */
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /** Label of the customer id field, or null when no customer id is asked for. */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** Label of the provider field. */
    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /** Label of the voucher field. */
    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    /** Icon URL. */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
