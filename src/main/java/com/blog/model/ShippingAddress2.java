/*
 * Plain data holder with no logic: each field has one getter and one setter that store and return
 * it unchanged, with no checks. Any string may therefore be null, and any id zero, until it is
 * set.
 */
package com.blog.model;

import java.io.Serializable;

/**
 * A shipping address: a saved row of the shipping_address table, or the origin and destination
 * of a shipped transaction. Serializable as part of Transaction2.
 */
public class ShippingAddress2 implements Serializable {
    /**
     * An explicit stream id keeps serialized copies readable when fields are added or removed;
     * without it, an id derived from the class shape would change.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String receiverName;
    private String phone;
    /**
     * Ids and names are separate fields that the setters don't keep in step: setting provinceId
     * leaves province as it was, and the same holds for cityId and city.
     */
    private int provinceId;
    private String province;
    private int cityId;
    private String city;
    private String postalCode;
    private String address;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** Name of the receiver. */
    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
