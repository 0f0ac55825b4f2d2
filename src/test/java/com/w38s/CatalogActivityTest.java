/*
 * Robolectric tests of CatalogActivity. The first checks that its toolbar is the action bar and
 * shows an up arrow, that the FAB shows a snackbar, and that up leaves for HomeActivity. The
 * second checks that applyBoldTitle spans a whole menu title with the activity's bold typeface.
 * ShadowNavigateUp stands in for the system's navigateUpTo, so an up click leaves a started intent
 * and a finish that the test can observe.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import id.konter.R;

@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {

    /** The system's part of going up: the parent activity comes to the front and this one closes. */
    @Implements(Activity.class)
    public static class ShadowNavigateUp extends ShadowActivity {
        /**
         * The activity this shadow is attached to, so the intent is started and the finish is done
         * on the real object.
         */
        @RealObject Activity activity;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            activity.startActivity(upIntent);
            activity.finish();
            // Returning true reports that the navigation was done, as the framework's method does
            // on success.
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowNavigateUp.class)
    public void toolbarIsActionBarWithUpAndFabShowsSnackbar() {
        CatalogActivity activity = Robolectric.setupActivity(CatalogActivity.class);
        ActionBar actionBar = activity.getSupportActionBar();
        assertNotNull(actionBar);
        // DISPLAY_HOME_AS_UP is one bit of the display options mask, so it is tested with a
        // bitwise AND.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());

        activity.findViewById(R.id.fab).performClick();
        // The snackbar shows through messages posted to the main looper, which must run before its
        // text view exists.
        ShadowLooper.idleMainLooper();
        View text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertNotNull("snackbar shown", text);
        assertEquals("Replace with your own action", ((TextView) text).getText().toString());

        // the up arrow leaves for the app's main screen
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        // The toolbar's navigation button is its ImageButton child; clicking it reaches
        // navigateUpTo through the shadow above.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applyBoldTitleSpansTheTitleWithTheBoldTypeface() {
        CatalogActivity activity = Robolectric.setupActivity(CatalogActivity.class);
        // A PopupMenu with no anchor serves only as a source of a Menu to add an item to.
        MenuItem item = new PopupMenu(activity, null).getMenu().add("Keluar");
        activity.applyBoldTitle(item);
        Spanned title = (Spanned) item.getTitle();
        CustomTypefaceSpan[] spans = title.getSpans(0, title.length(), CustomTypefaceSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, title.getSpanStart(spans[0]));
        assertEquals(title.length(), title.getSpanEnd(spans[0]));
        android.text.TextPaint paint = new android.text.TextPaint();
        // Applies the span to a fresh paint, so the typeface the span sets can be read back.
        spans[0].updateDrawState(paint);
        Typeface bold = activity.getBoldTypeface();
        assertSame(bold, paint.getTypeface());
        // A second call returns the same instance, so the bold typeface is created once and
        // reused.
        assertSame(bold, activity.getBoldTypeface());
    }
}
