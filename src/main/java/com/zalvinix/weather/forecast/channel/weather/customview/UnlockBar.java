/*
 * Draws a rounded track and a round knob whose diameter equals the inner height, and moves the
 * knob with the finger in onTouchEvent. Sizes are recomputed from the current dimensions on every
 * call, so only knobOffset, touchOffset and dragging carry state between events. reset must be
 * called to reuse the bar after an unlock.
 */
package com.zalvinix.weather.forecast.channel.weather.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slide to unlock: a knob dragged along a track. Let go at the end of the track, the knob stays
 * there and the listener hears of the unlock; let go before, the knob goes back to the start.
 */
public class UnlockBar extends View {

    public interface UnlockListener {
        void onUnlock();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private UnlockListener listener;
    private float knobOffset;
    private float touchOffset;
    private boolean dragging;

    public UnlockBar(Context context) {
        this(context, null);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x55FFFFFF);
        knobPaint.setColor(0xFFFFFFFF);
    }

    public void setOnUnlockListener(UnlockListener listener) {
        this.listener = listener;
    }

    /** Puts the knob back at the start of the track. */
    public void reset() {
        knobOffset = 0;
        dragging = false;
        invalidate();
    }

    private float getKnobRadius() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    /**
     * How far the knob can travel: width 300 and height 48 with no padding give radius 24 and a
     * maximum of 300 - 48 = 252. The result is clamped to 0 when the view is narrower than the
     * knob.
     */
    private float getMaxOffset() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * getKnobRadius());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height defaults to 48dp unless the parent's spec overrides it, and width takes whatever
        // the spec allows.
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = getKnobRadius();
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Using the knob radius as the corner radius makes both ends of the track semicircles
        // around the knob.
        canvas.drawRoundRect(track, r, r, trackPaint);
        canvas.drawCircle(getPaddingLeft() + r + knobOffset, getPaddingTop() + r, r, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float knobLeft = getPaddingLeft() + knobOffset;
                // Only a press within the knob's horizontal span starts a drag. Returning false
                // here means the rest of that gesture is not delivered to this view.
                if (x < knobLeft || x > knobLeft + 2 * getKnobRadius()) {
                    return false;
                }
                dragging = true;
                // Remembers where on the knob the finger landed. A press at x 30 with offset 0
                // stores 30, so a later move to x 200 sets the offset to 170.
                touchOffset = x - knobOffset;
                // Keeps the parent from intercepting the rest of the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                knobOffset = Math.max(0, Math.min(getMaxOffset(), x - touchOffset));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                // A cancel always resets, and only ACTION_UP can unlock. Because moves clamp the
                // offset, the >= test holds only when the offset equals the maximum.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && knobOffset >= getMaxOffset()) {
                    invalidate();
                    if (listener != null) {
                        listener.onUnlock();
                    }
                } else {
                    reset();
                }
                return true;
        }
        return false;
    }
}
