/*
 * Stand-in for CarouselView of the library com.jama:carouselview, which is not served here. Only
 * the members the app uses. A small working carousel: a horizontal RecyclerView with `size`
 * pages, each inflated from the layout resource given to setResource and bound through the
 * CarouselViewListener, with optional snapping, auto play, scaling on scroll, spacing, a start or
 * centre offset, and a row of indicator dots below the pages.
 */
package com.jama.carouselview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;

public class CarouselView extends FrameLayout {
    private static final int AUTO_PLAY_DELAY = 2500;
    private static final float SCALE_SHRINK = 0.15f;
    private static final int COLOR_DOT = 0xFFBDBDBD;
    private static final int COLOR_DOT_SELECTED = 0xFF616161;

    private final RecyclerView recyclerView;
    private final IndicatorView indicatorView;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OffsetDecoration offsetDecoration = new OffsetDecoration();
    private LinearLayoutManager layoutManager;
    private CarouselViewListener carouselViewListener;
    private IndicatorAnimationType indicatorAnimationType;
    private OffsetType offsetType = OffsetType.CENTER;
    private int size;
    private int resource;
    private int spacing;
    private int currentItem;
    private boolean snapping;
    private boolean snapAttached;
    private boolean autoPlay;
    private boolean scaleOnScroll;
    private boolean shown;

    private final Runnable autoPlayStep = new Runnable() {
        @Override
        public void run() {
            if (size > 1) {
                scrollToItem((Math.round(getScrollPosition()) + 1) % size);
            }
            handler.postDelayed(this, AUTO_PLAY_DELAY);
        }
    };

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        recyclerView = new RecyclerView(context);
        recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        recyclerView.setHasFixedSize(false);
        column.addView(recyclerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        indicatorView = new IndicatorView(context);
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        column.addView(indicatorView, indicatorParams);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                indicatorView.invalidate();
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    currentItem = Math.round(getScrollPosition());
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING && autoPlay && shown) {
                    // A page turned by hand gets the full delay before the next automatic turn.
                    handler.removeCallbacks(autoPlayStep);
                    handler.postDelayed(autoPlayStep, AUTO_PLAY_DELAY);
                }
            }
        });
        recyclerView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                indicatorView.invalidate();
            }
        });
    }

    /** Number of pages. */
    public void setSize(int size) {
        this.size = Math.max(0, size);
    }

    /** Layout resource inflated for each page. */
    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setCarouselViewListener(CarouselViewListener carouselViewListener) {
        this.carouselViewListener = carouselViewListener;
    }

    public void setIndicatorAnimationType(IndicatorAnimationType indicatorAnimationType) {
        this.indicatorAnimationType = indicatorAnimationType;
        indicatorView.invalidate();
    }

    /** Where the current page sits: at the start or in the centre. */
    public void setCarouselOffset(OffsetType offsetType) {
        this.offsetType = offsetType == null ? OffsetType.CENTER : offsetType;
        recyclerView.invalidateItemDecorations();
    }

    /** Space between pages, in pixels. */
    public void setSpacing(int spacing) {
        this.spacing = Math.max(0, spacing);
        recyclerView.invalidateItemDecorations();
    }

    /** Turns the pages by themselves, one every 2.5 s, back to the first after the last. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        updateAutoPlay();
    }

    public void hideIndicator(boolean hide) {
        indicatorView.setVisibility(hide ? GONE : VISIBLE);
    }

    /** A fling or drag stops with one page in place. */
    public void enableSnapping(boolean enable) {
        this.snapping = enable;
        updateSnapping();
    }

    /** Pages away from the current position are drawn smaller. */
    public void setScaleOnScroll(boolean scaleOnScroll) {
        this.scaleOnScroll = scaleOnScroll;
        if (shown) {
            setUpLayoutManager();
        }
    }

    /** Builds the pages. Call after the setters; later calls rebuild them. */
    public void show() {
        shown = true;
        setUpLayoutManager();
        recyclerView.removeItemDecoration(offsetDecoration);
        recyclerView.addItemDecoration(offsetDecoration);
        recyclerView.setAdapter(new PageAdapter());
        updateSnapping();
        indicatorView.requestLayout();
        indicatorView.invalidate();
        updateAutoPlay();
        if (currentItem > 0) {
            setCurrentItem(currentItem);
        }
    }

    /** Moves to the page at the given position (clamped to the pages there are). */
    public void setCurrentItem(int item) {
        currentItem = Math.max(0, Math.min(item, size - 1));
        if (!shown) {
            return;
        }
        final int target = currentItem;
        // After the pending layout, so the page widths are known.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                scrollToItem(target);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(autoPlayStep);
        super.onDetachedFromWindow();
    }

    private void setUpLayoutManager() {
        layoutManager = scaleOnScroll ? new ScalingLayoutManager(getContext())
                : new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void updateSnapping() {
        if (snapping && shown && !snapAttached) {
            snapHelper.attachToRecyclerView(recyclerView);
            snapAttached = true;
        } else if (!snapping && snapAttached) {
            snapHelper.attachToRecyclerView(null);
            snapAttached = false;
        }
    }

    private void updateAutoPlay() {
        handler.removeCallbacks(autoPlayStep);
        if (autoPlay && shown && isAttachedToWindow()) {
            handler.postDelayed(autoPlayStep, AUTO_PLAY_DELAY);
        }
    }

    private void scrollToItem(int position) {
        if (layoutManager == null || position < 0 || position >= size) {
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                if (offsetType == OffsetType.START) {
                    return boxStart - viewStart;
                }
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
        currentItem = position;
    }

    /**
     * The page at the anchor (start or centre) as a fractional position: 1.5 is halfway between
     * the second and the third page.
     */
    private float getScrollPosition() {
        if (layoutManager == null || layoutManager.getChildCount() == 0) {
            return currentItem;
        }
        float anchor = offsetType == OffsetType.START ? layoutManager.getPaddingLeft() : layoutManager.getWidth() / 2f;
        View nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            float distance = Math.abs(anchor - anchorOf(child));
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = child;
            }
        }
        // One page further on is the page's width with its margins plus the spacing.
        int width = nearest.getWidth() + spacing;
        if (nearest.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams margins = (MarginLayoutParams) nearest.getLayoutParams();
            width += margins.leftMargin + margins.rightMargin;
        }
        float position = layoutManager.getPosition(nearest);
        if (width > 0) {
            position += (anchor - anchorOf(nearest)) / width;
        }
        return Math.max(0, Math.min(position, size - 1));
    }

    /** The page's start (with its margin) or its middle. */
    private float anchorOf(View child) {
        if (offsetType == OffsetType.START) {
            int margin = child.getLayoutParams() instanceof MarginLayoutParams
                    ? ((MarginLayoutParams) child.getLayoutParams()).leftMargin : 0;
            return child.getLeft() - margin;
        }
        return (child.getLeft() + child.getRight()) / 2f;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (carouselViewListener != null) {
                carouselViewListener.onBindView(holder.itemView, position);
            }
        }

        @Override
        public int getItemCount() {
            return size;
        }
    }

    /** Spacing between pages; with the centre offset the first and last pages can be centred. */
    private class OffsetDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            int last = state.getItemCount() - 1;
            if (position < last) {
                outRect.right = spacing;
            }
            if (offsetType == OffsetType.CENTER && (position == 0 || position == last)) {
                RecyclerView.LayoutManager manager = parent.getLayoutManager();
                int parentWidth = manager == null ? parent.getWidth() : manager.getWidth();
                int side = Math.max(0, (parentWidth - pageWidth(view, parentWidth)) / 2);
                if (position == 0) {
                    outRect.left = side;
                }
                if (position == last) {
                    outRect.right = side;
                }
            }
        }

        private int pageWidth(View view, int parentWidth) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            int widthSpec;
            if (params.width >= 0) {
                widthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
            } else if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                widthSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY);
            } else {
                widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int width = view.getMeasuredWidth();
            if (params instanceof MarginLayoutParams) {
                width += ((MarginLayoutParams) params).leftMargin + ((MarginLayoutParams) params).rightMargin;
            }
            return width;
        }
    }

    /** Draws the pages smaller the farther they are from the middle. */
    private static class ScalingLayoutManager extends LinearLayoutManager {
        ScalingLayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        @Override
        public void onLayoutCompleted(RecyclerView.State state) {
            super.onLayoutCompleted(state);
            scaleChildren();
        }

        @Override
        public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
            int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            scaleChildren();
            return scrolled;
        }

        private void scaleChildren() {
            float middle = getWidth() / 2f;
            float reach = 0.9f * middle;
            if (reach <= 0) {
                return;
            }
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float childMiddle = (child.getLeft() + child.getRight()) / 2f;
                float distance = Math.min(reach, Math.abs(middle - childMiddle));
                float scale = 1f - SCALE_SHRINK * distance / reach;
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
        }
    }

    /** One dot per page; the current one is marked, as a thin worm with THIN_WORM. */
    private class IndicatorView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF worm = new RectF();
        private final int radius = dp(3);
        private final int step = dp(14);

        IndicatorView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = size > 0 ? (size - 1) * step + 2 * radius : 0;
            setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    resolveSize(dp(16), heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (size == 0) {
                return;
            }
            float y = getHeight() / 2f;
            paint.setColor(COLOR_DOT);
            for (int i = 0; i < size; i++) {
                canvas.drawCircle(dotX(i), y, radius, paint);
            }
            paint.setColor(COLOR_DOT_SELECTED);
            float position = getScrollPosition();
            if (indicatorAnimationType == IndicatorAnimationType.THIN_WORM) {
                // The head runs to the next dot in the first half of the turn, the tail follows
                // in the second half.
                int from = (int) Math.floor(position);
                float fraction = position - from;
                int to = Math.min(from + 1, size - 1);
                float tail = fraction < 0.5f ? dotX(from) : dotX(from) + (dotX(to) - dotX(from)) * (fraction - 0.5f) * 2;
                float head = fraction < 0.5f ? dotX(from) + (dotX(to) - dotX(from)) * fraction * 2 : dotX(to);
                float half = radius / 2f;
                worm.set(tail - radius, y - half, head + radius, y + half);
                canvas.drawRoundRect(worm, half, half, paint);
            } else {
                canvas.drawCircle(dotX(Math.round(position)), y, radius, paint);
            }
        }

        private float dotX(int index) {
            return getPaddingLeft() + radius + index * step;
        }
    }
}
