/*
 * Keeps a list of notifications that addItem appends to, updateItem replaces in place and clear
 * empties, each with a matching notify call. Binding copies the title, date and message into the
 * row, then switches the icon, title weight and background on the read flag. Each holder registers
 * itself as its row's click listener once, when created. On a tap it passes the current adapter
 * position to ItemClickListener, so the item is resolved at tap time rather than at bind time.
 */
package com.w38s.d;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blog.model.Profile;

import id.konter.R;

import java.util.ArrayList;

/**
 * Rows of the notification list. A Profile carries one notification: getGender is the title,
 * getPhone the message, getBio the date and isSubscribed the read flag.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Changed only through this adapter's methods, each of which makes its notify call.
     */
    private final ArrayList<Profile> items = new ArrayList<>();
    private ItemClickListener itemClickListener;

    public NotificationAdapter() {
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void addItem(Profile profile) {
        items.add(profile);
        notifyItemInserted(items.size() - 1);
    }

    public Profile getItem(int position) {
        return items.get(position);
    }

    /**
     * Replaces the item in place, so only that row rebinds. The position must already exist in the
     * list, or set throws.
     */
    public void updateItem(Profile profile, int position) {
        items.set(position, profile);
        notifyItemChanged(position);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Profile profile = items.get(position);
        holder.title.setText(profile.getGender());
        holder.date.setText(profile.getBio());
        holder.message.setText(profile.getPhone());
        // Unread notifications get the unread icon, a bold title and a tinted background.
        if (profile.isSubscribed()) {
            // Both branches set the icon, title weight and background, because a recycled holder
            // may still carry the look of the other state.
            holder.icon.setImageResource(R.drawable.ic_notifications_read_24dp);
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.itemView.setBackgroundResource(android.R.color.transparent);
        } else {
            holder.icon.setImageResource(R.drawable.ic_notifications_unread_24dp);
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.itemView.setBackgroundResource(R.color.unread_background);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A non-static inner class, so onClick can reach the adapter's itemClickListener.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView title;
        TextView date;
        TextView message;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            message = view.findViewById(R.id.message);
            // Registered once per holder rather than on each bind, since the position is read at
            // tap time.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // A tap that arrives while the row has no position is dropped, as is any tap while no
            // listener is set.
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(view, position);
            }
        }
    }
}
