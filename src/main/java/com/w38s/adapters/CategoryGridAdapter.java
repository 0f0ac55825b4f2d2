package com.w38s.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blog.model.Location2;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import id.konter.R;

import java.util.ArrayList;

/**
 * Grid of the shop's products (the categories of the home screen). With a positive maxVisible
 * and more products than that, only maxVisible cells are shown and the last of them is a
 * "show all" cell; a maxVisible of 0 shows every product.
 */
public class CategoryGridAdapter extends RecyclerView.Adapter<CategoryGridAdapter.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SHOW_ALL = 1;

    private final ArrayList<Location2> items;
    private final int maxVisible;
    private final boolean circleIcon;
    private CategoryGridClickListener clickListener;

    public interface CategoryGridClickListener {
        void onItemClick(int position);

        void onShowAllClick(int position);
    }

    public CategoryGridAdapter(ArrayList<Location2> items, int maxVisible, boolean circleIcon) {
        this.items = items;
        this.maxVisible = maxVisible;
        this.circleIcon = circleIcon;
    }

    public void setClickListener(CategoryGridClickListener clickListener) {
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_grid_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        int size = holder.itemView.getResources().getDimensionPixelSize(R.dimen.home_category_icon_size);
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
        Location2 item = items.get(position);
        holder.title.setText(item.getCountry());
        loadImage(holder.icon, item.getIcon());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    static void loadImage(ImageView imageView, String url) {
        // Picasso refuses an empty path, so a missing image shows the default image instead.
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(R.drawable.image_default);
        } else {
            Picasso.get().load(url).placeholder(R.drawable.image_default).error(R.drawable.image_broken).into(imageView);
        }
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
