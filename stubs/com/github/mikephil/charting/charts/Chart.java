// Stand-in for MPAndroidChart 2.x (a renderer not served by any registry): keeps what it is given, draws a placeholder.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    protected T mData;
    protected String mDescription = "";
    private boolean mHighlightEnabled = true;
    private boolean mTouchEnabled = true;
    private final Legend mLegend = new Legend();
    private OnChartValueSelectedListener mListener;
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes any ChartData, so a LineChart also accepts a ChartData<LineDataSet> built as LineData. */
    @SuppressWarnings("unchecked")
    public void setData(ChartData<?> data) {
        mData = (T) data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public String getXValue(int index) {
        return mData.getXVals().get(index);
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mListener = l;
    }

    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    /** The text the placeholder shows. */
    protected String placeholderText() {
        return mDescription;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only a translucent grey fill and the placeholder text, centred line by line. The
        // library's Chart draws the data, axes and legend.
        canvas.drawColor(0x20808080);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
        String[] lines = String.valueOf(placeholderText()).split("\n");
        float y = (getHeight() - (lines.length - 1) * mTextPaint.getTextSize()) / 2f;
        for (String line : lines) {
            canvas.drawText(line, getWidth() / 2f, y, mTextPaint);
            y += mTextPaint.getTextSize();
        }
    }

    /** A tap picks the x index under it (equal slots over the width) in the first data set holding one. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handles taps only. Unlike the library, there is no drag, scale or pinch handling,
        // whatever flags are set on BarLineChartBase.
        if (!mTouchEnabled) {
            return false;
        }
        float x = event.getX();
        if (event.getAction() != MotionEvent.ACTION_UP || mListener == null || !mHighlightEnabled || mData == null
                || x < 0 || x >= getWidth() || event.getY() < 0 || event.getY() >= getHeight()) {
            return true;
        }
        // For example, width 300 and 12 x values: a tap at x 130 gives index 5.
        int xIndex = (int) (x * mData.getXValCount() / getWidth());
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            Entry e = sets.get(i).getEntryForXIndex(xIndex);
            if (e != null) {
                mListener.onValueSelected(e, i, new Highlight(xIndex, i));
                return true;
            }
        }
        mListener.onNothingSelected();
        return true;
    }
}
