/*
 * Shows a paged, filtered list of transactions for one status, with a shimmer placeholder while
 * the first page loads and an empty-info layout when nothing comes back. onCreateView builds the
 * views and starts loadTransactions for page 1. The recycler scroll listener asks for the next
 * page near the end of the list, and swipe refresh or the refresh button go through resetList,
 * which swaps in a new adapter and starts again at page 1. Each reply is checked against the
 * adapter it was requested for, so replies for a replaced list are dropped. While a later page
 * loads, the activity's bottom navigation slides away and its progress bar shows; both are
 * restored by the reply.
 */
package com.w38s.f;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.w38s.d.TransactionAdapter;
import com.blog.util.MessageUtil;
import com.blog.model.SearchFilter;
import com.blog.model.Session2;
import com.blog.model.Transaction2;
import com.w38s.utils.ApiClient;

import id.konter.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsFragment extends Fragment {

    private Session2 session;
    /**
     * Request parameters for the latest call; loadTransactions rebuilds them from the session's
     * base parameters every time.
     */
    private Map<String, String> filterParams;
    private View rootView;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private TransactionAdapter adapter;
    private ShimmerFrameLayout shimmerLayout;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Status filter; the value "all" means no status parameter is sent.
     */
    private String status;
    /**
     * Search filter whose key, sid and date fields become request parameters when non-empty.
     */
    private SearchFilter filter;

    /**
     * One-based number of the page last requested; onError steps it back when a later page fails.
     */
    private int currentPage;
    /**
     * Page count from the last successful reply; 0 until then, so the scroll listener requests no
     * further page.
     */
    private int totalPages;
    private boolean loading;
    /**
     * With 1 and 10 rows, the next page is requested once position 9 is visible, since 10 <= 9 +
     * 1.
     */
    private int visibleThreshold = 1;
    private int lastVisibleItem;
    private int totalItemCount;

    public TransactionsFragment() {
        // The system re-creates a fragment (rotation, process death) through this constructor;
        // status and filter then come back from the arguments the other constructor sets.
    }

    /**
     * The filter is stored as a Serializable argument next to the status, so a re-created instance
     * can restore both in onCreateView.
     */
    public TransactionsFragment(String status, SearchFilter filter) {
        this.status = status;
        this.filter = filter;
        Bundle arguments = new Bundle();
        arguments.putString("status", status);
        arguments.putSerializable("filter", filter);
        setArguments(arguments);
    }

    /**
     * Requests page currentPage with the current filter and appends the reply to the adapter the
     * request was made for. Callers set currentPage; page 1 also resets the display to the
     * shimmer.
     */
    private void loadTransactions() {

        // A detached fragment sends nothing, since the request client is built from the activity.
        if(getActivity() == null) {
            return;
        }

        // Reset recycler view
        if(currentPage == 1) {
            // Guarded because resetList may already have started the shimmer.
            if(!shimmerLayout.isShimmerStarted()) {
                shimmerLayout.startShimmer();
            }
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }

        // Each filter is sent only when non-empty. filterParams is built anew for every call, so a
        // filter cleared since an earlier call is no longer sent.
        filterParams = session.getBaseParams();
        if(!filter.getKey().isEmpty()) {
            filterParams.put("requests[transactions][produk]", filter.getKey());
        }

        if(!filter.getSid().isEmpty()) {
            filterParams.put("requests[transactions][sid]", filter.getSid());
        }

        if(!filter.getFromDate().isEmpty()) {
            filterParams.put("requests[transactions][dari_tanggal]", filter.getFromDate());
        }

        if(!filter.getToDate().isEmpty()) {
            filterParams.put("requests[transactions][ke_tanggal]", filter.getToDate());
        }

        // Any status other than "all" is sent as is.
        if(!status.equals("all")) {
            filterParams.put("requests[transactions][status]", status);
        }

        // The page key is written on every call.
        filterParams.put("requests[transactions][page]", String.valueOf(currentPage));

        // The list this page is for: a refresh replaces the adapter, and a reply for a replaced
        // list is dropped.
        final TransactionAdapter listAdapter = adapter;
        // A new client is built for each request.
        final ApiClient httpClient = new ApiClient(getActivity());
        httpClient.request(session.getApiUrl("get"), filterParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {

                if(listAdapter != adapter) {
                    return;
                }

                // Stop the refresh
                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                // User is not loading
                loading = false;

                // Safety check
                if(getActivity() == null) {
                    return;
                }

                // Hide the shimmer
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);

                try {
                    JSONObject json = new JSONObject(response);
                    if(json.getBoolean("success")) {
                        JSONObject jsonObject = json.getJSONObject("transactions");
                        totalPages = jsonObject.getInt("pages");
                        JSONArray jsonArray = jsonObject.getJSONArray("results");
                        if(jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject entry = jsonArray.getJSONObject(i);
                                Transaction2 transaction = new Transaction2();
                                transaction.setId(entry.getInt("id"));
                                // Without a usable image field, the URL is built from the product
                                // id: product "abc" gives the session's full URL for
                                // "/assets/abc.png".
                                if(entry.has("image")) {
                                    String image = entry.getString("image");
                                    if(!image.isEmpty()) {
                                        transaction.setImage(image);
                                    } else {
                                        String product = entry.getJSONObject("product").getString("id");
                                        image = session.getFullUrl("/assets/" + product + ".png");
                                        transaction.setImage(image);
                                    }
                                } else {
                                    String product = entry.getJSONObject("product").getString("id");
                                    String image = session.getFullUrl("/assets/" + product + ".png");
                                    transaction.setImage(image);
                                }
                                // Provider and voucher must be nested objects; if one is missing,
                                // the JSONException ends the loop, and rows already added from
                                // this page stay in the list.
                                transaction.setProviderName(entry.getJSONObject("provider").getString("name"));
                                transaction.setVoucherName(entry.getJSONObject("voucher").getString("name"));
                                String customer;
                                // An empty customer_id falls back to the phone number.
                                if(!entry.getString("customer_id").isEmpty()) {
                                    customer = entry.getString("customer_id");
                                } else {
                                    customer = entry.getString("phone");
                                }
                                transaction.setCustomerId(customer);
                                transaction.setPriceStr(entry.getString("price_str"));
                                transaction.setStatus(entry.getString("status").toUpperCase());
                                transaction.setDate(entry.getString("date"));
                                // If is_success is present, all six state flags must be present
                                // too; if it is absent, all six default to false.
                                if(entry.has("is_success")) {
                                    transaction.setSuccess(entry.getBoolean("is_success"));
                                    transaction.setInProcess(entry.getBoolean("is_in_process"));
                                    transaction.setWaitingPayment(entry.getBoolean("is_waiting_payment"));
                                    transaction.setRefund(entry.getBoolean("is_refund"));
                                    transaction.setExpired(entry.getBoolean("is_expired"));
                                    transaction.setCancel(entry.getBoolean("is_cancel"));
                                } else {
                                    transaction.setSuccess(false);
                                    transaction.setInProcess(false);
                                    transaction.setWaitingPayment(false);
                                    transaction.setRefund(false);
                                    transaction.setExpired(false);
                                    transaction.setCancel(false);
                                }
                                // Here adapter is the same object as listAdapter, because replies
                                // for a replaced list were dropped above.
                                adapter.addItem(transaction);
                            }
                            // Only the first page switches the list in; later pages just append.
                            if(currentPage == 1) {
                                emptyLayout.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // An empty first page shows the empty info instead of the list.
                            if(currentPage == 1) {
                                recyclerView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // A server-reported failure on the first page shows the empty info, then
                        // the server's message.
                        if(currentPage == 1 && getContext() != null) {
                            recyclerView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        MessageUtil.showMessage(getContext(), json.getString("message"), true);
                    }
                } catch (JSONException e) {
                    if(currentPage == 1 && getContext() != null) {
                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    MessageUtil.showMessage(getContext(), e.getMessage(), false);
                }

                // Re-show the navigation
                if(currentPage > 1) {
                    BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
                    navigation.animate().translationY(0).alpha(1.0f).setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String message) {

                if(listAdapter != adapter) {
                    return;
                }

                // Stop the refresh
                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                // User is not loading
                loading = false;

                // Safety check
                if(getActivity() == null) {
                    return;
                }

                // A failed first page swaps the shimmer for the empty info.
                if(currentPage == 1 && getContext() != null) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }

                MessageUtil.showMessage(getContext(), message, false);

                // Re-show the navigation; the failed page is asked for again on the next scroll
                if(currentPage > 1) {
                    BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
                    navigation.animate().translationY(0).alpha(1.0f).setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    // If page 3 fails, currentPage returns to 2 and the next trigger raises it to
                    // 3 again.
                    currentPage--;
                }
            }
        });
    }

    /**
     * Restarts the list at page 1 with a fresh adapter; called by both swipe refresh and the
     * refresh button.
     */
    private void resetList() {

        // Reset pagination
        this.currentPage = 1;
        loading = false;
        // A totalPages of 0 keeps the scroll listener from requesting more while the first page is
        // pending, even though loading is false.
        totalPages = 0;
        lastVisibleItem = 0;
        totalItemCount = 0;

        // Hide the list and the empty info
        emptyLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        shimmerLayout.startShimmer();

        // Create new adapter
        adapter = new TransactionAdapter(session.getContext());

        // Reload the transactions list
        loadTransactions();

        // Reattach adapter to recycler view
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds the view once; later calls return the cached rootView with its rows and paging
     * intact.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get or create a view
        if(rootView != null) {
            return rootView;
        }

        // Reset pagination
        this.currentPage = 1;
        loading = false;
        totalPages = 0;
        lastVisibleItem = 0;
        totalItemCount = 0;

        // A re-created fragment takes its status and filter from its arguments
        if(status == null) {
            status = getArguments().getString("status");
            filter = (SearchFilter) getArguments().getSerializable("filter");
        }

        // Inflate the view
        rootView = inflater.inflate(R.layout.transactions_fragment, container, false);

        // Connect session with this view
        session = Session2.getInstance(getContext());

        // Find the swipe refresh layout
        refreshLayout = this.rootView.findViewById(R.id.swipeRefreshLayout);

        // Set request params
        filterParams = session.getBaseParams();

        // Handle shimmer
        shimmerLayout = rootView.findViewById(R.id.shimmer);

        // Handle recycler view
        recyclerView = rootView.findViewById(R.id.recyclerView);
        emptyLayout = rootView.findViewById(R.id.layoutInfo);

        // Setup adapter and load it with items
        adapter = new TransactionAdapter(session.getContext());
        // The adapter is created before the first request, so the callback's identity check
        // matches it when the reply comes back.
        loadTransactions();

        // Create a layout manager for the recycler view
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        // Setup the recycler view
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                // Safety check
                if(getActivity() == null) {
                    return;
                }

                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // No page is requested during a refresh, before the first reply (totalPages 0),
                // while one is pending, or before the end of the list is near.
                if(!refreshLayout.isRefreshing() && currentPage < totalPages && !loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    loading = true;

                    // Increase the pagination
                    currentPage += 1;

                    // Show the navigation progress animation
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                    // Hide the navigation
                    BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
                    // Slides the bottom navigation down by its own height, out of view; the reply
                    // slides it back to 0.
                    navigation.animate().translationY(navigation.getHeight()).alpha(1.0f).setListener(null);

                    // Load new transactions
                    loadTransactions();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetList();
            }
        });

        // The button starts the refresh spinner itself so it looks like a swipe refresh; the
        // first-page reply stops it through the isRefreshing check.
        this.rootView.findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.setRefreshing(true);
                resetList();
            }
        });

        return this.rootView;
    }
}
