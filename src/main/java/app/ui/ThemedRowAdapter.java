package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Paints alternating row backgrounds, using a dark pair for theme 1 and for themes above 3.
 */
public class ThemedRowAdapter extends SimpleAdapter {
	
	/*
	 *background rows colors, the second one is a translucent blue
	 */
	private int colorPos [] = new int[]{Color.WHITE, 0x1848adff};
	SharedPreferences prefs;
	public ThemedRowAdapter(Context context, List<Map<String, Object>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		prefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
	}
	
	/**
	 * The two list types erase to the same signature, so the trailing String only tells the two
	 * constructors apart.
	 */
	public ThemedRowAdapter(Context context, List<Map<String, String>> data,
			int resource, String[] from, int[] to,String space) {
		super(context, data, resource, from, to);
		prefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
	}
	
	//paint alternated rows to employ a different background color, automatically call by Android when rows are drawn
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			
			
			// With two colors, position 5 gives index 1, the second color.
			int index = position % colorPos.length;
			
			//dark  themes row-colors alt
			int THEME = prefs.getInt("THEME_COLOR", 0);
			if( THEME == 1 || THEME>3) {
				colorPos = new int []{Color.BLACK, 0xff393939};
			 }
			row.setBackgroundColor(colorPos[index]);
			return row;
		}


}
