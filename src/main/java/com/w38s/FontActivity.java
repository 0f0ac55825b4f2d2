/*
 * Base activity for screens whose text is drawn in custom fonts loaded from the app's assets.
 * onCreate installs a process-wide ViewPump with a Calligraphy interceptor, which sets the default
 * font from a string resource and reads a per-view font path attribute. attachBaseContext wraps
 * the context so that view inflation goes through ViewPump. The two typeface getters load their
 * fonts on first use and cache them for the activity instance; applyBoldTitle uses the bold one to
 * restyle a menu item's title.
 */
package com.w38s;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.w38s.utils.CustomTypefaceSpan;

import id.konter.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public abstract class FontActivity extends AppCompatActivity {
    private Typeface boldTypeface;
    private Typeface typeface;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Inflated views get their fonts only because the base context is wrapped here, before any
        // layout is set.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void applyBoldTitle(MenuItem menuItem) {
        SpannableString spannableTitle = new SpannableString(menuItem.getTitle());
        // The span covers the whole title, from 0 to its length. INCLUSIVE_INCLUSIVE means text
        // later inserted at either end also gets the bold font.
        spannableTitle.setSpan(
                new CustomTypefaceSpan("", getBoldTypeface()), 0, spannableTitle.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        );
        menuItem.setTitle(spannableTitle);
    }

    public Typeface getBoldTypeface() {
        // The asset is read only on the first call; later calls return the cached Typeface.
        if (boldTypeface != null) return boldTypeface;
        else {
            boldTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_bold));
            return boldTypeface;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath(getString(R.string.font))
                        .setFontAttrId(R.attr.fontPath)
                        .build()));
        // ViewPump.init replaces a static instance, so every FontActivity's onCreate reinstalls
        // the same configuration.
        ViewPump.init(builder.build());
    }

    /**
     * Makes the screen's own Toolbar its action bar (the theme has none).
     */
    public void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public Typeface getTypeface() {
        if (typeface != null) return typeface;
        else {
            typeface = Typeface.createFromAsset(getAssets(), getString(R.string.font));
            return typeface;
        }
    }
}
