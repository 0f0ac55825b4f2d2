/*
 * Shows reviews that add appends one at a time, notifying each insert at the end of the list.
 * Binding copies the name, phone, date and message into the row. For the signed-in user's review,
 * the buyer_you text is appended to the name in parentheses. Nothing removes or clears items, so
 * the list only grows for the adapter's life.
 */
package com.w38s.d;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blog.model.ReviewItem;

import id.konter.R;

import java.util.ArrayList;

/**
 * Rows of a voucher's reviews: the reviewer's name (marked when it is the signed-in user), phone,
 * date and message.
 */
public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.ViewHolder> {

    private final ArrayList<ReviewItem> items = new ArrayList<>();

    public ReviewsAdapter() {
    }

    public void add(ReviewItem reviewItem) {
        items.add(reviewItem);
        // After the add, the new row sits at index size - 1.
        notifyItemInserted(items.size() - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_review_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ReviewItem reviewItem = items.get(position);
        String name = reviewItem.getName();
        if (reviewItem.isUser()) {
            // Built fresh from the stored name on each bind, so a recycled row never gets the
            // suffix twice.
            name = name + " (" + holder.itemView.getContext().getString(R.string.buyer_you) + ")";
        }
        holder.name.setText(name);
        holder.phone.setText(reviewItem.getPhone());
        holder.date.setText(reviewItem.getDate());
        holder.message.setText(reviewItem.getMessage());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Static because it needs nothing from the adapter, and review rows have no tap handling.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView phone;
        TextView date;
        TextView message;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            phone = view.findViewById(R.id.phone);
            date = view.findViewById(R.id.date);
            message = view.findViewById(R.id.message);
        }
    }
}
