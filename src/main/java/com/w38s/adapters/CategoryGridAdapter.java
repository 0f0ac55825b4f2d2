/*
 * Feeds Location2 items into the shared cells, using getCountry as the title and getIcon as the
 * image, always with the grid layout. It also holds loadImage, which CategoryCellAdapter,
 * HorizontalProductAdapter, PostAdapter and ProductAdapter call.
 */
package com.w38s.adapters;

import android.widget.ImageView;

import com.blog.model.Location2;
import com.squareup.picasso.Picasso;

import id.konter.R;

import java.util.ArrayList;

/** Grid of the shop's products (the categories of the home screen). */
public class CategoryGridAdapter extends CategoryCellAdapter<Location2> {
    /**
     * Taps are dropped while this is unset.
     */
    private CategoryGridClickListener clickListener;

    public interface CategoryGridClickListener {
        void onItemClick(int position);

        void onShowAllClick(int position);
    }

    public CategoryGridAdapter(ArrayList<Location2> items, int maxVisible, boolean circleIcon) {
        super(items, maxVisible, circleIcon, R.layout.category_grid_item, R.dimen.home_category_icon_size);
    }

    public void setClickListener(CategoryGridClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    String title(Location2 item) {
        return item.getCountry();
    }

    @Override
    String icon(Location2 item) {
        return item.getIcon();
    }

    @Override
    void click(int position, boolean showAll) {
        if (clickListener == null) return;
        if (showAll) clickListener.onShowAllClick(position);
        else clickListener.onItemClick(position);
    }

    /**
     * Static and package-private, so the adapters in this package share one image rule: the
     * default image shows while loading, and image_broken shows when the load fails.
     */
    static void loadImage(ImageView imageView, String url) {
        // Picasso refuses an empty path, so a missing image shows the default image instead.
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(R.drawable.image_default);
        } else {
            Picasso.get().load(url).placeholder(R.drawable.image_default).error(R.drawable.image_broken).into(imageView);
        }
    }
}
