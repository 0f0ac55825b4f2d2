/*
 * Binds one kind of cell for any item type. Subclasses supply the title, the icon URL and the tap
 * handling, while this class decides how many cells exist and which one is the show-all cell.
 * Layout and icon size are resource ids fixed at construction. Each bind sets the card's corner
 * radius, then either the show-all text and icon or the item's title and an image loaded through
 * CategoryGridAdapter.loadImage. The item list is kept by reference, so changes to it appear only
 * after a notify call.
 */
package com.w38s.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import id.konter.R;

import java.util.ArrayList;

/**
 * The cells that CategoryAdapter and CategoryGridAdapter show: an icon card and a title. With a
 * positive maxVisible and more items than that, only maxVisible cells are shown and the last of
 * them is a "show all" cell; a maxVisible of 0 shows every item.
 */
abstract class CategoryCellAdapter<T> extends RecyclerView.Adapter<CategoryCellAdapter.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SHOW_ALL = 1;

    private final ArrayList<T> items;
    private final int maxVisible;
    private final boolean circleIcon;
    private final int layout;
    private final int iconSize;

    CategoryCellAdapter(ArrayList<T> items, int maxVisible, boolean circleIcon, int layout, int iconSize) {
        this.items = items;
        this.maxVisible = maxVisible;
        this.circleIcon = circleIcon;
        this.layout = layout;
        this.iconSize = iconSize;
    }

    abstract String title(T item);

    abstract String icon(T item);

    /** Hands a tap on the cell at position to the listener, if one is set. */
    abstract void click(int position, boolean showAll);

    /**
     * Example: maxVisible 8 with 12 items gives true. With exactly 8 items it gives false, and all
     * 8 are plain cells.
     */
    private boolean hasShowAll() {
        return maxVisible > 0 && items.size() > maxVisible;
    }

    @Override
    public int getItemViewType(int position) {
        // With maxVisible 8 and 12 items, position 7 is the show-all cell, so only items 0 to 6
        // are shown.
        return hasShowAll() && position == maxVisible - 1 ? TYPE_SHOW_ALL : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // When a show-all cell exists, the count is capped at maxVisible, and that count includes
        // the show-all cell itself.
        return hasShowAll() ? maxVisible : items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        int size = holder.itemView.getResources().getDimensionPixelSize(iconSize);
        // A radius of half the icon size rounds the square card into a circle. For example, a 48px
        // icon gets a 24px radius.
        holder.iconCard.setRadius(circleIcon ? size / 2f : holder.itemView.getResources().getDimension(R.dimen.home_card_radius));
        // The listener captures this value, so a tap reports the cell type as it was at this bind.
        final boolean showAll = getItemViewType(position) == TYPE_SHOW_ALL;
        if (showAll) {
            holder.title.setText(R.string.show_all);
            holder.icon.setImageResource(R.drawable.ic_category_more_24dp);
        } else {
            T item = items.get(position);
            holder.title.setText(title(item));
            CategoryGridAdapter.loadImage(holder.icon, icon(item));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at tap time, because the bound position can shift after
                // inserts or removals.
                click(holder.getAdapterPosition(), showAll);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final MaterialCardView iconCard;
        final ImageView icon;
        final TextView title;

        ViewHolder(View view) {
            super(view);
            iconCard = view.findViewById(R.id.iconCard);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
        }
    }
}
