/*
 * Stand-in for the Android support library's android.support.v4.widget.DrawerLayout (not served
 * here). The first child without a layout_gravity is the content; a child with
 * layout_gravity start/left or end/right is a drawer that lies off screen until it is opened by
 * openDrawer or by a drag from its edge, and is closed by closeDrawer, a tap on the dimmed
 * content or a drag back. A lock mode keeps the drawers closed. Listeners hear every change.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the content over the full size less its margins and slides each drawer in by its offset,
 * from 0 closed to 1 open, dimming the content as it opens; unlike the library class, openDrawer
 * and closeDrawer jump at once instead of animating, only the unlocked and locked-closed modes
 * exist, and the back key does not close an open drawer.
 */
public class DrawerLayout extends ViewGroup {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    private final List<DrawerListener> listeners = new ArrayList<>();
    private final int edge;
    private final int touchSlop;
    private int lockMode = LOCK_MODE_UNLOCKED;
    private View dragged;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean outside;
    private float start;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        edge = (int) (20 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public static class LayoutParams extends MarginLayoutParams {
        public int gravity = Gravity.NO_GRAVITY;
        float offset;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            android.content.res.TypedArray a = c.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_gravity});
            gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                gravity = ((LayoutParams) source).gravity;
            }
        }
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    /**
     * The library class also has LOCK_MODE_LOCKED_OPEN, LOCK_MODE_UNDEFINED and a lock mode per
     * edge; here one mode covers every drawer.
     */
    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            for (int i = 0; i < getChildCount(); i++) {
                if (isDrawer(getChildAt(i))) {
                    closeDrawer(getChildAt(i));
                }
            }
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && params(drawer).offset == 1f;
    }

    public void openDrawer(int gravity) {
        openDrawer(findDrawer(gravity));
    }

    public void closeDrawer(int gravity) {
        closeDrawer(findDrawer(gravity));
    }

    public void openDrawer(View drawerView) {
        moveDrawer(drawerView, 1f);
    }

    public void closeDrawer(View drawerView) {
        moveDrawer(drawerView, 0f);
    }

    /**
     * Listeners hear a single onDrawerSlide and no onDrawerStateChanged, while the library class,
     * animating the move, reports many slide offsets and a settling state before idle.
     */
    private void moveDrawer(View drawer, float offset) {
        if (!isDrawer(drawer)) {
            throw new IllegalArgumentException("View " + drawer + " is not a drawer");
        }
        float old = params(drawer).offset;
        if (old == offset) {
            return;
        }
        params(drawer).offset = offset;
        drawer.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        requestLayout();
        invalidate();
        for (DrawerListener l : new ArrayList<>(listeners)) {
            l.onDrawerSlide(drawer, offset);
            if (offset == 1f) {
                l.onDrawerOpened(drawer);
            } else if (offset == 0f) {
                l.onDrawerClosed(drawer);
            }
        }
    }

    private LayoutParams params(View child) {
        return (LayoutParams) child.getLayoutParams();
    }

    private int side(View child) {
        return Gravity.getAbsoluteGravity(params(child).gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawer(View child) {
        return child != null && (side(child) == Gravity.LEFT || side(child) == Gravity.RIGHT);
    }

    private View findDrawer(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i)) && side(getChildAt(i)) == wanted) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private View openDrawerView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i)) && params(getChildAt(i)).offset > 0) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Takes the sizes whatever the spec modes are; the library class throws
     * IllegalArgumentException unless both are EXACTLY, outside edit mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = params(child);
            int w = isDrawer(child)
                    ? getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + lp.rightMargin, lp.width)
                    : MeasureSpec.makeMeasureSpec(width - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY);
            child.measure(w, MeasureSpec.makeMeasureSpec(height - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = params(child);
            int w = child.getMeasuredWidth();
            int left = lp.leftMargin;
            if (isDrawer(child)) {
                int shown = (int) (w * lp.offset);
                left = side(child) == Gravity.LEFT ? shown - w : r - l - shown;
                child.setVisibility(lp.offset > 0 ? VISIBLE : INVISIBLE);
            }
            child.layout(left, lp.topMargin, left + w, lp.topMargin + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        View open = openDrawerView();
        if (!isDrawer(child) && open != null) {
            canvas.drawColor((int) (0x99 * params(open).offset) << 24);
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
            dragged = openDrawerView();
            if (dragged != null) {
                start = params(dragged).offset;
                // A touch outside the open drawer belongs to the drawer layout: a tap closes it.
                outside = downX < dragged.getLeft() || downX >= dragged.getRight();
                return outside;
            }
            outside = false;
            start = 0f;
            if (lockMode == LOCK_MODE_UNLOCKED) {
                dragged = downX < edge ? findDrawer(Gravity.LEFT) : downX >= getWidth() - edge ? findDrawer(Gravity.RIGHT) : null;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && dragged != null) {
            return Math.abs(ev.getX() - downX) > touchSlop && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragged == null) {
            return false;
        }
        LayoutParams lp = params(dragged);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                dragging = true;
                for (DrawerListener l : new ArrayList<>(listeners)) {
                    l.onDrawerStateChanged(1);
                }
            }
            if (dragging) {
                float x = side(dragged) == Gravity.LEFT ? ev.getX() : getWidth() - ev.getX();
                lp.offset = Math.max(0f, Math.min(1f, x / Math.max(1, dragged.getWidth())));
                dragged.setVisibility(VISIBLE);
                requestLayout();
                invalidate();
                for (DrawerListener l : new ArrayList<>(listeners)) {
                    l.onDrawerSlide(dragged, lp.offset);
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            View drawer = dragged;
            // A released drag lands at once on whichever end is nearer, with more than half open
            // meaning open; the library class settles there with an animation and also weighs the
            // fling speed.
            float target = dragging ? (lp.offset > 0.5f ? 1f : 0f) : outside ? 0f : start;
            if (dragging) {
                for (DrawerListener l : new ArrayList<>(listeners)) {
                    l.onDrawerStateChanged(0);
                }
            }
            lp.offset = start;
            dragged = null;
            requestLayout();
            moveDrawer(drawer, target);
        }
        return true;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
}
