// SKELETON (money helper writes this class): compile-level only.
package app.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import java.util.List;
import java.util.Map;

public class BudgetListAdapter extends ArrayAdapter<Map<String, String>> {
	public BudgetListAdapter(Context context, int resource, List<Map<String, String>> rows, List<String> texts) {
		super(context, resource, rows);
	}
}
