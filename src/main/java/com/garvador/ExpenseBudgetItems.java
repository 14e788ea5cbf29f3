package com.garvador;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;
import app.ui.ThemedRowAdapter;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every savings goal (fromWhere "Savings") or every budget, whatever its period; tap edits one.
 * The result is RESULT_OK once something was saved, so the caller reloads.
 */
public class ExpenseBudgetItems extends AppCompatActivity {

	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private boolean savings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.listview_bottom_margin);
		savings = "Savings".equals(getIntent().getStringExtra("fromWhere"));
		setTitle(savings ? R.string.all_savings : R.string.budget);
		((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> row = rows.get(position);
				Intent intent = new Intent(ExpenseBudgetItems.this, ExpenseBudgetAdd.class);
				for (String key : new String[] { "rowId", "category", "account", "amount", "subcategory", "property", "property2",
						"property3", "description" })
					intent.putExtra(key, row.get(key));
				intent.putExtra("alertAmount", row.get("alert"));
				intent.putExtra("fromWhere", getIntent().getStringExtra("fromWhere"));
				intent.putExtra("isNew", false);
				intent.putExtra("period", StringUtils.parseInt(row.get("frequency")) % 1000);
				startActivityForResult(intent, 0);
			}
		});
		load();
	}

	private void load() {
		rows.clear();
		String[] periods = getString(R.string.period_list).split(",");
		ExpenseDatabase db = new ExpenseDatabase(this).open();
		Cursor cursor = db.queryBudgets("CAST(frequency AS INTEGER) " + (savings ? ">=" : "<") + " 1000",
				"frequency ASC, account ASC, category ASC");
		while (cursor.moveToNext()) {
			Map<String, String> row = new HashMap<String, String>();
			for (String column : new String[] { "account", "category", "subcategory", "frequency", "amount", "description", "alert",
					"property", "property2", "property3" })
				row.put(column, StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex(column))));
			row.put("rowId", cursor.getString(cursor.getColumnIndex("_id")));
			int period = StringUtils.parseInt(row.get("frequency")) % 1000;
			row.put("periodName", period < periods.length ? periods[period] : "");
			row.put("amountText", DateUtils.formatAmount(row.get("amount")));
			row.put("name", "".equals(row.get("description")) ? row.get("category") : row.get("description"));
			rows.add(row);
		}
		cursor.close();
		db.close();
		((ListView) findViewById(R.id.listview)).setAdapter(new ThemedRowAdapter(this, rows, R.layout.expense_repeating_loan_row,
				new String[] { "name", "periodName", "amountText", "account" },
				new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4 }, null));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			load();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
