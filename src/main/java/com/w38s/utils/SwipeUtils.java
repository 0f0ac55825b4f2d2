/*
 * Paints the background of a RecyclerView row while it is swiped. A SwipeActionDrawer is built
 * from the values ItemTouchHelper hands to onChildDraw, is optionally given a colour and an icon
 * through its chained setters, and create() returns the SwipeUtils whose decorate() paints on that
 * same canvas. The builder writes straight into the private fields of the one SwipeUtils it made,
 * so add calls made after create() still change what decorate() draws. decorate() uses the sign of
 * dX to pick which edge of the row the uncovered strip starts from.
 */
package com.w38s.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Paints a colour and an icon behind a row that is being swiped away, in the part of the row's
 * space that the row has left. Made with {@link SwipeActionDrawer} from ItemTouchHelper's onChildDraw.
 */
public class SwipeUtils {
    private final Context context;
    private final Canvas canvas;
    private final RecyclerView.ViewHolder viewHolder;
    /**
     * Horizontal offset of the row: positive when it moves right, negative when it moves left, so
     * the uncovered strip is |dX| pixels wide.
     */
    private final float dX;
    private final int actionState;
    /**
     * A separate hasBackgroundColor flag is needed because every int, 0 included, is a valid
     * colour, so no colour value can mean "unset".
     */
    private int backgroundColor;
    private boolean hasBackgroundColor;
    /**
     * 0 means no icon, and decorate() checks for it before it loads any drawable.
     */
    private int actionIconId;
    private final int iconMargin;

    private SwipeUtils(Context context, Canvas canvas, RecyclerView.ViewHolder viewHolder, float dX, int actionState) {
        this.context = context;
        this.canvas = canvas;
        this.viewHolder = viewHolder;
        this.dX = dX;
        this.actionState = actionState;
        // 16dp in pixels: at density 2.0 the icon sits 32 px in from the row's edge.
        this.iconMargin = (int) (16 * context.getResources().getDisplayMetrics().density);
    }

    public void decorate() {
        // Drags and a row at rest draw nothing; only a swipe with some offset paints.
        if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE || dX == 0) {
            return;
        }
        View itemView = viewHolder.itemView;
        int left;
        int right;
        // Example: a row spanning 0 to 1080 px with dX = -300 gives the strip 780 to 1080 on the
        // right.
        if (dX > 0) {
            left = itemView.getLeft();
            right = itemView.getLeft() + (int) dX;
        } else {
            left = itemView.getRight() + (int) dX;
            right = itemView.getRight();
        }
        if (hasBackgroundColor) {
            ColorDrawable background = new ColorDrawable(backgroundColor);
            background.setBounds(left, itemView.getTop(), right, itemView.getBottom());
            background.draw(canvas);
        }
        if (actionIconId != 0) {
            Drawable icon = ContextCompat.getDrawable(context, actionIconId);
            if (icon != null) {
                int size = icon.getIntrinsicHeight();
                // Centres the icon vertically: a 48 px icon in a 120 px row whose top is 200 gets
                // a top of 236.
                int top = itemView.getTop() + (itemView.getHeight() - size) / 2;
                int iconLeft;
                if (dX > 0) {
                    iconLeft = itemView.getLeft() + iconMargin;
                } else {
                    iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
                }
                // The icon shows once the row has moved far enough to uncover it.
                if (right - left > iconMargin + icon.getIntrinsicWidth()) {
                    // With a 32 px margin and a 48 px icon, the icon appears only once the strip
                    // is wider than 80 px.
                    icon.setBounds(iconLeft, top, iconLeft + icon.getIntrinsicWidth(), top + size);
                    icon.draw(canvas);
                }
            }
        }
    }

    public static class SwipeActionDrawer {
        private final SwipeUtils decorator;

        /**
         * Takes onChildDraw's full argument list so a caller can pass it straight through; only
         * context, canvas, viewHolder, dX and actionState are kept.
         */
        public SwipeActionDrawer(Context context, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                 float dX, float dY, int actionState, boolean isCurrentlyActive) {
            decorator = new SwipeUtils(context, canvas, viewHolder, dX, actionState);
        }

        public SwipeActionDrawer addBackgroundColor(int color) {
            decorator.backgroundColor = color;
            decorator.hasBackgroundColor = true;
            return this;
        }

        public SwipeActionDrawer addActionIcon(int drawableId) {
            decorator.actionIconId = drawableId;
            return this;
        }

        /**
         * Returns the same instance on each call, not a new one.
         */
        public SwipeUtils create() {
            return decorator;
        }
    }
}
