/*
 * Plain record: each field of the account and of its nested AccountData is stored and returned
 * unchanged by its own accessors, with no checks. Because AccountData is its own Serializable
 * class held in data, serializing an account writes its settings along with it. The login-notice
 * setting is the one place where reading differs from writing: it is set in the positive sense and
 * read back negated.
 */
package com.blog.model;

import java.io.Serializable;

/**
 * The signed-in user's account (account_details / account results), with its security
 * settings in data. Serializable: it goes to the settings and profile screens as the "account"
 * extra.
 */
public class UserAccount implements Serializable {
    /**
     * An explicit stream id keeps serialized accounts readable across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String username;
    private String fullName;
    private String email;
    private String gender;
    private String phone;
    private String address;
    /**
     * balance and balanceStr are separate fields; setting the number doesn't refresh the formatted
     * text, so the two are set together.
     */
    private int balance;
    private String balanceStr;
    private String status;
    private String type;
    /**
     * Null until setData is called, so readers of getData must check it before reading settings
     * from it.
     */
    private AccountData data;
    private int totalTrx;
    /**
     * Kept as text, not parsed.
     */
    private String regDate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    /** Balance, formatted. */
    public String getBalanceStr() {
        return balanceStr;
    }

    public void setBalanceStr(String balanceStr) {
        this.balanceStr = balanceStr;
    }

    /** Account status. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Account type. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Verification and security settings. */
    public AccountData getData() {
        return data;
    }

    public void setData(AccountData data) {
        this.data = data;
    }

    /** Number of transactions. */
    public int getTotalTrx() {
        return totalTrx;
    }

    public void setTotalTrx(int totalTrx) {
        this.totalTrx = totalTrx;
    }

    /** Registration date. */
    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    /** Verification state and security settings of an account. */
    public static class AccountData implements Serializable {
        /**
         * Needed on its own because the nested class is serialized as a separate object inside
         * UserAccount.
         */
        private static final long serialVersionUID = 1L;

        /**
         * These verification flags read false on a fresh instance until they are set.
         */
        private boolean phoneVerified;
        private boolean emailVerified;
        private boolean ktpVerified;
        private String otpMethod;
        /**
         * Stored in the positive sense but readable only negated, through isLoginNotifyOff.
         */
        private boolean loginNotify;
        private String orderVerifyPassword;

        public boolean isPhoneVerified() {
            return phoneVerified;
        }

        public void setPhoneVerified(boolean phoneVerified) {
            this.phoneVerified = phoneVerified;
        }

        public boolean isEmailVerified() {
            return emailVerified;
        }

        public void setEmailVerified(boolean emailVerified) {
            this.emailVerified = emailVerified;
        }

        public boolean isKtpVerified() {
            return ktpVerified;
        }

        public void setKtpVerified(boolean ktpVerified) {
            this.ktpVerified = ktpVerified;
        }

        /** Where login codes are sent: "sms", "email" or empty for none. */
        public String getOtpMethod() {
            return otpMethod;
        }

        public void setOtpMethod(String otpMethod) {
            // Stored as given; nothing here checks it against the values named on the getter.
            this.otpMethod = otpMethod;
        }

        /** True when no notice is sent on login. */
        public boolean isLoginNotifyOff() {
            // A fresh instance, where loginNotify defaults to false, reports true here; after
            // setLoginNotify(true) it reports false.
            return !loginNotify;
        }

        public void setLoginNotify(boolean loginNotify) {
            this.loginNotify = loginNotify;
        }

        /** Non-empty when orders are confirmed with the password. */
        public String getOrderVerifyPassword() {
            return orderVerifyPassword;
        }

        /**
         * Null until set, so a check for a non-empty value must handle null as well.
         */
        public void setOrderVerifyPassword(String orderVerifyPassword) {
            this.orderVerifyPassword = orderVerifyPassword;
        }
    }
}
