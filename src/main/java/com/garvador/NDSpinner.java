// SKELETON (summaries helper writes this class): compile-level only.
package com.garvador;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class NDSpinner extends Spinner {
	public NDSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
