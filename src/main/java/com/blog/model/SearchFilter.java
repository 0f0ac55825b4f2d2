package com.blog.model;

import java.io.Serializable;

/**
 * The search filter of the transactions list: the product key (key) and its display name
 * (name), the customer number (sid) and the date range. Every value is text and empty when
 * that filter is off; a null value (an intent extra that is not there) is kept as empty.
 * Serializable: it goes into the arguments of each TransactionsFragment.
 */
public class SearchFilter implements Serializable {
    /**
     * Fixed because the filter is serialized into each TransactionsFragment's arguments.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field starts empty, so an untouched filter is off without any null check.
     */
    private String key = "";
    private String name = "";
    private String sid = "";
    /**
     * Dates as text; an empty value leaves that end of the range open.
     */
    private String fromDate = "";
    private String toDate = "";

    /** Key of the product searched for, or empty for all products. */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key == null ? "" : key;
    }

    /** Name of the product searched for, as shown in the search form. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    /** Customer number searched for. */
    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid == null ? "" : sid;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate == null ? "" : fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate == null ? "" : toDate;
    }
}
