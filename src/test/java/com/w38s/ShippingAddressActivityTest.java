/*
 * Runs one Robolectric test through the shipping address screen: adding an address, swipe delete
 * with undo, then deleting all. sari is logged in with location already refused, and
 * StartupActivity runs until it starts its next screen, so the regions stored there exist before
 * the address sheet opens. One writable database, opened when the test object is built, is shared
 * by the checks and closed at the end. The helpers move the paused main looper's clock forward so
 * delayed work runs.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.utils.DatabaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.time.Duration;

import id.konter.R;

public class ShippingAddressActivityTest extends ShopTestBase {
    /**
     * Opened for each test instance, and closed only when the test reaches its last step.
     */
    final SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();

    /**
     * idle(0) runs only what is due now. Larger values move the fake clock so posted delays and
     * animations run.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Opens the field's dropdown and lets it show, then clicks entry index of the newest list
     * popup.
     */
    static void pick(Dialog sheet, int id, int index) {
        ((AutoCompleteTextView) sheet.findViewById(id)).showDropDown();
        idle(0);
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(index);
    }

    /**
     * Twelve events 16 ms apart drag left to right 20 px below the first row's top. x runs from 5
     * to 5 + width, with i capped at 10 so the UP at i = 11 stays at full width. For a width of
     * 1080, x goes 5, 113, ..., 1085.
     */
    static void swipe(RecyclerView list) {
        float y = list.getChildAt(0).getTop() + 20;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, 5 + Math.min(i, 10) * list.getWidth() / 10f, y, 0));
        idle(1);
    }

    @Test
    public void addressAddedWithStartupRegionsSwipeUndoneThenAllDeleted() throws Exception {
        loginAs("sari", "sari12345");
        session().getPreferences().edit().putBoolean("share_location_rejected", true).apply();
        waitForStarted(launch(StartupActivity.class, new Intent()));
        ShippingAddressActivity screen = launch(ShippingAddressActivity.class, new Intent());
        screen.findViewById(R.id.fab).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.saveAddress).performClick();
        // Saving empty shows six errors in this order: two empty fields, province, city, the
        // 5-digit postal code, and one more empty field.
        assertTrue(visibleText(sheet.getWindow().getDecorView()).matches("(?s).*kosong.*kosong.*provinsi.*kota.*5 digit.*kosong.*"));
        // The second entry of each list is picked, and they are stored as province 10 and city
        // 445.
        pick(sheet, R.id.provinsi, 1);
        pick(sheet, R.id.kota, 1);
        String[] values = {"Sari Dewi", "+62 857-1234-5678", "57111", "Jl. Slamet Riyadi 1"};
        int[] fields = {R.id.name, R.id.phoneNumber, R.id.kodePos, R.id.alamat};
        for (int i = 0; i < 4; i++) ((TextView) sheet.findViewById(fields[i])).setText(values[i]);
        sheet.findViewById(R.id.saveAddress).performClick();
        // The save starts another activity, and relaunching the screen with that intent shows the
        // saved list.
        screen = launch(ShippingAddressActivity.class, waitForStarted(screen));
        // The phone number is shown with +62 replaced by 0 and its separators dropped.
        assertTrue(screenText(screen).contains("Sari Dewi\n085712345678\nJl. Slamet Riyadi 1, Kota Surakarta, Jawa Tengah 57111"));
        assertEquals("10/445", DatabaseUtils.stringForQuery(db, "select province_id || '/' || city_id from shipping_address", null));

        RecyclerView list = screen.findViewById(R.id.recyclerView);
        swipe(list);
        // The row leaves the adapter at once, before any undo.
        assertEquals(0, list.getAdapter().getItemCount());
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle(5);
        // The product is 1 only when both counts are 1, so either a missing row or a duplicate
        // fails.
        assertEquals(1, list.getAdapter().getItemCount() * DatabaseUtils.queryNumEntries(db, "shipping_address"));
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        ((MenuBuilder) toolbar.getMenu()).performItemAction(toolbar.getMenu().getItem(0), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "shipping_address"));
        db.close();
    }
}
