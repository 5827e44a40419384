/*
 * Stand-in for MPAndroidChart's LineChart (MPAndroidChart 3.0.x), which is not served here.
 * A View that draws, inside 15dp offsets, the line of each data set through its entries, the fill
 * under it (the fill drawable clipped to the area, or the fill colour) and a label for each value
 * made by the set's value formatter. The y range is the left axis's set minimum and maximum, else
 * the data's. It takes no touch (no drag, zoom or highlight) and draws no axes, legend or
 * description.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private boolean drawGridBackground;
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Works out the drawn ranges again from the data and the axes.
     */
    public void notifyDataSetChanged() {
        if (data == null) return;
        xMin = xAxis.getAxisMinimum(data.getXMin());
        xMax = xAxis.getAxisMaximum(data.getXMax());
        // The y range is taken straight from the left axis's set ends or the data bounds. The
        // library's YAxis pads any end that is not set by its space percentages, ten per cent top
        // and bottom by default. Here the highest and lowest values touch the edges of the content
        // area.
        yMin = axisLeft.getAxisMinimum(data.getYMin());
        yMax = axisLeft.getAxisMaximum(data.getYMax());
        if (xMax == xMin) {
            xMax++;
            xMin--;
        }
        if (yMax == yMin) {
            yMax++;
            yMin--;
        }
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewPortHandler.setChartDimens(w, h);
        viewPortHandler.restrainViewPort(dp(15), dp(15), dp(15), dp(15));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF content = viewPortHandler.getContentRect();
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        if (data == null) return;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            int count = set.getEntryCount();
            if (count == 0) continue;
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    line.moveTo(x(e.getX(), content), y(e.getY(), content));
                } else {
                    line.lineTo(x(e.getX(), content), y(e.getY(), content));
                }
            }
            if (set.isDrawFilledEnabled()) {
                // Filled down to the bottom, to zero when the data crosses it, or up to the top when
                // all values are below zero, as the library's default fill does.
                float fillTo = data.getYMax() > 0 && data.getYMin() < 0 ? 0 : data.getYMin() >= 0 ? yMin : yMax;
                Path fill = new Path(line);
                fill.lineTo(x(set.getEntryForIndex(count - 1).getX(), content), y(fillTo, content));
                fill.lineTo(x(set.getEntryForIndex(0).getX(), content), y(fillTo, content));
                fill.close();
                Drawable drawable = set.getFillDrawable();
                if (drawable != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                    drawable.draw(canvas);
                    canvas.restore();
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getFillColor());
                    paint.setAlpha(set.getFillAlpha());
                    canvas.drawPath(fill, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            if (set.isDrawCirclesEnabled()) {
                for (int i = 0; i < count; i++) {
                    Entry e = set.getEntryForIndex(i);
                    // Each circle is a solid 8dp disc in the line colour. The library draws
                    // circles in the set's circle colours, and with a hole by default.
                    canvas.drawCircle(x(e.getX(), content), y(e.getY(), content), dp(8), paint);
                }
            }
            paint.setColor(set.getValueTextColor());
            paint.setTextSize(dp(set.getValueTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            float offset = set.isDrawCirclesEnabled() ? dp(14) : dp(7);
            IValueFormatter formatter = set.getValueFormatter();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                // With no formatter set, the label is the value rounded to one decimal. The
                // library's data set never hands out a null formatter and falls back to its
                // default formatter instead.
                String label = formatter != null ? formatter.getFormattedValue(e.getY(), e, s, viewPortHandler)
                        : String.valueOf(Math.round(e.getY() * 10) / 10f);
                canvas.drawText(label, x(e.getX(), content), y(e.getY(), content) - offset, paint);
            }
        }
    }

    private float x(float value, RectF content) {
        return content.left + (value - xMin) / (xMax - xMin) * content.width();
    }

    private float y(float value, RectF content) {
        return content.bottom - (value - yMin) / (yMax - yMin) * content.height();
    }
}
