/*
 * Sets a new image matrix on each draw from the time since the first drawn frame, then schedules
 * the next frame. The picture therefore keeps animating for as long as a drawable with a real size
 * is shown.
 */
package com.zalvinix.weather.forecast.channel.weather.kenburnsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that slowly pans and zooms its picture (the Ken Burns effect): the picture always
 * covers the view, grows by a fifth while it moves from its left edge to its right edge, and back.
 */
public class KenBurnsView extends ImageView {
    private static final long DURATION = 15000;
    private final Matrix matrix = new Matrix();
    private long startTime = -1;

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            long now = SystemClock.uptimeMillis();
            if (startTime < 0) {
                startTime = now;
            }
            // A triangle wave with a 30 s cycle: 22.5 s in gives 22500 % 30000 / 15000 = 1.5,
            // which folds back to 0.5.
            float progress = (now - startTime) % (2 * DURATION) / (float) DURATION;
            if (progress > 1) {
                progress = 2 - progress;
            }
            float cover = Math.max(getWidth() / (float) drawable.getIntrinsicWidth(),
                    getHeight() / (float) drawable.getIntrinsicHeight());
            // cover is the smallest scale that fills the view, and growing only from there keeps
            // the view covered.
            float scale = cover * (1 + 0.2f * progress);
            matrix.setScale(scale, scale);
            // At progress 0 the picture's left edge sits at the view's left, and at 1 its right
            // edge sits at the view's right; vertically it stays centred.
            matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) * progress,
                    (getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
            setImageMatrix(matrix);
            postInvalidateOnAnimation();
        }
        super.onDraw(canvas);
    }
}
