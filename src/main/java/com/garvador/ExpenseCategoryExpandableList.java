package com.garvador;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExpandableCategoryAdapter;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks an expense category of expense_category, each category expandable into its
 * subcategories; the result extra category is "category:subcategory" (just the category when it
 * has none). A typed "category:subcategory" is added to the table and picked.
 */
public class ExpenseCategoryExpandableList extends AppCompatActivity {

	private final List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
	private final List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
	private ExpenseDatabase database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setTitle(R.string.expense_category);
		setContentView(R.layout.expense_category_list);
		database = new ExpenseDatabase(this).open();
		Cursor cursor = database.rawQuery("SELECT category, subcategory FROM expense_category "
				+ "ORDER BY category COLLATE NOCASE, subcategory COLLATE NOCASE", null);
		while (cursor.moveToNext()) {
			String category = StringUtils.nullToEmpty(cursor.getString(0));
			String subcategory = StringUtils.nullToEmpty(cursor.getString(1));
			if (groups.isEmpty() || !category.equals(groups.get(groups.size() - 1).get("category"))) {
				Map<String, String> group = new HashMap<String, String>();
				group.put("category", category);
				groups.add(group);
				children.add(new ArrayList<Map<String, String>>());
			}
			if (subcategory.length() > 0) {
				Map<String, String> child = new HashMap<String, String>();
				child.put("subcategory", subcategory);
				children.get(children.size() - 1).add(child);
			}
		}
		cursor.close();
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.listview);
		// a category's letter or icon opens it in ExpenseGroupAddEdit (request code 1)
		listView.setAdapter(new ExpandableCategoryAdapter(this, groups, R.layout.expense_summary_category_row,
				new String[] { "category" }, new int[] { R.id.text1 }, children,
				android.R.layout.simple_list_item_1, new String[] { "subcategory" }, new int[] { android.R.id.text1 }));
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				if (!children.get(groupPosition).isEmpty())
					return false;
				select(groups.get(groupPosition).get("category"));
				return true;
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				select(groups.get(groupPosition).get("category") + ":"
						+ children.get(groupPosition).get(childPosition).get("subcategory"));
				return true;
			}
		});
		final EditText input = (EditText) findViewById(R.id.input);
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] parts = input.getText().toString().split(":", 2);
				String category = parts[0].trim();
				String subcategory = parts.length > 1 ? parts[1].trim() : "";
				if (category.length() == 0)
					return;
				Cursor existing = database.rawQuery("SELECT _id FROM expense_category WHERE category=? AND subcategory=?",
						new String[] { category, subcategory });
				if (!existing.moveToFirst())
					database.insert("expense_category", database.createCategoryValues(category, subcategory));
				existing.close();
				select(subcategory.length() == 0 ? category : category + ":" + subcategory);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the category form saved: show the categories again
		if (requestCode == 1 && resultCode == RESULT_OK)
			recreate();
	}

	private void select(String category) {
		setResult(RESULT_OK, new Intent().putExtra("category", category));
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		database.close();
		super.onDestroy();
	}
}
