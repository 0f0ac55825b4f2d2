package com.w38s.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.blog.model.Session2;
import com.blog.model.UserAccount;
import com.w38s.BalanceActivity;
import com.w38s.ContactUsActivity;
import com.w38s.NotificationsActivity;
import com.w38s.SettingsActivity;
import com.w38s.ShippingAddressActivity;
import com.w38s.StartupActivity;
import com.w38s.TransactionsActivity;
import com.w38s.VerificationsActivity;
import com.w38s.settings.SecurityActivity;

import id.konter.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "Menu" tab of the account screen: balance, transaction count, unread notification count,
 * the account's own screens and the menu entries the server sends in "account_menu".
 * The setters may be called before or after the view exists: each value is kept and shown when
 * the view is (re)built.
 */
public class AccountMenuFragment extends Fragment {

    private final Context context;
    private View rootView;

    private UserAccount account;
    private String balance;
    private String transactionCount;
    private JSONArray menu;
    private int notificationCount;

    /**
     * The context is kept for starting screens, inflating menu items and reaching the session.
     */
    public AccountMenuFragment(Context context) {
        this.context = context;
    }

    /**
     * Nothing is redrawn here: the account is read only when the security row is tapped.
     */
    public void setAccount(UserAccount account) {
        this.account = account;
    }

    public void setBalance(String balance) {
        this.balance = balance;
        showSummary();
    }

    public void setTransactionCount(String transactionCount) {
        this.transactionCount = transactionCount;
        showSummary();
    }

    /**
     * A count of zero or less hides the badge.
     */
    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
        showSummary();
    }

    public void populateMenu(JSONArray menu) {
        this.menu = menu;
        showMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is set before the stored values are drawn at the end of this method.
        rootView = inflater.inflate(R.layout.account_menu_fragment, container, false);

        openOnClick(R.id.balanceLayout, BalanceActivity.class);
        openOnClick(R.id.transactionLayout, TransactionsActivity.class);
        openOnClick(R.id.menuNotifications, NotificationsActivity.class);
        openOnClick(R.id.menuVerification, VerificationsActivity.class);
        openOnClick(R.id.menuShippingAddress, ShippingAddressActivity.class);
        openOnClick(R.id.menuSettings, SettingsActivity.class);
        openOnClick(R.id.menuContactUs, ContactUsActivity.class);
        rootView.findViewById(R.id.menuSecurity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The security screen shows the current settings of the loaded account, so it
                // opens only once the account has arrived.
                if (account != null) {
                    startActivity(new Intent(context, SecurityActivity.class).putExtra("account", account));
                }
            }
        });

        rootView.findViewById(R.id.menuLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After signing out the app starts over, which leads to the login screen.
                Session2.getInstance(context).logout();
                Intent intent = new Intent(context, StartupActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        showSummary();
        showMenu();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that setters called while there is no view only store their values until the
        // next onCreateView.
        rootView = null;
    }

    private void openOnClick(int viewId, final Class<?> activityClass) {
        rootView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, activityClass));
            }
        });
    }

    private void showSummary() {
        // Before the view exists, the values are only kept.
        if (rootView == null) return;
        // A null balance or count leaves the layout's own text in place.
        if (balance != null) ((TextView) rootView.findViewById(R.id.balance)).setText(balance);
        if (transactionCount != null) ((TextView) rootView.findViewById(R.id.transactionCount)).setText(transactionCount);
        TextView badge = rootView.findViewById(R.id.notificationCount);
        badge.setText(String.valueOf(notificationCount));
        badge.setVisibility(notificationCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Each server entry has a "label" and a "url" (relative to the shop's site or absolute); it is
     * opened the same way as the server entries of the home screen's drawer.
     */
    private void showMenu() {
        // Drawn only when both the view and the server menu are present, whichever arrives last.
        if (rootView == null || menu == null) return;
        LinearLayout menuLayout = rootView.findViewById(R.id.serverMenu);
        // Old entries are removed so that a new menu or a rebuilt view does not show entries
        // twice.
        menuLayout.removeAllViews();
        final Session2 session = Session2.getInstance(context);
        try {
            for (int i = 0; i < menu.length(); i++) {
                JSONObject entry = menu.getJSONObject(i);
                // Each entry's listener keeps its own url.
                final String url = entry.getString("url");
                TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.account_menu_item, menuLayout, false);
                item.setText(entry.getString("label"));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        session.openUrl(session.getFullUrl(url));
                    }
                });
                menuLayout.addView(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The section is hidden for an empty menu or when the first entry was malformed.
        menuLayout.setVisibility(menuLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
