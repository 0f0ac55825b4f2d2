package com.blog.model;

import java.util.ArrayList;

/**
 * A province of the shipping regions (kept by Session2): its name in currency, its id in
 * balance and its cities in options.
 */
public class Wallet {
    private String currency;
    private int balance;
    /**
     * Null until set, so code that walks the cities should check for null. Not Serializable, so a
     * Wallet cannot go into an intent extra.
     */
    private ArrayList<Choice> options;

    /** Province name. */
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /** Province id. */
    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    /** Cities of the province. */
    public ArrayList<Choice> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<Choice> options) {
        this.options = options;
    }
}
