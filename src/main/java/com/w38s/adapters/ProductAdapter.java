/*
 * Fills a horizontal row with voucher cards, followed by a half-width "show all" card when more
 * vouchers exist. The caller sets totalCount, maxItems and itemWidth. Only setShowImages and
 * addItem refresh the row, so the other setters take effect at the next rebind. Every addItem
 * refreshes the whole row, because the first item can bring both its own card and the more card.
 * Item cards and the more card use different layouts and holder types, and any position past the
 * loaded items is the more card.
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
 * A scrolling row of voucher cards of a set width. When the section holds more vouchers than the
 * row shows (totalCount above maxItems), a "show all" card follows the loaded ones. The image
 * setting starts from the session's show-image flag.
 */
public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_MORE = 1;

    private final Context context;
    private final ArrayList<Transaction> items = new ArrayList<>();
    /**
     * All three start at 0. An itemWidth of 0 leaves cards at wrap_content, and a maxItems of 0
     * makes any positive totalCount count as more.
     */
    private int totalCount, maxItems, itemWidth;
    private boolean showImages;
    private ProductClickListener clickListener;

    public interface ProductClickListener {
        void onMoreClick(int position);

        void onItemClick(int position);

        void onBuyClick(int position);
    }

    public ProductAdapter(Context context) {
        this.context = context;
        this.showImages = Session2.getInstance(context).isShowImage();
    }

    public void setClickListener(ProductClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    /** Width of each card in pixels; the caller refreshes the row after changing it. */
    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
        notifyDataSetChanged();
    }

    public void addItem(Transaction item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public Transaction getItem(int position) {
        return items.get(position);
    }

    private boolean hasMore() {
        // Example: totalCount 20, maxItems 10 and 10 loaded items give 11 cells. With no items
        // loaded there is no more card, however large totalCount is.
        return !items.isEmpty() && totalCount > maxItems;
    }

    @Override
    public int getItemViewType(int position) {
        // getItemCount adds at most one cell, so only the position equal to items.size() lies past
        // the list.
        return position >= items.size() ? TYPE_MORE : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasMore() ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_MORE) {
            return new MoreViewHolder(LayoutInflater.from(context).inflate(R.layout.product_more_item, parent, false));
        }
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.product_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Width is reset on every bind, because a recycled holder keeps the width from its last
        // bind.
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (holder instanceof MoreViewHolder) {
            // Example: an itemWidth of 300 gives a more card 150px wide.
            params.width = itemWidth > 0 ? itemWidth / 2 : ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.setLayoutParams(params);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        // The more card's position equals the number of loaded items.
                        clickListener.onMoreClick(holder.getAdapterPosition());
                    }
                }
            });
            // Stops here, since the more holder has no name, price, image or button.
            return;
        }
        params.width = itemWidth > 0 ? itemWidth : ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.itemView.setLayoutParams(params);
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // Position is below items.size() here, because only the more card lies past the list.
        Transaction item = items.get(position);
        itemHolder.name.setText(item.getName());
        itemHolder.price.setText(item.getPriceStr());
        // Visibility is set in both branches, because a recycled holder keeps its previous
        // setting.
        if (showImages) {
            itemHolder.image.setVisibility(View.VISIBLE);
            CategoryGridAdapter.loadImage(itemHolder.image, item.getImageThumbnail());
        } else {
            itemHolder.image.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // The button handles its own taps, so a buy tap reaches onBuyClick and not onItemClick.
        itemHolder.buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onBuyClick(holder.getAdapterPosition());
                }
            }
        });
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView price;
        final MaterialButton buy;

        ItemViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            price = view.findViewById(R.id.price);
            buy = view.findViewById(R.id.buy);
        }
    }

    /**
     * Holds no views. Its only behaviour is the click listener set during bind.
     */
    static class MoreViewHolder extends RecyclerView.ViewHolder {
        MoreViewHolder(View view) {
            super(view);
        }
    }
}
