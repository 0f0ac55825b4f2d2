/*
 * Owns a list of Transaction vouchers that the caller fills through add, insert, remove and clear.
 * Each of these makes the matching notify call, so only the changed rows are rebound. showImages
 * starts from Session2 at construction and can later be switched with setShowImages, which rebinds
 * every card. Taps on a card and on its buy button go to separate listener methods, with the
 * position read at tap time.
 */
package com.w38s.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blog.model.Session2;
import com.blog.model.Transaction;
import com.google.android.material.button.MaterialButton;

import id.konter.R;

import java.util.ArrayList;

/**
 * Vouchers as cards (name, price, a buy button and, when images are shown, the thumbnail). The
 * grid or list shape comes from the layout manager the caller attaches. The image setting starts
 * from the session's show-image flag.
 */
public class HorizontalProductAdapter extends RecyclerView.Adapter<HorizontalProductAdapter.ViewHolder> {
    private final Context context;
    /**
     * Not exposed outside the adapter, so every change goes through the methods below and stays in
     * step with their notify calls.
     */
    private final ArrayList<Transaction> products = new ArrayList<>();
    private boolean showImages;
    private HorizontalProductClickListener clickListener;

    public interface HorizontalProductClickListener {
        void onItemClick(int position);

        void onOrderClick(int position);
    }

    public HorizontalProductAdapter(Context context) {
        this.context = context;
        // Read once. A later change to the session setting shows only if setShowImages is called.
        this.showImages = Session2.getInstance(context).isShowImage();
    }

    public void setClickListener(HorizontalProductClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public Transaction getProduct(int position) {
        return products.get(position);
    }

    public void addProduct(Transaction product) {
        products.add(product);
        // After the add, the new item sits at index size - 1.
        notifyItemInserted(products.size() - 1);
    }

    /**
     * Position may range from 0 to the current size. Items at and after it move down by one.
     */
    public void insertProduct(int position, Transaction product) {
        products.add(position, product);
        notifyItemInserted(position);
    }

    public void removeProduct(int position) {
        products.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        products.clear();
        // Every row changes, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.product_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Transaction product = products.get(position);
        holder.name.setText(product.getName());
        holder.price.setText(product.getPriceStr());
        if (showImages) {
            // Visibility is set in both branches, because a recycled holder keeps the state from
            // its last bind.
            holder.image.setVisibility(View.VISIBLE);
            CategoryGridAdapter.loadImage(holder.image, product.getImageThumbnail());
        } else {
            holder.image.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // This is the position at tap time, which can differ from the bind-time
                    // position after inserts or removals.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // The button handles its own taps, so a buy tap reaches onOrderClick and not onItemClick.
        holder.buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onOrderClick(holder.getAdapterPosition());
                }
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView price;
        final MaterialButton buy;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            price = view.findViewById(R.id.price);
            buy = view.findViewById(R.id.buy);
        }
    }
}
