/*
 * Shows blog posts, reading each card's fields from Order getters. getCustomerName gives the
 * thumbnail URL, getDate the title, getStatus the author, getTrackingNumber the date and
 * getReference the HTML text. Posts are appended with addPost, while the category list is set
 * separately. Setting the category list rebinds every card, so the category line can pick up
 * names. A tap starts BlogSinglePostActivity with the post's id, title, author and date as extras.
 */
package com.w38s.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blog.model.Item;
import com.blog.model.Order;
import com.w38s.BlogSinglePostActivity;

import id.konter.R;

import java.util.ArrayList;

/**
 * Blog posts (Order holds a post, Item a blog category). Each card shows the thumbnail, the
 * category names, the title, the author and date and the start of the text; a tap opens the post.
 */
public class PostAdapter extends RecyclerView.Adapter<PostAdapter.ViewHolder> {
    private final ArrayList<Order> posts = new ArrayList<>();
    /**
     * Null until setCategories is called. Cards bound before then show the uncategorized text.
     */
    private ArrayList<Item> categories;

    public ArrayList<Item> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Item> categories) {
        this.categories = categories;
        // Rebinds every card, so posts shown before the categories loaded now get their category
        // names.
        notifyDataSetChanged();
    }

    public void addPost(Order post) {
        posts.add(post);
        notifyItemInserted(posts.size() - 1);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Order post = posts.get(position);
        final Context context = holder.itemView.getContext();

        // A null or empty URL shows the default image instead of loading.
        CategoryGridAdapter.loadImage(holder.thumbnail, post.getCustomerName());
        holder.category.setText(categoryNames(context, post.getItems()));
        holder.title.setText(post.getDate());
        // The posted_by string's {AUTHOR} and {DATE} placeholders are replaced here. If a
        // placeholder is absent from the string, that value is not shown.
        holder.subtitle.setText(context.getString(R.string.posted_by)
                .replace("{AUTHOR}", post.getStatus())
                .replace("{DATE}", post.getTrackingNumber()));
        // The two-argument fromHtml exists from API 24 (N), so older devices use the one-argument
        // form. toString keeps only the text, and trim removes the whitespace left at either end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.excerpt.setText(Html.fromHtml(post.getReference(), Html.FROM_HTML_MODE_COMPACT).toString().trim());
        } else {
            holder.excerpt.setText(Html.fromHtml(post.getReference()).toString().trim());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extras carry the id plus the title, author and date already shown on the
                // card.
                Intent intent = new Intent(context, BlogSinglePostActivity.class);
                intent.putExtra("id", post.getId());
                intent.putExtra("title", post.getDate());
                intent.putExtra("author", post.getStatus());
                intent.putExtra("date", post.getTrackingNumber());
                context.startActivity(intent);
            }
        });
    }

    // The post holds its category ids as strings; their names come from the loaded categories.
    private String categoryNames(Context context, ArrayList<String> ids) {
        // Names follow the order of the loaded categories, not the order of ids in the post.
        // Example: categories 3 "News" and 5 "Tips" with ids ["5","3"] give "News, Tips".
        StringBuilder names = new StringBuilder();
        if (categories != null) {
            for (Item category : categories) {
                // Ids are compared as strings, so category id 3 matches only "3". A repeated id in
                // the post still adds the name once, because each category is visited once.
                if (ids.contains(String.valueOf(category.getId()))) {
                    if (names.length() > 0) {
                        names.append(", ");
                    }
                    names.append(category.getTitle());
                }
            }
        }
        // An empty result falls back to the uncategorized text, whether no categories are loaded
        // or none match.
        return names.length() > 0 ? names.toString() : context.getString(R.string.uncategorized);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView category;
        final TextView title;
        final TextView subtitle;
        final TextView excerpt;

        ViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            category = view.findViewById(R.id.category);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            excerpt = view.findViewById(R.id.excerpt);
        }
    }
}
