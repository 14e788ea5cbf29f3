/*
 * Binds totals rows through SimpleAdapter, alternates row backgrounds between two colors and
 * colors the amount fields by sign. It reads subTotal, balanceTotal and the three change values
 * straight from the row's map, strips percent signs and parses them with StringUtils.parseAmount.
 * Positive values get Colors.positiveColor, negative ones Colors.negativeColor, and zero leaves
 * the text color unchanged.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garvador.pro.R;

import java.util.List;
import java.util.Map;

public class TotalsColorAdapter extends SimpleAdapter {
	SharedPreferences prefs;
	//alt colors
	private int colorPos[] = new int[] { Color.WHITE,
			Color.parseColor("#1848adff") };

	
	
	/**
	 * The same list passed to SimpleAdapter, indexed by position in getView to read the raw
	 * strings.
	 */
	List <Map<String,Object>> mList;
	public TotalsColorAdapter(Context context,
			List<Map<String, Object>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		prefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES",
				Context.MODE_PRIVATE);
		mList = data;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		View row = super.getView(position, convertView, parent);

		// Even positions use colorPos[0] and odd ones colorPos[1]; for example, row 5 gives index
		// 1.
		int index = position % colorPos.length;
		
		// A THEME_COLOR of 1 or above 3 switches to the black and dark gray pair; once replaced,
		// that pair stays in use for this adapter's later rows.
		int THEME = prefs.getInt("THEME_COLOR", 0);
		if( THEME == 1 || THEME>3) {
			colorPos = new int []{Color.BLACK, 0xff393939};
		 }
		
		row.setBackgroundColor(colorPos[index]);
		Map<String, Object> dataMap = mList.get(position);
		String ins = (String) dataMap.get("subTotal");
		String exp = (String) dataMap.get("balanceTotal");
		String tot = (String) dataMap.get("subTotalChange");
		if (tot != null) {
			// Strips the percent sign so that a value such as -12.5% reaches parseAmount as -12.5.
			tot = tot.replace("%", "");
		}

		TextView n3 = (TextView) row.findViewById(R.id.text3);
		TextView n6 = (TextView) row.findViewById(R.id.text6);
		TextView n7 = (TextView) row.findViewById(R.id.text7);
		TextView n8 = (TextView) row.findViewById(R.id.text8);
		TextView n9 = (TextView) row.findViewById(R.id.text9);

		// A value of zero matches neither branch and leaves the current text color.
		if (StringUtils.parseAmount(ins) > 0)
			n3.setTextColor(Colors.positiveColor);
		if (StringUtils.parseAmount(ins) < 0)
			n3.setTextColor(Colors.negativeColor);
		if (StringUtils.parseAmount(exp) > 0)
			n6.setTextColor(Colors.positiveColor);
		if (StringUtils.parseAmount(exp) < 0)
			n6.setTextColor(Colors.negativeColor);

		// The layout may lack text7 to text9; findViewById then returns null and those checks are
		// skipped.
		if (n7 != null) {
			String inc = (String) dataMap.get("incomeChange");
			if (inc != null) {
				inc = inc.replace("%", "");
			}
			if (StringUtils.parseAmount(inc) > 0)
				n7.setTextColor(Colors.positiveColor);
			if (StringUtils.parseAmount(inc) < 0)
				n7.setTextColor(Colors.negativeColor);
		}
		if (n8 != null) {
			String highRisk = (String) dataMap.get("expenseChange");
			if (highRisk != null) {
				highRisk = highRisk.replace("%", "");
			}
			if (StringUtils.parseAmount(highRisk) > 0)
				n8.setTextColor(Colors.positiveColor);
			if (StringUtils.parseAmount(highRisk) < 0)
				n8.setTextColor(Colors.negativeColor);

		}
		if (n9 != null) {
			if (StringUtils.parseAmount(tot) > 0)
				n9.setTextColor(Colors.positiveColor);
			if (StringUtils.parseAmount(tot) < 0)
				n9.setTextColor(Colors.negativeColor);

		}
		return row;
	}
}
