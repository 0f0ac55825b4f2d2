/*
 * Shows the user's notifications in three swipeable tabs and offers toolbar actions to mark them
 * all as read or to delete them on the server. onCreate fills a pager adapter with one fragment
 * per tab and bolds the tab labels. The menu handler calls markAllAsRead, or opens a dialog that
 * calls deleteNotifications with the chosen scope. Both server actions show a blocking loading
 * dialog and post the session's base parameters. On a true success flag, they restart this
 * activity so every tab reloads.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.w38s.widgets.LoadingDialog;
import com.w38s.widgets.LoadingDialog.LoadingDialogBuilder;
import com.blog.util.MessageUtil;
import com.w38s.f.NotificationsFragment;
import com.blog.model.Session2;
import com.w38s.utils.ApiClient;
import com.w38s.utils.Toaster;

import id.konter.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends FontActivity {

    /**
     * Set to this in onCreate and read by the dialog, toast and message calls, so those methods
     * must only run after onCreate.
     */
    Context context;

    /**
     * Keeps fragments and titles in two parallel lists. addFragment appends to both together, so
     * getItem and getPageTitle read the same index for one page. All pages are added in onCreate
     * before the adapter is set on the pager.
     */
    static class NotificationsPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        /**
         * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT is passed to the superclass constructor together
         * with the fragment manager.
         */
        NotificationsPagerAdapter(FragmentManager manager) {
            // With this behavior, only the page currently shown is moved to the resumed state;
            // neighbouring pages stay started.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside the added pages throws IndexOutOfBoundsException from the list.
            return titles.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Sends the delete request for the given scope, "all" or "already_read", and reports the
     * server's answer.
     */
    private void deleteNotifications(String type) {
        LoadingDialogBuilder builder = new LoadingDialogBuilder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        // The dialog cannot be dismissed by the user, so every callback path below dismisses it
        // before showing any result.
        final LoadingDialog dialog = builder.build();
        dialog.show();


        final Session2 _session = Session2.getInstance(context);
        Map<String, String> params = _session.getBaseParams();
        // Adds "type" to the map from getBaseParams(), so the request carries the session
        // defaults plus the chosen scope.
        params.put("type", type);
        new ApiClient(this).request(_session.getApiUrl("delete-notifications"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                dialog.dismiss();
                MessageUtil.showMessage(context, error, false);
            }

            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject jObject = new JSONObject(response);
                    // getBoolean throws JSONException if "success" is missing or not a boolean;
                    // the catch below then shows the parser's message.
                    boolean success = jObject.getBoolean("success");
                    if (success) {
                        Toaster.make(context, getString(R.string.all_notifications_deleted), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();

                        // Relaunching the same intent and finishing this instance replaces the
                        // screen, so the tab fragments are rebuilt with fresh data.
                        startActivity(getIntent());
                        finish();
                    } else {
                        // If the failure response has no "message" key, getString throws and the
                        // catch shows the exception text instead.
                        MessageUtil.showMessage(context, jObject.getString("message"), false);
                    }

                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Builds the scope-choice dialog from a layout with a radio group; only the confirm button
     * triggers a request.
     */
    private void showDeleteDialog() {
        View view = View.inflate(context, R.layout.notifications_delete_dialog, null);
        final RadioGroup group = view.findViewById(R.id.type);
        new MaterialAlertDialogBuilder(context)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new
                        DialogInterface.OnClickListener() {
                            // Left empty because the dialog button already closes the dialog on
                            // click.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any state other than the "all" button checked maps to "already_read",
                        // including no selection (id -1). For example, a checked id equal to
                        // R.id.all gives "all".
                        String type = group.getCheckedRadioButtonId() == R.id.all ? "all" : "already_read";
                        deleteNotifications(type);
                    }
                })
                .show();
    }

    /**
     * Same flow as deleteNotifications, but it sends only the base parameters to the mark-as-read
     * endpoint and shows a different success toast.
     */
    private void markAllAsRead() {
        LoadingDialogBuilder builder = new LoadingDialogBuilder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        final LoadingDialog dialog = builder.build();
        dialog.show();


        final Session2 _session = Session2.getInstance(context);
        Map<String, String> params = _session.getBaseParams();
        new ApiClient(this).request(_session.getApiUrl("notifications-mark-as-read"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                dialog.dismiss();
                MessageUtil.showMessage(context, error, false);
            }

            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject jObject = new JSONObject(response);
                    boolean success = jObject.getBoolean("success");
                    if (success) {
                        Toaster.make(context, getString(R.string.all_notifications_mark_as_read), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();

                        startActivity(getIntent());
                        finish();
                    } else {
                        MessageUtil.showMessage(context, jObject.getString("message"), false);
                    }

                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notifications_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        context = this;
        Session2.getInstance(this);
        ViewPager viewPager = findViewById(R.id.pager);

        TabLayout tabLayout = findViewById(R.id.tabs);

        NotificationsPagerAdapter adapter = new NotificationsPagerAdapter(getSupportFragmentManager());

        // Tabs appear in the order of these calls. Each fragment is paired with the title added
        // alongside it, so the first tab is titled "all".
        adapter.addFragment(new NotificationsFragment(this, 2), getString(R.string.all));

        adapter.addFragment(new NotificationsFragment(this, 0), getString(R.string.unread));

        adapter.addFragment(new NotificationsFragment(this, 1), getString(R.string.already_read));

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Reads TabLayout's internal layout: its first child holds one view per tab. The loop
        // bolds every TextView found directly inside each tab view. If any tab child is not a
        // ViewGroup, the casts throw ClassCastException.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two handled items return true to consume the click. Any other item, such as the up
        // button enabled in onCreate, goes to the superclass.
        if (item.getItemId() == R.id.mark_as_read) {
            markAllAsRead();
            return true;
        } else if (item.getItemId() == R.id.delete_all) {
            showDeleteDialog();
            return true;
        }


        return super.onOptionsItemSelected(item);

    }

}
