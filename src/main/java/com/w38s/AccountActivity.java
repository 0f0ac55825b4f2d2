/*
 * Shows the signed-in user's account screen: a collapsing header, a bottom navigation bar, and two
 * tabs (menu and profile) in a ViewPager. onCreate builds the views and the two fragments, then
 * calls loadAccountData. That method sends one batched request for account details, the account
 * menu and the unread notification count, and copies the reply into a UserAccount, both fragments
 * and the header text views. The account field stays null until a reply with success true is
 * handled, and the edit action opens the editor only after that. The "animation" intent extra
 * chooses the enter and back transitions.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.w38s.account.AccountMenuFragment;
import com.w38s.account.AccountProfileFragment;
import com.blog.util.MessageUtil;
import com.blog.model.Session2;
import com.blog.model.UserAccount;
import com.w38s.utils.ApiClient;
import com.w38s.utils.MenuNavigator;

import id.konter.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends FontActivity {

    AccountProfileFragment profileFragment;
    AccountMenuFragment menuFragment;

    UserAccount account;

    TextView nameText;
    TextView phoneText;

    Context context;
    Session2 api;
    ApiClient networkHelper;
    CollapsingToolbarLayout collapsingToolbar;
    String transition;

    /**
     * Does a read-modify-write on the window's layout flags, so other flag bits are kept. For
     * example, on=false with FLAG_TRANSLUCENT_STATUS clears only that bit. setAttributes is
     * required for the change to take effect.
     */
    public void setWindowFlag(final int bits, boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * The account item is ignored because onCreate marks it as the current screen. Every other
     * item is passed to MenuNavigator with this activity's context.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() != R.id.navb_akun) MenuNavigator.navigate(context, item);
    }

    /**
     * The indexed keys requests[0] to requests[2] ask the "get" endpoint for three sections in one
     * call. The JSON reply holds each section under the same name.
     */
    private void loadAccountData() {
        final Map<String, String> params = api.getBaseParams();
        params.put("requests[0]", "account_details");
        params.put("requests[1]", "account_menu");
        params.put("requests[2]", "unread_notification_count");

        networkHelper.request(api.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String response) {
                // A null error body shows no message.
                if (response != null) {
                    MessageUtil.showMessage(context, response, false);
                }
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject res = new JSONObject(response);
                    // When success is false, the server's message is shown. A malformed reply or
                    // any missing key raises JSONException, which stops the remaining updates but
                    // keeps those already applied.
                    if (res.getBoolean("success")) {
                        JSONObject accountDetails = res.getJSONObject("account_details");
                        JSONObject accountDetailsResults = accountDetails.getJSONObject("results");

                        // The account is built before any view is updated, because
                        // menuFragment.setAccount needs it and the edit action checks it for null.
                        account = new UserAccount();
                        account.setId(accountDetailsResults.getInt("id"));//id
                        account.setUsername(accountDetailsResults.getString("username"));//username
                        account.setFullName(accountDetailsResults.getString("name"));//name
                        account.setEmail(accountDetailsResults.getString("email"));//email
                        account.setGender(accountDetailsResults.getString("gender"));//gender
                        account.setPhone(accountDetailsResults.getString("phone"));//phone
                        account.setAddress(accountDetailsResults.getString("address"));//address
                        account.setBalance(accountDetailsResults.getInt("balance"));//balance
                        account.setBalanceStr(accountDetailsResults.getString("balance_str"));//balance_str
                        account.setStatus(accountDetailsResults.getString("status"));//status
                        account.setType(accountDetailsResults.getString("type"));//type

                        // The nested "data" object holds the verification flags and OTP settings.
                        // Each key is read with a required getter, so a missing one aborts the
                        // update.
                        JSONObject data = accountDetailsResults.getJSONObject("data");
                        UserAccount.AccountData accountData = new UserAccount.AccountData();
                        accountData.setPhoneVerified(data.getBoolean("phone_verified"));
                        accountData.setEmailVerified(data.getBoolean("email_verified"));
                        accountData.setKtpVerified(data.getBoolean("ktp_verified"));
                        accountData.setOtpMethod(data.getString("otp"));
                        accountData.setLoginNotify(data.getBoolean("login_notify"));
                        accountData.setOrderVerifyPassword(data.getString("order_verify_password"));
                        account.setData(accountData);

                        account.setTotalTrx(accountDetailsResults.getInt("total_trx"));//total_trx
                        account.setRegDate(accountDetailsResults.getString("reg_date"));//reg_date

                        menuFragment.setAccount(account);

                        // The toolbar becomes the support action bar only when account data
                        // arrives, so the edit action from onCreateOptionsMenu is hosted on it
                        // from then on.
                        Toolbar toolbar = findViewById(R.id.toolbar);
                        toolbar.setTitle(accountDetailsResults.getString("name"));
                        setSupportActionBar(toolbar);

                        collapsingToolbar.setTitle(accountDetailsResults.getString("name"));
                        menuFragment.setBalance(accountDetailsResults.getString("balance_str"));
                        // total_trx is read here as a string and above with getInt. org.json
                        // converts the stored number either way.
                        menuFragment.setTransactionCount(accountDetailsResults.getString("total_trx"));

                        JSONObject menu = res.getJSONObject("account_menu");
                        JSONArray results = menu.getJSONArray("results");
                        menuFragment.populateMenu(results);

                        nameText.setText(accountDetailsResults.getString("name"));
                        phoneText.setText(accountDetailsResults.getString("phone"));

                        // The notification section is optional. If it is absent, the fragment's
                        // count is left unchanged.
                        if (res.has("unread_notification_count")) {
                            JSONObject notificationCount = res.getJSONObject("unread_notification_count");
                            int count = notificationCount.getInt("result");

                            menuFragment.setNotificationCount(count);
                        }

                        // The profile tab receives the raw strings from the same results object,
                        // not the UserAccount built above.
                        profileFragment.setFullName(accountDetailsResults.getString("name"));
                        profileFragment.setUsername(accountDetailsResults.getString("username"));
                        profileFragment.setEmail(accountDetailsResults.getString("email"));
                        profileFragment.setGender(accountDetailsResults.getString("gender"));
                        profileFragment.setAddress(accountDetailsResults.getString("address"));
                        profileFragment.setPhone(accountDetailsResults.getString("phone"));
                        profileFragment.setAccountStatus(accountDetailsResults.getString("status"));
                        profileFragment.setAccountType(accountDetailsResults.getString("type"));
                        profileFragment.setJoinDate(accountDetailsResults.getString("reg_date"));

                    } else
                        MessageUtil.showMessage(context, res.getString("message"), true);
                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);
        // The layout flags let content draw behind the status bar. Together with clearing the
        // translucent flag and setting a transparent colour, this lets the header show through the
        // status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        collapsingToolbar = findViewById(R.id.toolbar_layout);
        // A resource placeholder title is shown until loadAccountData replaces it with the user's
        // name.
        collapsingToolbar.setTitle(getString(R.string.dot3));

        collapsingToolbar.setCollapsedTitleTypeface(getBoldTypeface());
        collapsingToolbar.setExpandedTitleTypeface(getBoldTypeface());

        // The expanded title is transparent, so the name is visible only once the toolbar
        // collapses.
        collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);

        // A missing extra becomes "none", so the equals checks here and in onBackPressed never see
        // null. Only "left" triggers the custom animations.
        transition = getIntent().getStringExtra("animation");
        if (transition == null) transition = "none";
        if (transition.equals("left"))
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // These fields must be set before the fragments are built and before loadAccountData runs
        // at the end of onCreate.
        context = this;
        api = Session2.getInstance(this);
        networkHelper = new ApiClient(this);

        BottomNavigationView navigationView = findViewById(R.id.navigation_bottom);

        Menu menu_bottom = navigationView.getMenu();
        menu_bottom.findItem(R.id.navb_akun).setChecked(true);
        int size = menu_bottom.size();

        // Bold titles are applied to every top-level item and to each item of its submenu.
        for (int i = 0; i < size; i++) {
            MenuItem item = menu_bottom.getItem(i);
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    applyBoldTitle(subMenu.getItem(j));
                }
            }
            applyBoldTitle(item);
        }

        ViewPager viewPager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        // The fragments are kept in fields so the asynchronous callback can fill them. The adapter
        // hands out these same instances.
        menuFragment = new AccountMenuFragment(context);
        profileFragment = new AccountProfileFragment();

        nameText = findViewById(R.id.header);
        phoneText = findViewById(R.id.header2);

        // The order of addFragment calls sets the tab order: menu first, then profile.
        TabAdapter adapter = new TabAdapter(getSupportFragmentManager());
        adapter.addFragment(menuFragment, getResources().getString(R.string.menu));
        adapter.addFragment(profileFragment, getResources().getString(R.string.profile));
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Apply the bold typeface to the title text of every tab
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        // This assumes the TabLayout's first child is a strip holding one ViewGroup per tab. It
        // must run after setupWithViewPager has created those tabs.
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(getBoldTypeface(), Typeface.BOLD);
                }
            }
        }
        // The request starts last because its callback writes into the fragments and header views
        // created above.
        loadAccountData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single item is added without an id, and onOptionsItemSelected does not check ids.
        MenuItem menuItem = menu.add(getString(R.string.edit_profile));
        menuItem.setIcon(R.drawable.ic_edit_white_24dp);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item opens the editor once the account has loaded. Before then, the
        // selection falls through to the superclass. putExtra requires UserAccount to be
        // Serializable or Parcelable.
        if (account != null) {
            Intent intent = new Intent(context, EditProfileActivity.class);
            intent.putExtra("account", account);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back animation mirrors the entry: it slides left in, then right out.
        if (transition.equals("left"))
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Keeps two parallel lists in which index i holds the fragment and title for page i.
     * addFragment appends to both, which keeps them aligned. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
     */
    static class TabAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        // Page count
        @Override
        public int getCount() {
            return fragments.size();
        }

        // Page title
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        // Page fragment
        @Override
        public Fragment getItem(int position) {
            // Returns the pre-built instance. FragmentPagerAdapter calls this only when that
            // page's fragment is not already in the fragment manager.
            return fragments.get(position);
        }
    }

}
