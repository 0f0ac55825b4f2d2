package com.w38s.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blog.model.Category;
import com.google.android.material.card.MaterialCardView;

import id.konter.R;

import java.util.ArrayList;

/**
 * Categories of a home section or a subcategory screen, as grid cells or (listMode) as list rows.
 * With a positive maxVisible and more categories than that, only maxVisible entries are shown and
 * the last of them is a "show all" entry; a maxVisible of 0 shows every category.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SHOW_ALL = 1;

    private final ArrayList<Category> items;
    private final int maxVisible;
    private final boolean circleIcon;
    private final boolean listMode;
    private CategoryClickListener clickListener;

    public interface CategoryClickListener {
        void onItemClick(int position);

        void onShowAllClick(int position);
    }

    public CategoryAdapter(ArrayList<Category> items, int maxVisible, boolean circleIcon, boolean listMode) {
        this.items = items;
        this.maxVisible = maxVisible;
        this.circleIcon = circleIcon;
        this.listMode = listMode;
    }

    public void setClickListener(CategoryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private boolean hasShowAll() {
        return maxVisible > 0 && items.size() > maxVisible;
    }

    @Override
    public int getItemViewType(int position) {
        return hasShowAll() && position == maxVisible - 1 ? TYPE_SHOW_ALL : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return hasShowAll() ? maxVisible : items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = listMode ? R.layout.category_list_item : R.layout.category_grid_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        int size = holder.itemView.getResources().getDimensionPixelSize(
                listMode ? R.dimen.home_category_list_icon_size : R.dimen.home_category_icon_size);
        holder.iconCard.setRadius(circleIcon ? size / 2f : holder.itemView.getResources().getDimension(R.dimen.home_card_radius));
        if (getItemViewType(position) == TYPE_SHOW_ALL) {
            holder.title.setText(R.string.show_all);
            holder.icon.setImageResource(R.drawable.ic_category_more_24dp);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onShowAllClick(holder.getAdapterPosition());
                    }
                }
            });
            return;
        }
        Category item = items.get(position);
        holder.title.setText(item.getTitle());
        CategoryGridAdapter.loadImage(holder.icon, item.getIcon());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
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
