package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;

/**
 * The hidden accounts (HIDDEN_ACCOUNT_NAMES). A tap shows the account again: it goes back to the
 * end of MY_ACCOUNT_NAMES, and the screen returns RESULT_OK with account = that name.
 */
public class ExpenseAccountHiddenList extends AppCompatActivity {
	private ExpenseDatabase db;
	private ArrayList<String> hidden;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.account_list);
		db = new ExpenseDatabase(this);
		db.open();
		hidden = StringUtils.split(ExpenseUtils.getSetting(this, db, "HIDDEN_ACCOUNT_NAMES", ""));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, hidden);
		ListView list = (ListView) findViewById(R.id.accountList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				show(hidden.get(position));
			}
		});
	}

	private void show(String name) {
		ArrayList<String> accounts = StringUtils.split(ExpenseUtils.getSetting(this, db, "MY_ACCOUNT_NAMES", "Personal Expense"));
		accounts.add(name);
		hidden.remove(name);
		adapter.notifyDataSetChanged();
		ExpenseUtils.setPreference(this, db, "expense_preference", "MY_ACCOUNT_NAMES", StringUtils.join(accounts, ","));
		ExpenseUtils.setPreference(this, db, "expense_preference", "HIDDEN_ACCOUNT_NAMES", StringUtils.join(hidden, ","));
		ExpenseManager.loadSettings(this, db);
		ExpenseUtils.setDataChanged(this, true);
		setResult(RESULT_OK, new Intent().putExtra("account", name));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}
}
