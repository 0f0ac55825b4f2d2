package com.blog.model;

import java.util.ArrayList;

/**
 * A receipt to print for a transaction, as the server lays it out: title, subtitle and date at
 * the top, [label, value] rows, the serial number (or token) row and a footer.
 */
public class Receipt {
    private String date;
    private String title;
    private String subtitle;
    /**
     * Each row is a two-element array: index 0 the label, index 1 the value.
     */
    private ArrayList<String[]> items;
    /**
     * Label of the serial number or token row, printed together with serialValue.
     */
    private String serialLabel;
    private String serialValue;
    /**
     * Printed last, below the serial row.
     */
    private String footer;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /** Rows of the receipt, each {label, value}. */
    public ArrayList<String[]> getItems() {
        return items;
    }

    public void setItems(ArrayList<String[]> items) {
        this.items = items;
    }

    public String getSerialLabel() {
        return serialLabel;
    }

    public void setSerialLabel(String serialLabel) {
        this.serialLabel = serialLabel;
    }

    public String getSerialValue() {
        return serialValue;
    }

    public void setSerialValue(String serialValue) {
        this.serialValue = serialValue;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
