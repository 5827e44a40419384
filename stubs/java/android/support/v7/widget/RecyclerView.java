/*
 * Stand-in for the Android support library's android.support.v7.widget.RecyclerView (not served
 * here), in its simplest working form: one view holder per adapter item, all made at once (no
 * recycling), laid out one after another in the layout manager's orientation, or in rows of the
 * grid's span count; the adapter's notify calls remake, drop or rebind the rows. The list scrolls
 * by dragging and by scrollToPosition when its rows do not fit.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * setAdapter and setLayoutManager each run fill, which builds rows only once both are set.
 * onMeasure and onLayout then stack those rows and record the content length that maxScroll uses
 * to clamp both dragging and scrollToPosition. Scrolling here moves the whole view with scrollTo,
 * whereas the library offsets its child views and lays out only those in sight.
 */
public class RecyclerView extends ViewGroup {
    private final List<ViewHolder> holders = new ArrayList<>();
    private final int touchSlop;
    private Adapter adapter;
    private LayoutManager layout;
    private int content;
    private int pendingPosition = -1;
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView view;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Every holder is made anew with onCreateViewHolder here, whereas the library keeps
         * existing holders for reuse and only rebinds them.
         */
        public final void notifyDataSetChanged() {
            if (view != null) {
                view.fill();
            }
        }

        public final void notifyItemRemoved(int position) {
            if (view != null && position < view.holders.size()) {
                view.holders.remove(position);
                view.removeViewAt(position);
            }
        }

        @SuppressWarnings("unchecked")
        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            if (view != null) {
                for (int i = positionStart; i < positionStart + itemCount && i < view.holders.size(); i++) {
                    onBindViewHolder((VH) view.holders.get(i), i);
                }
            }
        }
    }

    public abstract static class LayoutManager {
        boolean vertical = true;
        boolean reverse;
        int spanCount = 1;
    }

    /**
     * Changes here are shown at once, without animation.
     */
    public abstract static class ItemAnimator {
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        fill();
    }

    /**
     * The animator is dropped here; the library uses it to animate added, removed, moved and
     * changed items.
     */
    public void setItemAnimator(ItemAnimator animator) {
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.view = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.view = this;
        }
        fill();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    private void fill() {
        removeAllViews();
        holders.clear();
        if (adapter != null && layout != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
                adapter.onBindViewHolder(holder, i);
                holders.add(holder);
                addView(holder.itemView);
            }
        }
        requestLayout();
    }

    private boolean vertical() {
        return layout == null || layout.vertical;
    }

    private int span() {
        return layout == null ? 1 : layout.spanCount;
    }

    /**
     * A child's size along the scrolling direction: its own, or as much as it likes.
     */
    private static int scrollSpec(int parentSpec, int padding, int size) {
        if (size >= 0 || (size == LayoutParams.MATCH_PARENT && MeasureSpec.getMode(parentSpec) != MeasureSpec.UNSPECIFIED)) {
            return getChildMeasureSpec(parentSpec, padding, size);
        }
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int padW = getPaddingLeft() + getPaddingRight();
        int padH = getPaddingTop() + getPaddingBottom();
        int span = span();
        int cell = (MeasureSpec.getSize(widthSpec) - padW) / span;
        int main = 0;
        int cross = 0;
        int row = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int mw = lp.leftMargin + lp.rightMargin;
            int mh = lp.topMargin + lp.bottomMargin;
            if (span > 1) {
                child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY), mw, lp.width),
                        scrollSpec(heightSpec, padH + mh, lp.height));
                row = Math.max(row, child.getMeasuredHeight() + mh);
                cross = Math.max(cross, (child.getMeasuredWidth() + mw) * span);
                if (i % span == span - 1 || i == getChildCount() - 1) {
                    main += row;
                    row = 0;
                }
            } else if (vertical()) {
                child.measure(getChildMeasureSpec(widthSpec, padW + mw, lp.width), scrollSpec(heightSpec, padH + mh, lp.height));
                main += child.getMeasuredHeight() + mh;
                cross = Math.max(cross, child.getMeasuredWidth() + mw);
            } else {
                child.measure(scrollSpec(widthSpec, padW + mw, lp.width), getChildMeasureSpec(heightSpec, padH + mh, lp.height));
                main += child.getMeasuredWidth() + mw;
                cross = Math.max(cross, child.getMeasuredHeight() + mh);
            }
        }
        int w = vertical() ? cross + padW : main + padW;
        int h = vertical() ? main + padH : cross + padH;
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int span = span();
        int cell = (r - l - getPaddingLeft() - getPaddingRight()) / span;
        int pos = vertical() ? getPaddingTop() : getPaddingLeft();
        int row = 0;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(layout != null && layout.reverse ? n - 1 - i : i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x = (span > 1 ? getPaddingLeft() + i % span * cell : vertical() ? getPaddingLeft() : pos) + lp.leftMargin;
            int y = (vertical() ? pos : getPaddingTop()) + lp.topMargin;
            child.layout(x, y, x + w, y + h);
            if (span > 1) {
                row = Math.max(row, h + lp.topMargin + lp.bottomMargin);
                if (i % span == span - 1 || i == n - 1) {
                    pos += row;
                    row = 0;
                }
            } else {
                pos += vertical() ? h + lp.topMargin + lp.bottomMargin : w + lp.leftMargin + lp.rightMargin;
            }
        }
        content = pos + (vertical() ? getPaddingBottom() : getPaddingRight());
        int to = vertical() ? getScrollY() : getScrollX();
        if (pendingPosition >= 0 && pendingPosition < n) {
            View child = getChildAt(pendingPosition);
            to = vertical() ? child.getTop() - getPaddingTop() : child.getLeft() - getPaddingLeft();
        }
        pendingPosition = -1;
        scrollToClamped(to);
    }

    private int maxScroll() {
        return Math.max(0, content - (vertical() ? getHeight() : getWidth()));
    }

    private void scrollToClamped(float to) {
        int p = (int) Math.max(0, Math.min(to, maxScroll()));
        scrollTo(vertical() ? 0 : p, vertical() ? p : 0);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return vertical() ? content : super.computeVerticalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return vertical() ? super.computeHorizontalScrollRange() : content;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = x;
            downY = lastY = y;
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && maxScroll() > 0) {
            float along = vertical() ? Math.abs(y - downY) : Math.abs(x - downX);
            float across = vertical() ? Math.abs(x - downX) : Math.abs(y - downY);
            if (along > touchSlop && along > across) {
                dragging = true;
                lastX = x;
                lastY = y;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                return maxScroll() > 0;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (vertical() ? Math.abs(y - downY) : Math.abs(x - downX)) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    scrollToClamped(vertical() ? getScrollY() + lastY - y : getScrollX() + lastX - x);
                }
                lastX = x;
                lastY = y;
                return true;
            // On lift or cancel the scroll stops where it is; the library keeps scrolling at the
            // finger's speed after a fast drag.
            default:
                dragging = false;
                return true;
        }
    }

    /**
     * Children get plain MarginLayoutParams here, whereas the library gives them its own
     * RecyclerView.LayoutParams subclass.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
