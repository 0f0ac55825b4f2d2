package com.blog.model;

/**
 * A payment method (payments results, kept by Session2): its id in language (e.g. "balance",
 * "bank_bca"), its display name in currency, darkMode set when it cannot be chosen, and
 * notificationsEnabled set when its payment can be confirmed inside the app.
 */
public class Preferences {
    private String language;
    private String currency;
    /**
     * Read from the JSON "disabled" flag; a missing flag gives false, so the method can be picked.
     */
    private boolean darkMode;
    /**
     * Read from the JSON "confirm" flag; a missing flag gives false.
     */
    private boolean notificationsEnabled;

    /** Payment method id. */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /** Display name. */
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /** True when the method is unavailable and cannot be picked. */
    public boolean isDarkMode() {
        return darkMode;
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    /** True when a payment by this method can be confirmed in the app. */
    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }
}
