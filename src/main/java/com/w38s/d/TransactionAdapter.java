/*
 * Lists transaction history rows appended through addItem. Whether images show is read from
 * Session2 once at construction and has no setter, unlike the voucher adapters. Binding fills the
 * text fields and picks the status colour by checking the transaction's flags in a fixed order. A
 * tap on a row starts TransactionDetailsActivity with the id of the transaction at the position
 * read at tap time.
 */
package com.w38s.d;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.blog.model.Session2;
import com.blog.model.Transaction2;
import com.squareup.picasso.Picasso;
import com.w38s.TransactionDetailsActivity;

import id.konter.R;

import java.util.ArrayList;

/**
 * Rows of the transaction history. Each row shows the product image (when the user shows
 * images), provider and voucher, customer, price, a status coloured by the status flags, and the
 * date. Tapping a row opens its details.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Transaction2> items = new ArrayList<>();
    /**
     * Final, so a changed session setting takes effect only in a newly created adapter.
     */
    private final boolean showImages;

    public TransactionAdapter(Context context) {
        this.context = context;
        this.showImages = Session2.getInstance(context).isShowImage();
    }

    public void addItem(Transaction2 transaction) {
        items.add(transaction);
        notifyItemInserted(items.size() - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Transaction2 transaction = items.get(position);
        if (showImages) {
            // Visibility is set in both branches, because a recycled holder keeps its last state.
            holder.image.setVisibility(View.VISIBLE);
            // The default image shows while loading, and image_broken shows when the load fails.
            Picasso.get().load(transaction.getImage())
                    .placeholder(R.drawable.image_default)
                    .error(R.drawable.image_broken)
                    .into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        holder.provider.setText(transaction.getProviderName());
        holder.voucher.setText(transaction.getVoucherName());
        holder.customer.setText(transaction.getCustomerId());
        holder.price.setText(transaction.getPriceStr());
        holder.status.setText(transaction.getStatus());
        // statusColor returns a colour resource id, which ContextCompat turns into the colour
        // value that setTextColor needs.
        holder.status.setTextColor(ContextCompat.getColor(context, statusColor(transaction)));
        holder.date.setText(transaction.getDate());
    }

    private int statusColor(Transaction2 transaction) {
        // The first flag that holds decides the colour. Example: a transaction flagged as both
        // success and refund gets the success colour. One with no flag set gets status_unknown.
        if (transaction.isSuccess()) return R.color.status_success;
        if (transaction.isInProcess()) return R.color.status_process;
        if (transaction.isWaitingPayment()) return R.color.status_waiting;
        if (transaction.isRefund() || transaction.isExpired() || transaction.isCancel()) return R.color.status_failed;
        return R.color.status_unknown;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A non-static inner class, so onClick can read the adapter's items list.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image;
        TextView provider;
        TextView voucher;
        TextView customer;
        TextView price;
        TextView status;
        TextView date;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            provider = view.findViewById(R.id.provider);
            voucher = view.findViewById(R.id.voucher);
            customer = view.findViewById(R.id.customer);
            price = view.findViewById(R.id.price);
            status = view.findViewById(R.id.status);
            date = view.findViewById(R.id.date);
            // Registered once per holder, since the item is looked up at tap time.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION means the row is not bound to an item right now, so the tap is ignored.
            if (position == RecyclerView.NO_POSITION) return;
            // The row's own context is the activity, so the details open in its task.
            Intent intent = new Intent(view.getContext(), TransactionDetailsActivity.class);
            // Only the transaction id is passed, under the "id" key.
            intent.putExtra("id", items.get(position).getId());
            view.getContext().startActivity(intent);
        }
    }
}
