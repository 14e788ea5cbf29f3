/*
 * A ProgressBar that paints a text label centred over the bar after the normal drawing. The label
 * starts as "HP" and setText replaces it; setTextColor also turns on anti-aliasing and sets the
 * text size to 14 scaled by screen density.
 */
package com.garvador;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {

	private String text = "HP";

	private Paint paint;

	public TextProgressBar(Context context, AttributeSet attrs){
		super(context, attrs);

		paint = new Paint();
		paint.setColor(Color.BLACK);

	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		// Subtracting the centre of the text bounds centres the glyphs rather than the baseline.
		// For a 200×40 view with bounds centred at (15, −6), the text is drawn at (85, 26).
		int x = this.getWidth() / 2 - bounds.centerX();
		int y = this.getHeight() / 2 - bounds.centerY();

		canvas.drawText(this.text, x, y, this.paint);

	}

	public synchronized void setText(String text){
		this.text = text;
		drawableStateChanged();
	}

	public void setTextColor(int color) {
		paint.setColor(color);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		float scaledDensity = this.getResources().getDisplayMetrics().density;
		paint.setTextSize(14 * scaledDensity);
		drawableStateChanged();
	}
}
