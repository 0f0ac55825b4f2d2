package com.blog.model;

import java.io.Serializable;

/**
 * A voucher (one product item on sale) as the API returns it in vouchers, vouchers_by_id and
 * product_details. A non-zero shipping marks physical goods sent by courier. Serializable: it
 * goes to ProductDetailsActivity as the "productModel" extra.
 */
public class Transaction implements Serializable {
    /**
     * Fixed version id, so a "productModel" extra still reads back after compatible changes such
     * as an added field.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String code;
    private String name;
    private String imageThumbnail;
    /**
     * The price is held twice, as a number for arithmetic and as display text in priceStr; nothing
     * here keeps the two in step.
     */
    private int price;
    private String priceStr;
    /**
     * Zero means not shipped and any other value means shipped, so test shipping != 0 rather than
     * shipping == 1.
     */
    private int shipping;
    private String shippingFrom;
    private int weight;
    /**
     * The setters accept any pair, so a quantity check should read both bounds: minQty 1 and
     * maxQty 5 allow 1 to 5.
     */
    private int minQty;
    private int maxQty;
    /**
     * A String key, unlike the int providerId, so compare it with equals rather than ==.
     */
    private String productId;
    private int providerId;
    private String providerName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Thumbnail image URL. */
    public String getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    /** Formatted price. */
    public String getPriceStr() {
        return priceStr;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    /** Non-zero for physical goods that are shipped. */
    public int getShipping() {
        return shipping;
    }

    public void setShipping(int shipping) {
        this.shipping = shipping;
    }

    /** Origin shown for shipped goods. */
    public String getShippingFrom() {
        return shippingFrom;
    }

    public void setShippingFrom(String shippingFrom) {
        this.shippingFrom = shippingFrom;
    }

    /** Weight in grams. */
    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    /** Smallest quantity that can be ordered. */
    public int getMinQty() {
        return minQty;
    }

    public void setMinQty(int minQty) {
        this.minQty = minQty;
    }

    /** Largest quantity that can be ordered. */
    public int getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(int maxQty) {
        this.maxQty = maxQty;
    }

    /** Key of the product (Location2 city) the voucher belongs to. */
    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }
}
