/*
 * Holds Verification rows in memory and binds each one to a row with four text views. Rows only
 * grow: add appends one entry and tells the RecyclerView about that single new position, and
 * nothing here removes or replaces an entry. Binding reads the name, phone, customer id and date
 * straight from the entry at the bound position.
 */
package com.w38s.d;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blog.model.Verification;

import id.konter.R;

import java.util.ArrayList;

/**
 * Rows of a voucher's past purchases: the buyer's name (marked when it is the signed-in user),
 * phone, customer id and date.
 */
public class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.ViewHolder> {

    /**
     * Entries in insertion order; position n in the RecyclerView is index n here.
     */
    private final ArrayList<Verification> items = new ArrayList<>();

    public TransactionsAdapter() {
    }

    public void add(Verification verification) {
        items.add(verification);
        // Only the appended index is announced (for example 2 after a third add), so the list
        // animates one new row instead of rebinding every row.
        notifyItemInserted(items.size() - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_transaction_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Verification verification = items.get(position);
        String name = verification.getName();
        if (verification.isUser()) {
            // The marker comes from a string resource, so it follows the app's language, and it is
            // appended in parentheses after the name.
            name = name + " (" + holder.itemView.getContext().getString(R.string.buyer_you) + ")";
        }
        holder.name.setText(name);
        holder.phone.setText(verification.getPhone());
        holder.customerId.setText(verification.getCustomerId());
        // An empty customer id leaves only the phone on the row.
        holder.customerId.setVisibility(verification.getCustomerId().isEmpty() ? View.GONE : View.VISIBLE);
        holder.date.setText(verification.getDate());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the four views once per inflated row, so binding a recycled row does not search the
     * view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView phone;
        TextView customerId;
        TextView date;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            phone = view.findViewById(R.id.phone);
            customerId = view.findViewById(R.id.customerId);
            date = view.findViewById(R.id.date);
        }
    }
}
