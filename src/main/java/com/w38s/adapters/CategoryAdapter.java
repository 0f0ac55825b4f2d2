/*
 * Gives CategoryCellAdapter a Category's title and icon, and forwards taps to
 * CategoryClickListener. The listMode flag picks both the cell layout and the icon size at
 * construction, so one adapter keeps one shape for its life.
 */
package com.w38s.adapters;

import com.blog.model.Category;

import id.konter.R;

import java.util.ArrayList;

/** Categories of a home section or a subcategory screen, as grid cells or (listMode) as list rows. */
public class CategoryAdapter extends CategoryCellAdapter<Category> {
    /**
     * Optional. Taps are ignored while it is null.
     */
    private CategoryClickListener clickListener;

    public interface CategoryClickListener {
        void onItemClick(int position);

        void onShowAllClick(int position);
    }

    public CategoryAdapter(ArrayList<Category> items, int maxVisible, boolean circleIcon, boolean listMode) {
        super(items, maxVisible, circleIcon,
                listMode ? R.layout.category_list_item : R.layout.category_grid_item,
                listMode ? R.dimen.home_category_list_icon_size : R.dimen.home_category_icon_size);
    }

    public void setClickListener(CategoryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    String title(Category item) {
        return item.getTitle();
    }

    @Override
    String icon(Category item) {
        return item.getIcon();
    }

    @Override
    void click(int position, boolean showAll) {
        if (clickListener == null) return;
        // For the show-all cell the position is maxVisible - 1, which is a cell position and not
        // the index of a hidden item.
        if (showAll) clickListener.onShowAllClick(position);
        else clickListener.onItemClick(position);
    }
}
