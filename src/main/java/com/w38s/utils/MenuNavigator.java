package com.w38s.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.NotificationsActivity;
import com.w38s.TransactionsActivity;

import id.konter.R;

/**
 * Opens the screen of a bottom navigation item. The bar holds, from left to right, Home,
 * Favorites, Transactions, Balance and Account. The "animation" extra tells the new screen which
 * way to slide in: "left" when it lies to the right of the current one, "right" otherwise.
 * The items of Home's top bar (balance, notifications) open their screen above Home.
 */
public class MenuNavigator {
    /**
     * Order matches the bar from left to right. Indexes are compared to pick the slide direction,
     * so reordering changes the animations.
     */
    private static final Class<?>[] SCREENS = {
            HomeActivity.class,
            FavoritesActivity.class,
            TransactionsActivity.class,
            BalanceActivity.class,
            AccountActivity.class
    };

    public static void navigate(Context context, MenuItem item) {
        int target;
        int itemId = item.getItemId();
        // Top bar items open above the current screen. They get no animation extra, and the
        // current screen is not finished.
        if (itemId == R.id.navt_saldo) {
            context.startActivity(new Intent(context, BalanceActivity.class));
            return;
        } else if (itemId == R.id.navt_notification) {
            context.startActivity(new Intent(context, NotificationsActivity.class));
            return;
        }
        if (itemId == R.id.navb_home) {
            target = 0;
        } else if (itemId == R.id.navb_favorite) {
            target = 1;
        } else if (itemId == R.id.navb_transaksi) {
            target = 2;
        } else if (itemId == R.id.navb_saldo) {
            target = 3;
        } else if (itemId == R.id.navb_akun) {
            target = 4;
        } else {
            return;
        }

        // A context that is none of the tab screens counts as Home (index 0), so it is not
        // finished after the target starts.
        int current = 0;
        for (int i = 0; i < SCREENS.length; i++) {
            if (SCREENS[i].isInstance(context)) {
                current = i;
            }
        }
        if (current == target) {
            return;
        }

        Intent intent = new Intent(context, SCREENS[target]);
        // From Transactions (2) to Account (4) the extra is "left"; from there back to Favorites
        // (1) it is "right".
        intent.putExtra("animation", target > current ? "left" : "right");
        if (target == 0) {
            // Home is the root of the task: going back to it closes the screens above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        context.startActivity(intent);
        // Tabs other than Home replace each other, so Back from any tab leads to Home.
        if (current != 0 && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
