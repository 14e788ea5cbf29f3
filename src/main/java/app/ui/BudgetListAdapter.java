/*
 * Binds each budget row map to a list item and reuses convertView when one is given. The shown
 * name, account label, percentage, bar colour and days-left text all come from the map's string
 * values plus the sum at the same position in the parallel list.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvador.TextProgressBar;
import com.garvador.pro.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of budgets and savings goals: the category (or description), the account with the amount
 * of the period against its target, a progress bar and the days left. The sums are index-aligned
 * with the rows; the item id is the row's index.
 */
public class BudgetListAdapter extends ArrayAdapter<Map<String, String>> {

	private final int resource;
	/**
	 * One sum text per row, by position. The list may be shorter than the rows, and a row with no
	 * sum shows 0.
	 */
	private final List<String> sums;

	public BudgetListAdapter(Context context, int resource, List<Map<String, String>> rows, List<String> texts) {
		super(context, resource, rows);
		this.resource = resource;
		this.sums = texts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
		Map<String, String> row = getItem(position);
		String category = StringUtils.nullToEmpty(row.get("category"));
		String subcategory = StringUtils.nullToEmpty(row.get("subcategory"));
		// Empty, "All" and "All-1" all show the all-categories label. A subcategory is appended
		// unless it is empty or "All", and a description wraps the result. Example: Food, Lunch
		// and Weekly give "Weekly (Food:Lunch)".
		String name = "".equals(category) || "All".equalsIgnoreCase(category) || "All-1".equalsIgnoreCase(category)
				? getContext().getString(R.string.all_categories) : category;
		if (!"".equals(subcategory) && !"All".equalsIgnoreCase(subcategory))
			name += ":" + subcategory;
		String description = StringUtils.nullToEmpty(row.get("description"));
		if (!"".equals(description))
			name = description + " (" + name + ")";
		String account = StringUtils.nullToEmpty(row.get("account"));
		if ("All".equalsIgnoreCase(account))
			account = getContext().getString(R.string.all_accounts);
		double sum = StringUtils.parseAmount(position < sums.size() ? sums.get(position) : "0");
		double target = StringUtils.parseAmount(row.get("amount"));
		// Rounded percent of the target; a zero or negative target shows 0%. Example: sum 150
		// against target 200 gives 75.
		int percent = target > 0 ? (int) Math.round(sum * 100 / target) : 0;
		boolean savings = "savings".equals(row.get("type"));
		((TextView) view.findViewById(R.id.text1)).setText(name);
		((TextView) view.findViewById(R.id.text2)).setText(account + ": " + DateUtils.formatAmount(sum) + " / "
				+ DateUtils.formatAmount(target));
		TextProgressBar progress = (TextProgressBar) view.findViewById(R.id.progressBar);
		// The bar is clamped to 0..100 while the label keeps the raw percent, so overspending
		// shows, for example, 130% on a full bar.
		progress.setProgress(Math.max(0, Math.min(100, percent)));
		progress.setText(percent + "%");
		// savings == (sum >= target): a savings goal is positive once reached and a budget is
		// positive while under target. A budget met exactly counts as negative.
		progress.setTextColor(savings == sum >= target ? Colors.positiveColor : Colors.negativeColor);
		String left = "";
		// expired wins over daysLeft; with neither, the text is cleared, which a reused view
		// needs.
		if ("expired".equals(row.get("expired")))
			left = getContext().getString(R.string.expired);
		else if (row.get("daysLeft") != null)
			left = getContext().getString(R.string.days_left, row.get("daysLeft"));
		((TextView) view.findViewById(R.id.text3)).setText(left);
		return view;
	}
}
