package com.garvador;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.pro.R;

/** Switches for the home page's cards and lists; each row turns one on or off. */
public class DisplaySettingsNew extends AppCompatActivity {

	/** In the order of the home_cards labels. */
	static final String[] KEYS = { "HOME_CURRENT_BALANCE", "HOME_TODAY", "HOME_THIS_WEEK", "HOME_THIS_MONTH", "HOME_YTD",
			"HOME_UP_TO_DATE", "HOME_END_OF_MONTH", "HOME_CATEGORY_CHART", "HOME_WEEKLY_CHART", "VIEW_TRANSACTIONS" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.listview);
		setTitle(R.string.display);
		final SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		final ListView list = findViewById(R.id.listview);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
				getString(R.string.home_cards).split(",")));
		for (int i = 0; i < KEYS.length; i++) {
			// the home page shows these two only when asked to, the others unless turned off
			boolean shown = !"HOME_UP_TO_DATE".equals(KEYS[i]) && !"HOME_END_OF_MONTH".equals(KEYS[i]);
			list.setItemChecked(i, prefs.getBoolean(KEYS[i], shown));
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				prefs.edit().putBoolean(KEYS[position], list.isItemChecked(position)).commit();
				// the home page is rebuilt on RESULT_OK
				setResult(Activity.RESULT_OK);
			}
		});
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
