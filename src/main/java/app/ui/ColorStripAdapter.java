/*
 * Binds list rows through SimpleAdapter, then paints each row's colorStrip view with a color
 * chosen by the row's position in Colors.palette. Rows past the end of the palette take a random
 * palette entry, so colors repeat but stay within the palette.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.garvador.pro.R;

import java.util.List;
import java.util.Map;
import java.util.Random;

public class ColorStripAdapter extends SimpleAdapter {
	public ColorStripAdapter(Context context,
			List<Map<String, String>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
	
	/**
	 * Takes rows whose map values are Objects; both constructors erase to the same parameter list,
	 * so the extra String parameter is what lets this overload exist.
	 */
	public ColorStripAdapter(Context context,
			List<Map<String, Object>> data, int resource,
			String[] from, int[] to, String ss) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		
		//background color for the color strip
		int color =  Color.CYAN;
		// With a 6-entry palette, position 4 uses palette[4] and position 9 uses a random index
		// from 0 to 5; an empty palette makes nextInt throw, which is caught and leaves the row
		// cyan.
		if (Colors.palette.length <= position) {
			try {
				Random rn = new Random();
				int pos_color = rn.nextInt(Colors.palette.length);
				color = Colors.palette[pos_color];
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			color = Colors.palette[position];
		}

		row.findViewById(R.id.colorStrip).setBackgroundColor(color);
		return row;
	}
}
