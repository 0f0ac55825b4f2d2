/*
 * Shows the user's balance and a three-tab transaction history, and lets the user send balance to
 * another account and filter the history by a date range. onCreate checks the session and reads
 * several values from the launching intent: an entry animation, an optional date range and an
 * optional request to open the send form. It then builds tabs that all hold one shared DisplayInfo
 * filter. Sending goes from the bottom-sheet form, through an optional GPS fix, to submitTransfer,
 * which posts to the send-balance API. After a successful transfer or a filter change, the
 * activity restarts itself with its own intent, so onCreate reads the new extras and cached
 * balance again.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.blog.util.MessageUtil;
import com.w38s.widgets.LoadingDialog;
import com.w38s.f.TransactionFragment;
import com.blog.model.DisplayInfo;
import com.blog.model.Session2;
import com.w38s.utils.ApiClient;
import com.w38s.utils.MenuNavigator;
import com.w38s.utils.Toaster;

import id.konter.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends FontActivity {
    /**
     * Session singleton supplying the token, user id, base request parameters, API URLs and the
     * shared preferences used below.
     */
    Session2 session;
    Context context;
    /**
     * Built lazily the first time a transfer starts and reused afterwards. Both send methods
     * create it if missing and show it only when it is not already showing, so calling one after
     * the other leaves a single dialog up.
     */
    LoadingDialog progressDialog;
    /**
     * Non-null only while a GPS request is pending. The fix callback and the timeout each set it
     * back to null, and each submits only while it is non-null, so a transfer is submitted once.
     */
    LocationListener locationListener;
    /**
     * Holds the history date range as dd-MM-yyyy text: the title is the from date and the subtitle
     * the to date. The same object is handed to every tab fragment and is edited live by the
     * filter sheet.
     */
    DisplayInfo filter;
    /**
     * Entry transition name from the intent: "right", "left", or "none" when the extra is absent.
     * onBackPressed plays the mirror transition.
     */
    String animation;

    /**
     * Parses dd-MM-yyyy text in the device locale to epoch milliseconds and returns 0 when the
     * text does not match; callers treat 0 as no date.
     */
    private long parseDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        try {
            return sdf.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
    @SuppressLint("MissingPermission")
    private void sendWithLocation(final String receiver, final String amount, final String note, final String password) {
        if (progressDialog == null) {
            LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context);
            builder.setMessage(getString(R.string.processing));
            builder.setCancelable(false);
            progressDialog = builder.build();
        }
        if (!progressDialog.isShowing()) progressDialog.show();

        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The listener removes itself first so later fixes cannot submit the same
                    // transfer again, and clearing the field stops the pending timeout from
                    // submitting too.
                    locationManager.removeUpdates(this);
                    locationListener = null;
                    // Coordinates are sent as decimal strings from the first fix received.
                    submitTransfer(receiver, amount, note, password, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {

                }

                @Override
                public void onProviderEnabled(String s) {

                }

                @Override
                public void onProviderDisabled(String s) {

                }
            };
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
            // The Handler binds to the looper of the calling thread, here the main thread, because
            // this method is reached from a button click.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null listener means the fix callback already submitted, so the timeout
                    // does nothing.
                    if (locationListener != null) {
                        locationManager.removeUpdates(locationListener);
                        locationListener = null;
                        submitTransfer(receiver, amount, note, password, "", "");
                    }
                }
            }, 5000); //timeout 5 seconds
        } else {
            submitTransfer(receiver, amount, note, password, "", "");
        }
    }

    /**
     * Posts the transfer using the session's base parameters plus receiver, amount, note,
     * password, latitude, longitude (empty strings when unknown) and submit=send. The progress
     * dialog is dismissed on both the error and the response path.
     */
    private void submitTransfer(String receiver, String amount, String note, String password, String latitude, String longitude) {
        if (progressDialog == null) {
            LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context);
            builder.setMessage(getString(R.string.processing));
            builder.setCancelable(false);
            progressDialog = builder.build();
        }
        if (!progressDialog.isShowing()) progressDialog.show();

        Map<String, String> params = session.getBaseParams();
        params.put("receiver", receiver);
        params.put("amount", amount);
        params.put("note", note);
        params.put("user_password", password);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("submit", "send");

        new ApiClient(this).request(session.getApiUrl("send-balance"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                MessageUtil.showMessage(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // On success, the returned balance_str is cached in preferences, where
                    // onCreate reads it into the balance header. The activity then restarts from
                    // its own intent with the animation cleared, so the new balance and history
                    // appear with no custom transition.
                    if (json.getBoolean("success")) {
                        Toaster.make(context, json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                        session.getPreferences().edit().putString("balance_str", json.getString("balance_str")).apply();
                        startActivity(getIntent().putExtra("animation", "")); //clear animation
                        finish();
                    } else {
                        // A false success flag shows the server's message and leaves the activity
                        // as it is; a malformed response shows the JSON parse error text.
                        MessageUtil.showMessage(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Opens the transfer form as a bottom sheet. Its buttons are wired in the show listener, once
     * the sheet view has been laid out.
     */
    private void showSendDialog() {
        final View sheetView = View.inflate(context, R.layout.send_balance_dialog, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(sheetView);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog sheetDialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
                // The peek height is set to the inflated view's height so the whole form shows
                // when it opens, instead of only the default peek.
                if (bottomSheet != null)
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());

                sheetView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sheetDialog.dismiss();
                    }
                });
                sheetView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Validation only checks lengths: the receiver needs at least 4
                        // characters, the amount at least 3 and the password at least 6. The note
                        // is optional and is sent as empty text when missing. All three checks
                        // run, so every bad field is flagged at once.
                        TextInputEditText user = sheetView.findViewById(R.id.user);
                        TextInputEditText amount = sheetView.findViewById(R.id.amount);
                        TextInputEditText note = sheetView.findViewById(R.id.note);
                        TextInputEditText password = sheetView.findViewById(R.id.password);
                        boolean error = false;
                        if (user.getText() == null || user.getText().length() < 4) {
                            ((TextInputLayout)user.getParent().getParent()).setError(getString(R.string.error_username_length));
                            error = true;
                        }
                        if (amount.getText() == null || amount.getText().length() < 3) {
                            ((TextInputLayout)amount.getParent().getParent()).setError(getString(R.string.error_transfer_amount));
                            error = true;
                        }
                        if (password.getText() == null || password.getText().length() < 6) {
                            ((TextInputLayout)password.getParent().getParent()).setError(getString(R.string.password_length_helper));
                            error = true;
                        }
                        if (!error) {
                            // From API 23, location is a runtime permission, so without fine
                            // location the transfer goes out at once with empty coordinates. Below
                            // API 23, the form always goes through sendWithLocation.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    submitTransfer(user.getText().toString(), amount.getText().toString(), note.getText() == null? "" : note.getText().toString(), password.getText().toString(), "", "");
                                    return;
                                }
                                sendWithLocation(user.getText().toString(), amount.getText().toString(), note.getText() == null? "" : note.getText().toString(), password.getText().toString());
                            } else {
                                sendWithLocation(user.getText().toString(), amount.getText().toString(), note.getText() == null? "" : note.getText().toString(), password.getText().toString());
                            }
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Opens the date-range sheet prefilled from filter. Apply restarts the activity with the
     * filter's current dates as s_from_date and s_to_date, and onCreate copies these into a new
     * filter. Reset restarts with both extras empty. Both buttons clear the animation extra and
     * dismiss the sheet before the restart.
     */
    private void showFilterDialog() {
        final View sheetView = View.inflate(context, R.layout.balance_filter_dialog, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(sheetView);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog sheetDialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null)
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());

                TextInputEditText sDate1 = sheetView.findViewById(R.id.sDate1);
                TextInputEditText sDate2 = sheetView.findViewById(R.id.sDate2);
                sDate1.setText(filter.getTitle());
                sDate2.setText(filter.getSubtitle());
                // Each date field opens a calendar picker instead of accepting typed text; its
                // label tells the picker which end of the range it edits.
                sDate1.setOnClickListener(new DatePickerListener(sDate1, getResources().getString(R.string.from_date)));
                sDate2.setOnClickListener(new DatePickerListener(sDate2, getResources().getString(R.string.to_date)));
                sheetView.findViewById(R.id.sClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sheetDialog.dismiss();
                    }
                });
                sheetView.findViewById(R.id.sButton1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sheetDialog.dismiss();
                        Intent intent = getIntent();
                        intent.putExtra("animation", ""); //clear animation
                        intent.putExtra("s_from_date", filter.getTitle());
                        intent.putExtra("s_to_date", filter.getSubtitle());
                        startActivity(intent);
                        finish();
                    }
                });
                sheetView.findViewById(R.id.sButton2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sheetDialog.dismiss();
                        Intent intent = getIntent();
                        intent.putExtra("animation", ""); //clear animation
                        intent.putExtra("s_from_date", "");
                        intent.putExtra("s_to_date", "");
                        startActivity(intent);
                        finish();
                    }
                });
                // The watchers are attached after the fields are prefilled, so only later changes,
                // such as picker results or clearing, are written into filter.
                sDate1.addTextChangedListener(new DateTextWatcher("s_from_date"));
                sDate2.addTextChangedListener(new DateTextWatcher("s_to_date"));
            }
        });
        dialog.show();
    }

    /**
     * Mirrors a date field's text into filter: the key s_from_date writes the title and s_to_date
     * writes the subtitle; any other key is ignored.
     */
    class DateTextWatcher implements TextWatcher {
        String key;
        DateTextWatcher(String key) {
            this.key = key;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (key) {
                case "s_from_date":
                    filter.setTitle(editable.toString());
                    break;
                case "s_to_date":
                    filter.setSubtitle(editable.toString());
                    break;
            }
        }
    }

    /**
     * Opens a CalendarView in a dialog for one date field. The label, compared with the from_date
     * string, decides whether the field is the start or the end of the range.
     */
    class DatePickerListener implements View.OnClickListener {
        TextInputEditText dateField;
        String label;

        DatePickerListener(TextInputEditText dateField, String label) {
            this.dateField = dateField;
            this.label = label;
        }
        @Override
        public void onClick(View view) {
            // Clearing the field first leaves it empty if the dialog is closed without a pick.
            // Through the attached DateTextWatcher, this also empties the matching filter value.
            dateField.setText("");
            long date = 0;
            final CalendarView calendar = new CalendarView(context);
            // Setting the maximum date to now keeps future days out of reach.
            calendar.setMaxDate(Calendar.getInstance().getTimeInMillis());
            if (label.equals(getResources().getString(R.string.from_date))) {
                if (!filter.getTitle().isEmpty()) {
                    date = parseDate(filter.getTitle());
                    if (date != 0) calendar.setDate(date);
                }
            } else {
                // For the to date, a parsable from date becomes the minimum so the range cannot
                // end before it begins. A result of 0 leaves no lower limit.
                date = parseDate(filter.getTitle());
                if (date != 0) calendar.setMinDate(date);
                if (!filter.getSubtitle().isEmpty()) {
                    date = parseDate(filter.getSubtitle());
                    if (date != 0) calendar.setDate(date);
                }
            }
            // The calendar is the dialog's only content and there are no buttons, so the dialog
            // closes either by a day pick or by dismissing it.
            final Dialog dialog = new MaterialAlertDialogBuilder(context).setTitle(label).setView(calendar).create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialogInterface) {
                    calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                        @Override
                        public void onSelectedDayChange(@NonNull CalendarView calendarView, int selectedYear, int selectedMonth, int selectedDay) {
                            // CalendarView months are zero-based, hence the +1. Day and month are
                            // padded to two digits to match parseDate's dd-MM-yyyy, so day 5 of
                            // month index 2 gives "05-03-" followed by the year. Picking a day
                            // closes the dialog at once.
                            String day = String.valueOf(selectedDay);
                            String month = String.valueOf(selectedMonth + 1);
                            String year = String.valueOf(selectedYear);
                            if (day.length() == 1) day = "0" + day;
                            if (month.length() == 1) month = "0" + month;
                            String date = day + "-" + month + "-" + year;
                            dateField.setText(date);
                            dialogInterface.dismiss();
                        }
                    });
                }
            });
            dialog.show();
        }
    }

    /**
     * Pager adapter backed by two parallel lists. addFragment appends to both, so a fragment and
     * its tab title share an index. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible
     * page's fragment reaches the resumed state.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter(@NonNull FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @NonNull
        @Override
        public Fragment getItem(final int position) {
            return fragments.get(position);
        }
    }

    /**
     * Handles bottom-bar item clicks. The balance item is ignored because this screen is already
     * showing; any other item is passed to MenuNavigator with this context.
     */
    public void menuClickListener(final MenuItem item) {
        if (item.getItemId() != R.id.navb_saldo) MenuNavigator.navigate(context, item);
    }

    /**
     * Plays the mirror of the entry transition: entering with "right" uses the right-in
     * animations, so leaving uses the left ones, and the reverse for "left". It runs after super,
     * which finishes the activity, so the override applies to that exit.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (animation.equals("right")) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else if (animation.equals("left")) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_activity);
        context = this;
        session = Session2.getInstance(this);
        // Without a token or user id, the activity finishes and opens the login screen, and the
        // rest of this setup is skipped.
        if (session.getToken().isEmpty() || session.getUserId().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            animation = getIntent().getStringExtra("animation");
            if (animation == null) animation = "none";
            if (animation.equals("right")) {
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            } else if (animation.equals("left")) {
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            }

            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ((TextView) findViewById(R.id.accountBalance)).setText(session.getPreferences().getString("balance_str", getString(R.string.dot3)));
            if (getIntent().getBooleanExtra("transfer", false)) {
                // The restarts below reuse this intent, so the extra is used up here; otherwise
                // the sheet would open again after a transfer or a filter change.
                getIntent().removeExtra("transfer");
                showSendDialog();
            }
            FloatingActionButton addBalance = findViewById(R.id.addBalance);
            addBalance.setColorFilter(Color.WHITE);
            addBalance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, DepositActivity.class));
                }
            });

            // The filter starts from the s_from_date and s_to_date extras that the filter sheet's
            // apply and reset buttons put on the intent before restarting.
            filter = new DisplayInfo();
            filter.setTitle(getIntent().getStringExtra("s_from_date"));
            filter.setSubtitle(getIntent().getStringExtra("s_to_date"));

            //navigation
            BottomNavigationView navigationView = findViewById(R.id.navigation_bottom);
            final Menu menu = navigationView.getMenu();
            MenuItem menuItem = menu.findItem(R.id.navb_saldo);
            menuItem.setChecked(true);
            // Applies the bold title to each top-level item and to every item of its submenu, if
            // it has one.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null && subMenu.size() > 0) {
                    for (int j = 0; j < subMenu.size(); j++) {
                        applyBoldTitle(subMenu.getItem(j));
                    }
                }
                applyBoldTitle(item);
            }

            ViewPager viewPager = findViewById(R.id.pager);
            TabLayout tabsLayout = findViewById(R.id.tabs);
            // The three tabs hold the same filter object and differ only in the type string passed
            // to TransactionFragment: "all", "debet" or "kredit".
            TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(new TransactionFragment("all", filter), getString(R.string.all));
            adapter.addFragment(new TransactionFragment("debet", filter), getString(R.string.debit));
            adapter.addFragment(new TransactionFragment("kredit", filter), getString(R.string.credit));
            viewPager.setAdapter(adapter);
            tabsLayout.setupWithViewPager(viewPager);
            //set typeface
            ViewGroup typefaceLayout = (ViewGroup) tabsLayout.getChildAt(0);
            int tabCount = typefaceLayout.getChildCount();
            for (int i = 0; i < tabCount; i++) {
                ViewGroup tabChild = (ViewGroup) typefaceLayout.getChildAt(i);
                for (int j = 0; j < tabChild.getChildCount(); j++) {
                    View child = tabChild.getChildAt(j);
                    if (child instanceof TextView) {
                        ((TextView) child).setTypeface(getBoldTypeface(), Typeface.BOLD);
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds two action items that always show in the toolbar. Send opens the same sheet as the
        // transfer extra in onCreate.
        MenuItem item = menu.add(getString(R.string.send_balance));
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_send_white);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSendDialog();
                return true;
            }
        });
        MenuItem menuItem = menu.add(getString(R.string.filter));
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The filter item uses a custom action view, so clicks are handled by the view's own
        // listener rather than the menu item's. Its badge is hidden when both filter dates are
        // empty, so a visible badge means a range is active.
        @SuppressLint("InflateParams") View actionView = View.inflate(context, R.layout.filter_menu_item, null);
        if (filter.getTitle().isEmpty() && filter.getSubtitle().isEmpty()) {
            actionView.findViewById(R.id.badge).setVisibility(View.GONE);
        }
        menuItem.setActionView(actionView);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });
        return true;
    }
}
