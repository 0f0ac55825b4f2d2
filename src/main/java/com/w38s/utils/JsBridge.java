package com.w38s.utils;

import android.app.Activity;

/**
 * The object that web pages shown in the app reach as "w38s" (addJavascriptInterface). Screens
 * that answer page requests subclass it and add their @JavascriptInterface methods.
 */
public class JsBridge {
    /**
     * The activity whose screen shows the page; subclasses act on that screen through it.
     */
    protected final Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }
}
