/*
 * Plain record with no logic: every field is stored and returned unchanged by its own accessor
 * pair, with no checks, so fields read null, zero or false until set. Serializing an instance also
 * writes the two nested ShippingAddress2 objects and the courier object, and Java serialization
 * throws NotSerializableException if any of them is not Serializable. Money appears only as
 * formatted text, so the class computes no amounts. The status flags are independent fields with
 * no rule tying them together.
 */
package com.blog.model;

import java.io.Serializable;

/**
 * A transaction of the signed-in user (transaction_details results, and the rows of the
 * transactions list): product, provider and voucher, payment, customer, price, status and its
 * flags, and for shipped goods the origin, destination and courier. Serializable: it goes to
 * ContactUsActivity as the "transaction" extra.
 */
public class Transaction2 implements Serializable {
    /**
     * An explicit stream id keeps older serialized instances readable across compatible field
     * changes; changing this value makes them fail to load.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String image;
    private String productType;
    private String productName;
    private int providerId;
    private String providerName;
    private int voucherId;
    private String voucherName;
    /**
     * Kept as text here, while Transaction holds weight as an int, so a value copied between the
     * two must be parsed or formatted.
     */
    private String weight;
    private String paymentCode;
    private String paymentLogo;
    private String paymentName;
    private String customerId;
    private String phone;
    /**
     * Only quantity is numeric; unitPrice and priceStr are formatted strings. Nothing here checks
     * that a quantity of 2 at a unit price of 10,000 comes with a priceStr of 20,000.
     */
    private int quantity;
    private String unitPrice;
    private String priceStr;
    private String date;
    /**
     * Set independently of the six boolean flags below and of statusCode; no setter updates any
     * other field.
     */
    private String status;
    private String serialNumber;
    private String statusInfo;
    private String expiredTime;
    /**
     * Six independent flags, and each setter changes only its own. More than one may be true at
     * once, or all may be false, so any reader that branches on them fixes its own order of
     * checks.
     */
    private boolean success;
    private boolean inProcess;
    private boolean waitingPayment;
    private boolean refund;
    private boolean expired;
    private boolean cancel;
    /**
     * The setters store the given reference, not a copy, so later changes to that ShippingAddress2
     * object show through this transaction, and one object may serve as both origin and
     * destination.
     */
    private ShippingAddress2 shippingFrom;
    private ShippingAddress2 shippingTo;
    private BankAccount courier;
    private String awbNumber;
    /**
     * Held apart from status: the delivery state and the transaction status are set and read
     * separately.
     */
    private String statusCode;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** Image URL. */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /** Key of the product (e.g. "token_pln"). */
    public String getProductType() {
        return productType;
    }

    /**
     * Stored as given; nothing here checks it against known product keys.
     */
    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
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

    public int getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(int voucherId) {
        this.voucherId = voucherId;
    }

    public String getVoucherName() {
        return voucherName;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    /** Payment method id (e.g. "bank_bca"). */
    public String getPaymentCode() {
        return paymentCode;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    /** Payment method logo URL. */
    public String getPaymentLogo() {
        return paymentLogo;
    }

    public void setPaymentLogo(String paymentLogo) {
        this.paymentLogo = paymentLogo;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }

    /** Customer id, or the phone number when the transaction has none. */
    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Held apart from customerId; setting either one leaves the other untouched.
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /** Price of one item, formatted. */
    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    /** Amount, formatted. */
    public String getPriceStr() {
        return priceStr;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /** Status text. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /** Further status text, or null. */
    public String getStatusInfo() {
        return statusInfo;
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
    }

    /** Payment deadline. */
    public String getExpiredTime() {
        return expiredTime;
    }

    /**
     * Kept as text; the expired flag is a separate field and isn't derived from this time.
     */
    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    public boolean isWaitingPayment() {
        return waitingPayment;
    }

    public void setWaitingPayment(boolean waitingPayment) {
        this.waitingPayment = waitingPayment;
    }

    public boolean isRefund() {
        return refund;
    }

    public void setRefund(boolean refund) {
        this.refund = refund;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Origin of shipped goods; null when nothing is shipped. */
    public ShippingAddress2 getShippingFrom() {
        return shippingFrom;
    }

    public void setShippingFrom(ShippingAddress2 shippingFrom) {
        this.shippingFrom = shippingFrom;
    }

    /** Destination of shipped goods. */
    public ShippingAddress2 getShippingTo() {
        return shippingTo;
    }

    public void setShippingTo(ShippingAddress2 shippingTo) {
        this.shippingTo = shippingTo;
    }

    public BankAccount getCourier() {
        return courier;
    }

    public void setCourier(BankAccount courier) {
        this.courier = courier;
    }

    /** Waybill number. */
    public String getAwbNumber() {
        return awbNumber;
    }

    public void setAwbNumber(String awbNumber) {
        this.awbNumber = awbNumber;
    }

    /** Delivery status. */
    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }
}
