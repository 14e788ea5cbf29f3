package com.garvador;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that also reports picking the item already selected, so an item such as "select date
 * range" opens its dialog again when chosen twice in a row.
 */
public class NDSpinner extends Spinner {
	public NDSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The drop-down and the code pick items through this one. */
	@Override
	public void setSelection(int position) {
		boolean same = position == getSelectedItemPosition();
		super.setSelection(position);
		if (same && getOnItemSelectedListener() != null) {
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}
}
