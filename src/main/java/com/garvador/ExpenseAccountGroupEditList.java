package com.garvador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.Colors;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;

/**
 * The account groups (ACCOUNT_GROUP_NAME) that ExpenseAccountGroup shows. Add (menu) or tap a group
 * to set its name, currency (ACCOUNT_GROUP_NAME_CURRENCY_group, a currency code) and accounts
 * (ACCOUNT_GROUP_NAME_group, comma list), or delete it. Returns RESULT_OK with account = the group
 * last saved.
 */
public class ExpenseAccountGroupEditList extends AppCompatActivity {
	private ExpenseDatabase db;
	private ArrayList<String> groups;
	private ArrayAdapter<String> adapter;
	EditText nameField;
	Spinner currencySpinner;
	ListView accountList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.account_list);
		db = new ExpenseDatabase(this);
		db.open();
		groups = StringUtils.split(ExpenseUtils.getSetting(this, db, "ACCOUNT_GROUP_NAME", ""));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, groups);
		ListView list = (ListView) findViewById(R.id.accountList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showGroupDialog(position);
			}
		});
	}

	/** The form for the group at the position, or for a new group (-1). */
	private void showGroupDialog(final int position) {
		final String oldName = position > -1 ? groups.get(position) : null;
		final String[] accounts = ExpenseUtils.getSetting(this, db, "MY_ACCOUNT_NAMES", "Personal Expense").split(",");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		nameField = new EditText(this);
		nameField.setHint(R.string.account_group_name);
		currencySpinner = new Spinner(this);
		currencySpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, Colors.currencies));
		currencySpinner.setSelection(Math.max(0, ExpenseUtils.getIntSetting(this, db, "BASE_CURRENCY_INDEX", 0)));
		accountList = new ListView(this);
		accountList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, accounts));
		accountList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if (oldName != null) {
			nameField.setText(oldName);
			String code = ExpenseUtils.getSetting(this, db, "ACCOUNT_GROUP_NAME_CURRENCY_" + oldName, "");
			if (!"".equals(code))
				currencySpinner.setSelection(StringUtils.currencyIndex(code));
			ArrayList<String> members = StringUtils.split(ExpenseUtils.getSetting(this, db, "ACCOUNT_GROUP_NAME_" + oldName, ""));
			for (int i = 0; i < accounts.length; i++) {
				accountList.setItemChecked(i, members.contains(accounts[i]));
			}
		}
		layout.addView(nameField);
		layout.addView(currencySpinner);
		layout.addView(accountList);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<String> members = new ArrayList<String>();
						for (int i = 0; i < accounts.length; i++) {
							if (accountList.isItemChecked(i))
								members.add(accounts[i]);
						}
						save(position, nameField.getText().toString().trim(), members);
					}
				}).setNegativeButton(R.string.cancel, null);
		if (oldName != null) {
			builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					groups.remove(position);
					removeGroupSettings(oldName);
					saveGroups("");
				}
			});
		}
		builder.show();
	}

	private void save(int position, String name, ArrayList<String> members) {
		if ("".equals(name) || name.contains(",")) {
			Toast.makeText(this, R.string.account_group_name_required, Toast.LENGTH_LONG).show();
			return;
		}
		if ((groups.contains(name) && groups.indexOf(name) != position) || "All".equals(name)) {
			Toast.makeText(this, R.string.alert_duplicate_name_msg, Toast.LENGTH_LONG).show();
			return;
		}
		if (members.isEmpty())
			return;
		if (position > -1) {
			removeGroupSettings(groups.get(position));
			groups.set(position, name);
		} else {
			groups.add(name);
		}
		ExpenseUtils.setPreference(this, db, "expense_preference", "ACCOUNT_GROUP_NAME_" + name, StringUtils.join(members, ","));
		ExpenseUtils.setPreference(this, db, "expense_preference", "ACCOUNT_GROUP_NAME_CURRENCY_" + name,
				StringUtils.currencyForIndex(currencySpinner.getSelectedItemPosition()));
		saveGroups(name);
	}

	private void removeGroupSettings(String group) {
		db.delete("expense_preference", "name", "ACCOUNT_GROUP_NAME_" + group);
		db.delete("expense_preference", "name", "ACCOUNT_GROUP_NAME_CURRENCY_" + group);
	}

	private void saveGroups(String selected) {
		adapter.notifyDataSetChanged();
		ExpenseUtils.setPreference(this, db, "expense_preference", "ACCOUNT_GROUP_NAME", StringUtils.join(groups, ","));
		setResult(RESULT_OK, new Intent().putExtra("account", selected));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, R.string.add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			showGroupDialog(-1);
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}
}
