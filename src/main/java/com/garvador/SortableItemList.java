package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;

/**
 * Picks an item of a list kept in a setting: the setting is named by the saved_string_key extra,
 * its default is the string resource default_string_resource, and the picked item is returned
 * under the selected_item_key extra. A typed item is added to the list and picked. Subclasses set
 * the fields before onCreate instead of passing extras.
 */
public class SortableItemList extends AppCompatActivity {

	protected String savedKey;
	protected String defaultItems = "";
	protected String resultKey;
	/** Put before the picked item in the result ("Income:" for income categories). */
	protected String resultPrefix = "";
	private ExpenseDatabase database;
	private ArrayList<String> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.sortable_item_list);
		database = new ExpenseDatabase(this);
		if (savedKey == null) {
			savedKey = getIntent().getStringExtra("saved_string_key");
			resultKey = getIntent().getStringExtra("selected_item_key");
			int resource = getIntent().getIntExtra("default_string_resource", 0);
			defaultItems = resource == 0 ? "" : getString(resource);
		}
		items = StringUtils.split(ExpenseUtils.getSetting(this, database, savedKey, defaultItems));
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(items.get(position));
			}
		});
		final EditText input = (EditText) findViewById(R.id.input);
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// the list is kept comma-separated, so an item holds no comma
				String item = input.getText().toString().replace(",", " ").trim();
				if (item.length() == 0)
					return;
				if (!items.contains(item)) {
					items.add(item);
					ExpenseUtils.setPreference(SortableItemList.this, database, "expense_preference", savedKey,
							StringUtils.join(items, ","));
				}
				select(item);
			}
		});
	}

	private void select(String item) {
		setResult(RESULT_OK, new Intent().putExtra(resultKey, resultPrefix + item));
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
