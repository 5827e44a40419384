/*
 * Stand-in for AndroidSwipeLayout's SwipeLayout (com.daimajia.swipe:library 1.2.0), which is not
 * served here. A FrameLayout whose last child (the surface) can be dragged towards an edge that
 * has a bottom view (addDrag) and whose swipe is enabled; the bottom view is pulled out beside the
 * surface (PullOut) or lies under it (LayDown). Let go past a quarter of the bottom view's size, or
 * flung that way, the surface slides open, else back; the listeners hear the start, every move,
 * the release and the open or close.
 */
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * track drives each gesture from both touch callbacks and picks an edge from the first move past
 * the slop. setOffset then turns each new offset into view positions through place, plus listener
 * calls. Unlike the library, which moves the surface with ViewDragHelper and so changes its layout
 * bounds, the surface here is shifted only by translation, so getLeft and getTop stay where layout
 * put them.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown, PullOut
    }

    public enum DragEdge {
        Left, Top, Right, Bottom
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragEdges = new EnumMap<>(DragEdge.class);
    private final boolean[] swipeEnabled = {true, true, true, true};
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge currentEdge = DragEdge.Right;
    private int offset;
    private float downX;
    private float downY;
    private int downOffset;
    private boolean dragging;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        place();
    }

    public void addDrag(DragEdge edge, View child) {
        dragEdges.put(edge, child);
        place();
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        swipeEnabled[DragEdge.Left.ordinal()] = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        swipeEnabled[DragEdge.Right.ordinal()] = enabled;
    }

    public void setTopSwipeEnabled(boolean enabled) {
        swipeEnabled[DragEdge.Top.ordinal()] = enabled;
    }

    public void setBottomSwipeEnabled(boolean enabled) {
        swipeEnabled[DragEdge.Bottom.ordinal()] = enabled;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    private View surface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private static boolean horizontal(DragEdge edge) {
        return edge == DragEdge.Left || edge == DragEdge.Right;
    }

    /**
     * How far the surface moves to open towards the edge, signed: right or down is positive.
     */
    private int openOffset(DragEdge edge) {
        View bottom = dragEdges.get(edge);
        if (bottom == null) return 0;
        int size = horizontal(edge) ? bottom.getWidth() : bottom.getHeight();
        return edge == DragEdge.Left || edge == DragEdge.Top ? size : -size;
    }

    private boolean canOpen(DragEdge edge) {
        return swipeEnabled[edge.ordinal()] && openOffset(edge) != 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    /**
     * Puts the surface at the current offset and each bottom view beside or under it.
     */
    private void place() {
        View surface = surface();
        if (surface == null) return;
        boolean x = horizontal(currentEdge);
        surface.setTranslationX(x ? offset : 0);
        surface.setTranslationY(x ? 0 : offset);
        for (DragEdge edge : DragEdge.values()) {
            View bottom = dragEdges.get(edge);
            if (bottom == null || bottom == surface || (edge != currentEdge && bottom == dragEdges.get(currentEdge))) continue;
            int shift = edge == currentEdge && showMode == ShowMode.PullOut ? offset : 0;
            switch (edge) {
                case Left:
                    bottom.setTranslationX(surface.getLeft() + shift - (showMode == ShowMode.PullOut ? bottom.getWidth() : 0) - bottom.getLeft());
                    break;
                case Right:
                    bottom.setTranslationX(surface.getRight() + shift - (showMode == ShowMode.PullOut ? 0 : bottom.getWidth()) - bottom.getLeft());
                    break;
                case Top:
                    bottom.setTranslationY(surface.getTop() + shift - (showMode == ShowMode.PullOut ? bottom.getHeight() : 0) - bottom.getTop());
                    break;
                case Bottom:
                    bottom.setTranslationY(surface.getBottom() + shift - (showMode == ShowMode.PullOut ? 0 : bottom.getHeight()) - bottom.getTop());
                    break;
            }
        }
    }

    private void setOffset(int newOffset) {
        int full = openOffset(currentEdge);
        int old = offset;
        if (newOffset == old) return;
        offset = newOffset;
        place();
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (old == 0) {
                listener.onStartOpen(this);
            } else if (old == full) {
                listener.onStartClose(this);
            }
            boolean x = horizontal(currentEdge);
            listener.onUpdate(this, x ? offset : 0, x ? 0 : offset);
            if (offset == full) {
                listener.onOpen(this);
            } else if (offset == 0) {
                listener.onClose(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean dragged = track(ev);
        return dragged || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    /**
     * Follows one gesture; true while the surface is being dragged.
     */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) animator.cancel();
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                dragging = false;
                if (velocityTracker != null) velocityTracker.recycle();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) velocityTracker.addMovement(ev);
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                if (!dragging) {
                    DragEdge edge = currentEdge;
                    if (offset == 0) {
                        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                            edge = dx > 0 ? DragEdge.Left : DragEdge.Right;
                        } else if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                            edge = dy > 0 ? DragEdge.Top : DragEdge.Bottom;
                        } else {
                            return false;
                        }
                    } else if (Math.abs(horizontal(edge) ? dx : dy) <= touchSlop) {
                        return false;
                    }
                    if (!canOpen(edge)) return false;
                    currentEdge = edge;
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                int full = openOffset(currentEdge);
                int moved = downOffset + (int) (horizontal(currentEdge) ? dx : dy);
                setOffset(full > 0 ? Math.max(0, Math.min(full, moved)) : Math.min(0, Math.max(full, moved)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                velocityTracker.computeCurrentVelocity(1000);
                float xvel = velocityTracker.getXVelocity(), yvel = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                for (SwipeListener listener : new ArrayList<>(listeners)) {
                    listener.onHandRelease(this, xvel, yvel);
                }
                int target = openOffset(currentEdge);
                float towards = (horizontal(currentEdge) ? xvel : yvel) * Math.signum(target);
                boolean open = towards > minFlingVelocity
                        || (towards >= -minFlingVelocity && Math.abs(offset) > Math.abs(target) * (downOffset == 0 ? 0.25f : 0.75f));
                slideTo(open ? target : 0);
                return true;
        }
        return dragging;
    }

    private void slideTo(int target) {
        animator = ValueAnimator.ofInt(offset, target);
        // The slide always takes 200 ms here; the library's slide, run by ViewDragHelper, lasts
        // longer or shorter with the distance and the release speed.
        animator.setDuration(200);
        animator.addUpdateListener(a -> setOffset((Integer) a.getAnimatedValue()));
        animator.start();
    }
}
