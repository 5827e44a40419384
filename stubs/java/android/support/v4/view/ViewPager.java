/*
 * Stand-in for the Android support library's android.support.v4.view.ViewPager (not served
 * here). It shows one page of its adapter at a time, keeping the pages next to the current one
 * made as well; a horizontal swipe (far enough or fast enough) or setCurrentItem moves to another
 * page, and the page change listeners hear the scroll, the selection and the drag state.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the current page and one neighbour on each side made, lays the pages side by side at their
 * position times the padded width with no page margin, and moves between pages by scrolling;
 * unlike the library class, this stub has no offscreen-limit setting, shows no edge glow when a
 * drag is held at either end, and never reports SCROLL_STATE_SETTLING.
 */
public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    private final List<Object> objects = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private PagerAdapter adapter;
    private int curItem;
    private boolean firstLayout = true;
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastX;
    private VelocityTracker velocity;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledPagingTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.pager = null;
            for (int i = 0; i < objects.size(); i++) {
                this.adapter.destroyItem(this, positions.get(i), objects.get(i));
            }
            this.adapter.finishUpdate(this);
            objects.clear();
            positions.clear();
            removeAllViews();
        }
        this.adapter = adapter;
        curItem = 0;
        scrollTo(0, 0);
        if (adapter != null) {
            adapter.pager = this;
            if (firstLayout) {
                requestLayout();
            } else {
                populate();
            }
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return curItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, !firstLayout);
    }

    /** The move is made at once; smoothScroll is not animated. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != curItem;
        curItem = item;
        if (firstLayout) {
            requestLayout();
        } else {
            populate();
            scrollToPage();
        }
        if (changed) {
            for (OnPageChangeListener l : new ArrayList<>(listeners)) {
                l.onPageSelected(item);
            }
        }
    }

    /**
     * The library class also asks the adapter's getItemPosition for each live page, so pages still
     * in range can be moved or dropped; this stub only lets go of pages at or past the new count.
     */
    void dataSetChanged() {
        int count = adapter.getCount();
        for (int i = objects.size() - 1; i >= 0; i--) {
            if (positions.get(i) >= count) {
                adapter.destroyItem(this, positions.get(i), objects.remove(i));
                positions.remove(i);
            }
        }
        adapter.finishUpdate(this);
        int item = Math.max(0, Math.min(curItem, count - 1));
        if (item != curItem) {
            setCurrentItem(item, false);
        } else if (!firstLayout) {
            populate();
            scrollToPage();
        }
        requestLayout();
    }

    /** Makes the current page and its neighbours and lets go of the others, in page order. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int i = objects.size() - 1; i >= 0; i--) {
            int p = positions.get(i);
            if (p < curItem - 1 || p > curItem + 1 || p >= count) {
                adapter.destroyItem(this, p, objects.remove(i));
                positions.remove(i);
            }
        }
        for (int p = Math.max(0, curItem - 1); p <= Math.min(count - 1, curItem + 1); p++) {
            if (!positions.contains(p)) {
                int at = 0;
                while (at < positions.size() && positions.get(at) < p) {
                    at++;
                }
                Object object = adapter.instantiateItem(this, p);
                objects.add(at, object);
                positions.add(at, p);
            }
        }
        adapter.finishUpdate(this);
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private void scrollToPage() {
        scrollTo(curItem * pageWidth(), 0);
        pageScrolled();
    }

    private void pageScrolled() {
        int w = pageWidth();
        if (w <= 0) {
            return;
        }
        int x = getScrollX();
        for (OnPageChangeListener l : new ArrayList<>(listeners)) {
            l.onPageScrolled(x / w, (x % w) / (float) w, x % w);
        }
    }

    private void scrollState(int state) {
        for (OnPageChangeListener l : new ArrayList<>(listeners)) {
            l.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        populate();
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = pageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            for (int j = 0; j < objects.size(); j++) {
                if (adapter.isViewFromObject(child, objects.get(j))) {
                    int left = getPaddingLeft() + positions.get(j) * w;
                    child.layout(left, getPaddingTop(), left + w, getPaddingTop() + child.getMeasuredHeight());
                }
            }
        }
        boolean first = firstLayout;
        firstLayout = false;
        if (!dragging) {
            scrollTo(curItem * w, 0);
            if (first || changed) {
                pageScrolled();
            }
        }
    }

    private void startDrag() {
        dragging = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        scrollState(SCROLL_STATE_DRAGGING);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(ev.getX() - downX);
            if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                lastX = ev.getX();
                startDrag();
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        }
        velocity.addMovement(ev);
        float x = ev.getX();
        int w = Math.max(1, pageWidth());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    float sx = Math.max(0, Math.min(getScrollX() + lastX - x, (adapter.getCount() - 1) * w));
                    scrollTo((int) sx, 0);
                    pageScrolled();
                }
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocity.computeCurrentVelocity(1000);
                    float vx = velocity.getXVelocity();
                    int target = Math.abs(vx) > minFlingVelocity && Math.abs(x - downX) > touchSlop
                            ? (vx < 0 ? curItem + 1 : curItem - 1)
                            : Math.round(getScrollX() / (float) w);
                    dragging = false;
                    setCurrentItem(target, true);
                    // A released drag goes straight to idle here, whereas the library class
                    // animates to the target page and reports SCROLL_STATE_SETTLING on the way.
                    scrollState(SCROLL_STATE_IDLE);
                }
                velocity.recycle();
                velocity = null;
                break;
        }
        return true;
    }
}
