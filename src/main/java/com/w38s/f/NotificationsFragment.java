/*
 * Shows a paged list of notifications for one status in a swipe-refreshable list inside a nested
 * scroll view. onCreateView builds the views once, wires the click, scroll and refresh listeners,
 * then calls loadNotifications for page 1. Each reply turns the JSON results into Profile rows,
 * appends them to the adapter and records the server's page count. The paging fields are shared by
 * both scroll listeners, the refresh listener and the request callbacks; loading stays true from a
 * request's start until its reply, so no listener starts a second load while one is pending.
 */
package com.w38s.f;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.w38s.d.NotificationAdapter;
import com.blog.util.MessageUtil;
import com.blog.model.Profile;
import com.blog.model.Session2;
import com.w38s.utils.ApiClient;

import id.konter.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {

    private Session2 session;
    private View rootView;
    private NestedScrollView scrollView;
    private LinearLayoutManager layoutManager;
    private ApiClient httpClient;
    private NotificationAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;

    /**
     * Status code sent with every list request; it is also kept in the arguments so a re-created
     * instance can read it back.
     */
    private int status;
    /**
     * One-based number of the page last requested; it is stepped back when a later page fails.
     */
    private int currentPage;
    /**
     * Page count from the last successful reply; 0 until then, so the currentPage < totalPages
     * checks start no further load before the first answer.
     */
    private int totalPages;
    private boolean loading;
    /**
     * Allowed gap between the last visible row and the end of the list. With 1 and 20 rows, a load
     * starts once position 19 is visible, because 20 <= 19 + 1.
     */
    private int visibleThreshold;
    private int totalItemCount;
    private int lastVisibleItem;

    public NotificationsFragment() {
        // The system re-creates a fragment (rotation, process death) through this constructor;
        // the status comes back from the arguments and the rest is built in onCreateView.
        adapter = new NotificationAdapter();
        // resetPaging leaves loading true; the reply to the first request, started in
        // onCreateView, clears it.
        resetPaging();
    }

    /**
     * The status goes into the arguments as well as the field, because the no-argument constructor
     * used on re-creation only sees the arguments.
     */
    public NotificationsFragment(Activity activity, int status) {
        session = Session2.getInstance(getContext());
        httpClient = new ApiClient(activity);
        adapter = new NotificationAdapter();
        layoutManager = new LinearLayoutManager(getContext());
        resetPaging();
        this.status = status;
        Bundle arguments = new Bundle();
        arguments.putInt("status", status);
        setArguments(arguments);
    }

    /**
     * Asks the server to mark one notification read, then flips the row's read flag locally. The
     * position is the one captured at click time; the row is updated only when the same
     * notification still sits there when the answer arrives (a refresh may have reloaded the list).
     */
    private void markAsRead(int position, int id) {

        // A detached fragment sends nothing, since the request client is built from the activity.
        if(getActivity() == null) {
            return;
        }

        final Session2 session = Session2.getInstance(getContext());
        Map<String, String> params = session.getBaseParams();
        // The notification id travels next to the session's base parameters.
        params.put("id", String.valueOf(id));

        ApiClient apiClient = new ApiClient(getActivity());
        apiClient.request(session.getApiUrl("notifications-mark-as-read"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // All three tests must pass: the server reports success, the position is still
                    // inside the list, and the row there still has the same id (kept through
                    // setAge). After a refresh that loaded 3 rows, a click captured at position 5
                    // fails the range test and nothing changes.
                    if(json.getBoolean("success") && position < adapter.getItemCount() && adapter.getItem(position).getAge() == id) {
                        Profile profile = adapter.getItem(position);
                        // The subscribed flag holds is_already_read, so true marks the row as
                        // read.
                        profile.setSubscribed(true);
                        adapter.updateItem(profile, position);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored; the row stays unread, so a later tap sends the request again.
            @Override
            public void onError(String message) {

            }
        });

    }

    /**
     * Requests page currentPage for the stored status and appends its rows. Callers set
     * currentPage and loading first.
     */
    private void loadNotifications() {
        Map<String, String> params = session.getBaseParams();
        params.put("requests[notifications][status]", String.valueOf(status));
        params.put("requests[notifications][page]", String.valueOf(currentPage));
        httpClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {

                // Stops the pull-to-refresh spinner on every reply, whether or not the request
                // came from a refresh.
                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                // The full-screen progress layout only belongs to the first page; later pages use
                // the bottom progress bar.
                if(currentPage == 1) {
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // The page count is refreshed from every successful reply, so the scroll
                        // listeners see the server's latest value.
                        totalPages = json.getJSONObject("notifications").getInt("pages");
                        JSONArray jsonArray = json.getJSONObject("notifications").getJSONArray("results");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            Profile profile = new Profile();
                            // Fields are stored under unrelated Profile setters: id as age, title
                            // as gender, message as phone, link as email, is_already_read as
                            // subscribed, date as bio. The click handler and markAsRead read them
                            // back under the same names.
                            profile.setAge(jsonObject.getInt("id"));
                            profile.setGender(jsonObject.getString("title"));
                            profile.setPhone(jsonObject.getString("message"));
                            profile.setEmail(jsonObject.getString("link"));
                            profile.setSubscribed(jsonObject.getBoolean("is_already_read"));
                            profile.setLegacyFlag(jsonObject.getBoolean("is_feedback"));
                            profile.setVerified(jsonObject.getBoolean("is_for_admin"));
                            profile.setBio(jsonObject.getString("date"));
                            adapter.addItem(profile);
                        }
                        // The empty-info layout appears only when the first page is empty; an
                        // empty later page just adds nothing.
                        if(currentPage == 1 && jsonArray.length() == 0) {
                            rootView.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // On a server-reported failure no rows are added and the server's message
                        // is shown.
                        MessageUtil.showMessage(getContext(), json.getString("message"), false);
                    }
                } catch (JSONException exception) {
                    MessageUtil.showMessage(getContext(), exception.getMessage(), false);
                }
                // loading is cleared on every path, including a JSON error, so the listeners may
                // ask again.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                if(currentPage == 1) {
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    // A failed later page steps the counter back, so the next trigger asks for the
                    // same page again. If page 3 fails, currentPage returns to 2 and the next
                    // scroll raises it to 3 once more.
                    currentPage--;
                }
                MessageUtil.showMessage(getContext(), message, false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns paging to the first page. loading is set to true because a first-page request
     * follows: the initial load or a refresh.
     */
    private void resetPaging() {
        currentPage = 1;
        totalPages = 0;
        loading = true;
        visibleThreshold = 1;
        totalItemCount = 0;
        lastVisibleItem = 0;
    }

    /**
     * Builds the view only once; later calls return the cached rootView, so adapter rows and
     * paging survive the view being re-attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Return the already created view if available
        if (rootView != null) {
            return rootView;
        }

        // A re-created fragment builds what the other constructor would have
        if (httpClient == null) {
            session = Session2.getInstance(getContext());
            httpClient = new ApiClient(getActivity());
            layoutManager = new LinearLayoutManager(getContext());
            // Reads the status saved by the two-argument constructor.
            status = getArguments().getInt("status");
        }

        // Inflate a new view
        rootView = inflater.inflate(R.layout.notifications_fragment, container, false);

        // Setup references
        scrollView = rootView.findViewById(R.id.nestedScrollView);
        refreshLayout = this.rootView.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);

        // Setup recycler view
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Register a click listener on recycler view items
        adapter.setOnItemClickListener(new NotificationAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Get the profile
                final Profile profile = adapter.getItem(position);

                // Get the icon from recycler view
                ImageView imageView = layoutManager.findViewByPosition(position).findViewById(R.id.icon);

                View layout = View.inflate(getContext(), R.layout.dialog_text, null);

                // Add the icon to the builder layout
                ImageView icon = layout.findViewById(R.id.icon);
                // newDrawable from the constant state gives the dialog its own drawable instead of
                // reusing the row's instance.
                icon.setImageDrawable(imageView.getDrawable().getConstantState().newDrawable());

                // Set the other values to the builder layout
                TextView title = layout.findViewById(R.id.title);
                // Title, date and message are read back from the fields loadNotifications stored
                // them in.
                title.setText(profile.getGender());
                TextView subtitle = layout.findViewById(R.id.subtitle);
                subtitle.setText(profile.getBio());
                TextView message = layout.findViewById(R.id.message);
                message.setText(profile.getPhone());

                MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(view.getContext());
                alertBuilder.setView(layout);
                // The close button needs no action; the dialog dismisses itself when a button is
                // pressed.
                alertBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertBuilder.setNegativeButton(R.string.goto_page, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The email field holds the notification's link.
                        session.openUrl(profile.getEmail());
                    }
                });

                // show dialog
                alertBuilder.create().show();

                // The dialog opens for every row, but only an unread row sends the mark-as-read
                // request.
                if (!profile.isSubscribed()) {
                    markAsRead(position, profile.getAge());
                }
            }
        });

        // Register a scroll listener on the scroll view to load additional items
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // Check if scroll view is at the bottom end
                if(scrollY == view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight()) {

                    // Set pagination
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem  = layoutManager.findLastVisibleItemPosition();

                    // If there are more items and there are not loaded at the moment, load them
                    if(currentPage < totalPages && !loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        // loading is set before the post, so further scroll events in the same
                        // frame queue no second load.
                        loading = true;
                        progressBar.setVisibility(View.VISIBLE);
                        // The counter and request wait until after the progress bar is shown;
                        // fullScroll then brings the bar into view.
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {

                                // Scroll to position
                                scrollView.fullScroll(View.FOCUS_DOWN);

                                // Increase the page counter
                                currentPage += 1;

                                // Load next page
                                loadNotifications();
                            }
                        });
                    }
                }
            }
        });

        // Register a scroll listener on the recycler view to load additional items
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // If there are more items and there are not loaded at the moment, load them
                if(currentPage < totalPages && !loading) {

                    // The list is not taller than the scroll view
                    if(recyclerView.getHeight() <= scrollView.getHeight()) {

                        loading = true;
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {

                                // Scroll to position
                                scrollView.fullScroll(View.FOCUS_DOWN);

                                // Increase the page counter
                                currentPage += 1;

                                // Load next page
                                loadNotifications();
                            }
                        });
                    }
                }
            }
        });

        // Register a refresh listener on the swipe refresh layout
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh is refused while a page is loading; only the spinner is stopped.
                if(!loading) {

                    // Reset recycler view and paging
                    resetPaging();
                    // Rows are cleared before the request, so the first-page reply fills an empty
                    // list and hides the progress layout again.
                    adapter.clear();
                    rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);

                    // Load the notifications list
                    loadNotifications();
                } else {

                    // Stop the refresh animation
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // Load notifications
        loadNotifications();

        return rootView;
    }
}
