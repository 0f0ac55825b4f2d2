package com.blog.model;

/**
 * One past purchase of a voucher (voucher_transactions results), for the "sold" list of a
 * product. isUser is set when the buyer is the signed-in user.
 */
public class Verification {
    /**
     * Not Serializable, unlike the other models here, so it cannot go into an intent extra as it
     * is.
     */
    private String name;
    private String phone;
    private String customerId;
    private String date;
    /**
     * The setter is named setIsUser and the getter isUser, so a bean-style mapper sees the two as
     * different property names.
     */
    private boolean user;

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

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /** True when the buyer is the signed-in user. */
    public boolean isUser() {
        return user;
    }

    public void setIsUser(boolean user) {
        this.user = user;
    }
}
