/*
 * Lists saved tax/VAT/GST calculations from the "tax_vat_gst_history" string set in private
 * preferences, sorted in descending string order, and lets the user reopen or delete one entry or
 * clear them all. loadHistory builds the rows and their click handler. Each delete writes the set
 * back and calls loadHistory again, so the rows and the captured index list stay in the same
 * order. Choosing Display opens TaxVatGstCalculator with part of the entry's title as input. The
 * action-bar item with id 0 leads to confirmDeleteAll.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ThemedRowAdapter;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import app.ui.StringUtils;

public class TaxVatGstHistory extends AppCompatActivity {

	/**
	 * Group id for the options menu item; Menu.NONE means the item belongs to no group.
	 */
	private final int mode = Menu.NONE;
	private Context context = this;
	/**
	 * Replaced with a new adapter on every loadHistory call.
	 */
	ThemedRowAdapter adapter;

	/**
	 * Static helpers that let the anonymous listeners below reach this instance.
	 */
	static Context getContext(TaxVatGstHistory argInstance) {
		return argInstance.context;
	}

	static void refresh(TaxVatGstHistory argInstance) {
		argInstance.loadHistory();
	}

	private void loadHistory() {
		SharedPreferences prefs = this.getSharedPreferences("MY_PORTFOLIO_TITLES",Context.MODE_PRIVATE);
		// The set returned by getStringSet is copied into a list before sorting, so the stored
		// instance is never modified; descending order puts "b" before "a".
		Set<String> mySet = prefs.getStringSet("tax_vat_gst_history", new HashSet<String>());
		List<String> myTitleIdList = new ArrayList<String>(mySet);
		Collections.sort(myTitleIdList,Collections.reverseOrder());
		
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i=0; i < myTitleIdList.size(); i++) {
			Map<String, String> row = new HashMap<String, String>();
			// Each entry is read as "title;detail": the text before the first ";" fills text1 and
			// the text after it fills text2, and anything after a second ";" is dropped. An empty
			// entry splits into one empty part, giving a row with text1 "" and no text2.
			String[] titleRow = StringUtils.nullToEmpty(myTitleIdList.get(i)).split(";");
			if (titleRow.length > 0)
				row.put("text1", titleRow[0]);
			if (titleRow.length > 1)
				row.put("text2", titleRow[1]);			
			rows.add(row);
		}
		
		adapter = new ThemedRowAdapter(this, rows,
				R.layout.tax_vat_gst_history_list_row, new String[] { "text1",
						"text2" }, new int[] { R.id.text1, R.id.text2},
						"" );

		ListView lv = (ListView) findViewById(R.id.listview);
		lv.setAdapter(adapter);

		AdapterView.OnItemClickListener message_clickListner = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				// rows and myTitleIdList were built in the same order, so position indexes both.
				String	title = rows.get(position).get("text1");
				DialogInterface.OnClickListener delete_ClickListner = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						SharedPreferences prefs = TaxVatGstHistory.this.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();

						// Removing by position and saving a LinkedHashSet rewrites the whole
						// stored set without the chosen entry. refresh then rebuilds rows and the
						// list from the new set.
						myTitleIdList.remove(position);
						editor.putStringSet("tax_vat_gst_history",new LinkedHashSet<String>(myTitleIdList));
						editor.commit();
						TaxVatGstHistory.refresh(TaxVatGstHistory.this);
					}
				};

				DialogInterface.OnClickListener display_ClickListner = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(TaxVatGstHistory.getContext(TaxVatGstHistory.this), TaxVatGstCalculator.class);
	                    Bundle bundle = new Bundle();
	                    // Only the part of the title before the first "=" is sent, so "a=b" sends
	                    // "a"; a title without "=" is sent whole.
	                    bundle.putString("input",title.split("=")[0]);
	                    intent.putExtras(bundle);
	                    startActivity(intent);
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(TaxVatGstHistory.getContext(TaxVatGstHistory.this));
				// Positive, negative and neutral map to Display, Delete and Cancel; Cancel has no
				// listener, so it only closes the dialog.
				builder.setTitle(title).setMessage(
						"Do you want to display or delete this calculation?").setCancelable(true).setPositiveButton("Display",
								display_ClickListner).setNegativeButton(
										TaxVatGstHistory.this.getString(R.string.delete),
										delete_ClickListner).setNeutralButton(
												TaxVatGstHistory.this.getString(R.string.cancel), null);
				builder.show();
			}
		};
		lv.setOnItemClickListener(message_clickListner);
	}

	private void confirmDeleteAll() {
		DialogInterface.OnClickListener delete_ClickListner = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences prefs = TaxVatGstHistory.this.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Removing the key rather than storing an empty set makes the next getStringSet
				// fall back to its empty default.
				editor.remove("tax_vat_gst_history");
				editor.commit();
				// Flags a data change through ExpenseUtils before the list reloads.
				ExpenseUtils.setDataChanged(TaxVatGstHistory.getContext(TaxVatGstHistory.this), true);
				TaxVatGstHistory.refresh(TaxVatGstHistory.this);
			}
		};

		AlertDialog alertDialog = StringUtils.createAlertDialog(context,null, getString(R.string.alert), android.R.drawable.ic_dialog_alert, "Do you want to delete all calculations?", 
				getResources().getString(R.string.ok), delete_ClickListner,getResources().getString(R.string.cancel),null);
		alertDialog.show();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.listview);
		setTitle("Tax/VAT/GST History");
		loadHistory();	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		/** Creating the menu item */
		menu.add(mode, 0, 0, R.string.delete).setIcon(R.drawable.ic_action_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/* Handle item selection */
		switch (item.getItemId()) {
		// Matches the id 0 given to the delete item in onCreateOptionsMenu.
		case 0:
			confirmDeleteAll();
			return true;
		case android.R.id.home:
			(this).onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
