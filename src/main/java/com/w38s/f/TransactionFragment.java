/*
 * Loads the balance history from the API into a RecyclerView one page at a time. The next page is
 * requested when the last row scrolls into view, and the list starts over on swipe-to-refresh or
 * the refresh button. The scroll listener, reload and the reply callbacks share the paging state
 * (currentPage, totalPages, loading): loadHistory sets loading, finishLoading clears it, and only
 * a page 1 reply decides whether the list or the empty layout shows. The type and date filter are
 * set at construction and copied into the arguments, so a restored fragment rebuilds the same
 * query in onCreateView.
 */
package com.w38s.f;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blog.model.DisplayInfo;
import com.blog.model.Session2;
import com.blog.util.MessageUtil;
import com.w38s.utils.ApiClient;

import id.konter.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one paged list of balance changes (the balance history). The type is "all", "debet" or
 * "kredit"; the filter's title and subtitle are the from- and to-date ("dd-MM-yyyy", or "" for no
 * bound). Each page comes from "get" with requests[balance_history][...].
 */
public class TransactionFragment extends Fragment {

    private Session2 session;
    private String type;
    /**
     * The title is the from-date and the subtitle the to-date; an empty string leaves that bound
     * out of the request.
     */
    private DisplayInfo filter;

    private View rootView;
    private RecyclerView recyclerView;
    private View progressLayout;
    private View emptyLayout;
    private SwipeRefreshLayout refreshLayout;
    private HistoryAdapter adapter;

    /**
     * The page last requested, counting from 1. totalPages comes from the latest successful reply
     * and stays 0 until one arrives, which keeps the scroll listener from asking for page 2 too
     * early.
     */
    private int currentPage;
    private int totalPages;
    /**
     * True from the start of loadHistory until a reply or error arrives; while it is set, both
     * scroll paging and reload are held back.
     */
    private boolean loading;

    /**
     * The fragment manager uses this constructor when it restores a tab; the type and dates then
     * come back from the arguments.
     */
    public TransactionFragment() {
    }

    public TransactionFragment(String type, DisplayInfo filter) {
        this.type = type;
        this.filter = filter;
        // These arguments are the only way the no-arg constructor path gets the type and dates
        // back after the system recreates the fragment.
        Bundle arguments = new Bundle();
        arguments.putString("type", type);
        arguments.putString("from_date", filter.getTitle());
        arguments.putString("to_date", filter.getSubtitle());
        setArguments(arguments);
    }

    private void loadHistory() {
        // Without an activity there is nothing to build the HTTP client from.
        if (getActivity() == null) {
            return;
        }
        loading = true;

        // The balance_history keys are added to the session's base params. For example, type
        // "kredit" with a from-date and an empty to-date sends type, dari_tanggal and page, but no
        // ke_tanggal.
        Map<String, String> params = session.getBaseParams();
        params.put("requests[balance_history][type]", type);
        if (!filter.getTitle().isEmpty()) {
            params.put("requests[balance_history][dari_tanggal]", filter.getTitle());
        }
        if (!filter.getSubtitle().isEmpty()) {
            params.put("requests[balance_history][ke_tanggal]", filter.getSubtitle());
        }
        // currentPage has already been advanced by the scroll listener, or reset to 1 by reload or
        // onCreateView, before this runs.
        params.put("requests[balance_history][page]", String.valueOf(currentPage));

        new ApiClient(getActivity()).request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // finishLoading runs before the activity check, so the loading flag is cleared
                // even when the screen has gone away.
                finishLoading();
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONObject history = json.getJSONObject("balance_history");
                        // totalPages is refreshed on every page, so the scroll listener's limit
                        // follows the server; for example, "pages": 3 on page 1 allows pages 2 and
                        // 3 to be requested.
                        totalPages = history.getInt("pages");
                        JSONArray results = history.getJSONArray("results");
                        for (int i = 0; i < results.length(); i++) {
                            // Rows are appended, so each page extends the list below the rows
                            // already loaded.
                            adapter.addItem(results.getJSONObject(i));
                        }
                        // Only the first page chooses between the list and the empty notice; an
                        // empty later page leaves the loaded rows as they are.
                        if (currentPage == 1) {
                            boolean empty = results.length() == 0;
                            emptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
                            recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
                        }
                    } else {
                        // A reply with success false shows the server's message and, on page 1,
                        // the empty layout.
                        showFirstPageEmpty();
                        MessageUtil.showMessage(getContext(), json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // A reply that is not the expected JSON is handled like a failed reply, and
                    // the parser's message is shown.
                    showFirstPageEmpty();
                    MessageUtil.showMessage(getContext(), e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                finishLoading();
                if (getActivity() == null) {
                    return;
                }
                // A failed later page rolls the counter back, so the next scroll asks again.
                if (currentPage > 1) {
                    currentPage--;
                } else {
                    // A failure on page 1 leaves no rows, so the empty layout replaces the list.
                    showFirstPageEmpty();
                }
                MessageUtil.showMessage(getContext(), message, false);
            }
        });
    }

    /** Stops every loading indicator once a reply (or an error) has come. */
    private void finishLoading() {
        loading = false;
        // The swipe spinner is only running when the request came from a pull gesture.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        progressLayout.setVisibility(View.GONE);
        if (getActivity() != null) {
            // The activity's progress bar is the one the scroll listener shows while a later page
            // loads.
            getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    private void showFirstPageEmpty() {
        // Pages after the first keep the rows already shown, so only a page 1 failure hides the
        // list.
        if (currentPage == 1) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /** Starts over from page 1 with an empty list. */
    private void reload() {
        // A reload while a page is loading is dropped, so a late reply can't land in a cleared list.
        if (loading) {
            // No request follows, so the spinner that the swipe gesture started has to be stopped
            // here.
            refreshLayout.setRefreshing(false);
            return;
        }
        currentPage = 1;
        // A totalPages of 0 blocks scroll paging until the new first page reports its page count.
        totalPages = 0;
        adapter.clear();
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        if (!refreshLayout.isRefreshing()) {
            // After a swipe the refresh spinner is already showing, so the centre progress layout
            // only appears for a button press.
            progressLayout.setVisibility(View.VISIBLE);
        }
        loadHistory();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept, so paging state and rows survive tab switches.
        if (rootView != null) {
            return rootView;
        }

        // The filter is still null when the no-arg constructor ran, so the type and both dates are
        // rebuilt from the arguments.
        if (filter == null && getArguments() != null) {
            type = getArguments().getString("type");
            filter = new DisplayInfo();
            filter.setTitle(getArguments().getString("from_date"));
            filter.setSubtitle(getArguments().getString("to_date"));
        }

        rootView = inflater.inflate(R.layout.balance_history_fragment, container, false);
        session = Session2.getInstance(getContext());
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        progressLayout = rootView.findViewById(R.id.progressLayout);
        emptyLayout = rootView.findViewById(R.id.layoutInfo);

        adapter = new HistoryAdapter();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                if (getActivity() == null) {
                    return;
                }
                // The next page is asked for when the last row comes into view.
                int itemCount = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // For example, with 20 rows the last visible position 19 meets 20 - 1, and on page
                // 1 of 3 this requests page 2.
                if (!loading && !refreshLayout.isRefreshing() && currentPage < totalPages && lastVisible >= itemCount - 1) {
                    // The counter moves before the request so loadHistory sends the new page
                    // number; onError moves it back if that page fails.
                    currentPage += 1;
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    loadHistory();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        rootView.findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });

        // The first load of a new view; later visits return the kept rootView before reaching this
        // point.
        currentPage = 1;
        totalPages = 0;
        loadHistory();
        return rootView;
    }

    /**
     * Rows of the balance history, one JSON entry each: description, date, the signed amount
     * (red for "debet", green for "kredit") and the balance after the change.
     */
    static class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
        /**
         * Entries stay as raw JSON and are read with optString, so a missing key shows as empty
         * text instead of throwing.
         */
        private final ArrayList<JSONObject> items = new ArrayList<>();

        void addItem(JSONObject entry) {
            items.add(entry);
            notifyItemInserted(items.size() - 1);
        }

        void clear() {
            items.clear();
            // Every position goes away at once, so the whole data set is reported changed.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.balance_history_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            JSONObject entry = items.get(position);
            // Any type other than "debet", a missing type included, is shown as a credit.
            boolean debit = entry.optString("type").equals("debet");
            holder.description.setText(entry.optString("description"));
            holder.date.setText(entry.optString("date"));
            holder.amount.setText((debit ? "- " : "+ ") + entry.optString("amount_str"));
            holder.amount.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                    debit ? R.color.balance_debit : R.color.balance_credit));
            holder.type.setText(debit ? R.string.debit : R.string.credit);
            // The balance_after string carries a {BALANCE} placeholder, which is replaced by the
            // entry's balance_str.
            holder.balance.setText(holder.itemView.getContext().getString(R.string.balance_after)
                    .replace("{BALANCE}", entry.optString("balance_str")));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView description;
            TextView date;
            TextView amount;
            TextView type;
            TextView balance;

            ViewHolder(View view) {
                super(view);
                description = view.findViewById(R.id.description);
                date = view.findViewById(R.id.date);
                amount = view.findViewById(R.id.amount);
                type = view.findViewById(R.id.type);
                balance = view.findViewById(R.id.balance);
            }
        }
    }
}
