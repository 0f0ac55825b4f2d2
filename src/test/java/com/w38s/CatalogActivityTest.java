package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.w38s.utils.CustomTypefaceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import id.konter.R;

@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {

    @Test
    public void toolbarIsActionBarWithUpAndFabShowsSnackbar() {
        CatalogActivity activity = Robolectric.setupActivity(CatalogActivity.class);
        ActionBar actionBar = activity.getSupportActionBar();
        assertNotNull(actionBar);
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());

        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        View text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertNotNull("snackbar shown", text);
        assertEquals("Replace with your own action", ((TextView) text).getText().toString());
    }

    @Test
    public void applyBoldTitleSpansTheTitleWithTheBoldTypeface() {
        CatalogActivity activity = Robolectric.setupActivity(CatalogActivity.class);
        MenuItem item = new PopupMenu(activity, null).getMenu().add("Keluar");
        activity.applyBoldTitle(item);
        Spanned title = (Spanned) item.getTitle();
        CustomTypefaceSpan[] spans = title.getSpans(0, title.length(), CustomTypefaceSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, title.getSpanStart(spans[0]));
        assertEquals(title.length(), title.getSpanEnd(spans[0]));
        android.text.TextPaint paint = new android.text.TextPaint();
        spans[0].updateDrawState(paint);
        Typeface bold = activity.getBoldTypeface();
        assertSame(bold, paint.getTypeface());
        assertSame(bold, activity.getBoldTypeface());
    }
}
