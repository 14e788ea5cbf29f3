/*
 * Binds category rows through SimpleAdapter and gives each a round marker colored by position from
 * Colors.palette. The constructor opens an ExpenseDatabase and loads the CATEGORY_ICON setting as
 * a map from label text to drawable name. For each row, getView reads the label SimpleAdapter
 * bound into text1 and shows either a white-tinted drawable from that map or, when none resolves,
 * a circle holding the label's first letter. Any exception is printed and the row is returned as
 * bound.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LetterIconAdapter extends SimpleAdapter {
	/**
	 * Maps a row's displayed text to a drawable resource name; it is loaded once in the
	 * constructor, so this adapter does not see later changes to the setting.
	 */
	HashMap<String, String> categoryIcons;
	private ExpenseDatabase iconStore;
	private Context context;

	public LetterIconAdapter(Context context, List<Map<String, Object>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		iconStore = new ExpenseDatabase(context);
		iconStore.open();
		// Reads the CATEGORY_ICON setting through the opened database and turns it into the
		// label-to-drawable-name map with ExpenseUtils.stringToMap.
		categoryIcons =ExpenseUtils.stringToMap(ExpenseUtils.getSetting(this.context, iconStore,
				"CATEGORY_ICON", ""));
	}

	// Override getView as automatic call when rows are drawn
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);

		// A failure here, such as a missing child view, is printed and the row is still returned
		// as SimpleAdapter bound it.
		try {
			ImageButton imgBtn = (ImageButton) row.findViewById(R.id.icon);

			LinearLayout imgBtnLetter = (LinearLayout) row
					.findViewById(R.id.icon_letter);

			ShapeDrawable circle = new ShapeDrawable(new OvalShape());

			int color = Color.CYAN;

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

			circle.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			imgBtnLetter.setBackgroundDrawable(circle);

			TextView iconName = (TextView) row.findViewById(R.id.letter);
			
			iconName.setText("");

			TextView txtViewChange = (TextView) row.findViewById(R.id.text1);

			// Reads back the text SimpleAdapter just bound, so the letter and the icon lookup
			// follow the row's data.
			String txt = txtViewChange.getText().toString();
			
			// An empty label is shown as NA so that charAt(0) has a character; an empty category
			// therefore shows the letter N.
			if (txt == null || "".equals(txt)) {
				txt = "NA";
				txtViewChange.setText("NA");
				
			}
			char t = txt.charAt(0);
			
			
			if (txt.length() > 0) {
				iconName.setText("" + txt.charAt(0));
				
			}

			// The key is the whole label, so a row reading Food gets an icon only if the map has
			// exactly that key.
			if (categoryIcons.get(txt) != null) {
				String icon_string = categoryIcons.get(txt);

				int id = context.getResources().getIdentifier(icon_string,
						"drawable", context.getPackageName());

				// getIdentifier returns 0 when no such drawable exists
				if (id > 0) {
					// With the drawable found, the icon button replaces the letter circle; the two
					// views are toggled so that only one is visible.
					imgBtn.setImageResource(id);

					// SRC_IN turns every opaque pixel of the icon white.
					imgBtn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

					ShapeDrawable imgBtnBackground = new ShapeDrawable(
							new OvalShape());

					imgBtnBackground.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
					imgBtn.setBackgroundDrawable(circle);
					// indicate imageButton will be displayed
					imgBtn.setVisibility(View.VISIBLE);
					imgBtnLetter.setVisibility(View.GONE);
				} else {
					// No drawable has that name, so the row falls back to the letter circle.
					imgBtnLetter.setVisibility(View.VISIBLE);
					imgBtn.setVisibility(View.GONE);
				}
			} else {

				imgBtnLetter.setVisibility(View.VISIBLE);
				imgBtn.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return row;
	}
}
