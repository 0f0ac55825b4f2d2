package com.blog.model;

import java.io.Serializable;

/**
 * A courier option of a shipped order (shipping_costs results, and the courier of a
 * transaction): the courier id in accountHolder, its name in branch, the cost in legacyCode and
 * as text in bankName, the estimated delivery time text in accountNumber and the amount to pay
 * with this courier in legacyFlag and as text in swiftCode. Serializable as part of Transaction2.
 */
public class BankAccount implements Serializable {
    /**
     * Fixed so a BankAccount serialized inside a Transaction2 still reads back after compatible
     * changes to this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Courier id kept as text because it is sent on as the shipping[courier_id] parameter.
     */
    private String accountHolder;
    private String branch;
    /**
     * Numeric cost; bankName carries the same cost as display text, so set both together.
     */
    private int legacyCode;
    private String bankName;
    private String accountNumber;
    /**
     * Numeric amount to pay; swiftCode is its display text and should change with it.
     */
    private int legacyFlag;
    private String swiftCode;

    /** Courier id, sent as shipping[courier_id]. */
    public String getAccountHolder() {
        return accountHolder;
    }

    public void setAccountHolder(String accountHolder) {
        this.accountHolder = accountHolder;
    }

    /** Courier name. */
    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    /** Shipping cost. */
    public int getLegacyCode() {
        return legacyCode;
    }

    public void setLegacyCode(int legacyCode) {
        this.legacyCode = legacyCode;
    }

    /** Shipping cost, formatted. */
    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    /** Estimated delivery time text. */
    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    /** Amount to pay with this courier. */
    public int getLegacyFlag() {
        return legacyFlag;
    }

    public void setLegacyFlag(int legacyFlag) {
        this.legacyFlag = legacyFlag;
    }

    /** Amount to pay with this courier, formatted. */
    public String getSwiftCode() {
        return swiftCode;
    }

    public void setSwiftCode(String swiftCode) {
        this.swiftCode = swiftCode;
    }
}
