/*
 * Edits the expense_category rows of one category and its icon entry in the CATEGORY_ICON setting.
 * onCreate loads the current subcategories and icon when a category name is passed in. The icon
 * button round-trips through ExpenseCategoryIconSelection and updates the icon field. save
 * validates the name, replaces every row of the old category with fresh rows under the new name,
 * and moves the icon entry to the new name. The database opened in onCreate is closed in
 * onDestroy.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adds an expense category, or edits the one named by the extra category: its name, its
 * subcategories (one expense_category row each) and its icon (setting CATEGORY_ICON, category to
 * drawable name), picked in ExpenseCategoryIconSelection. Returns RESULT_OK with category = the name.
 */
public class ExpenseGroupAddEdit extends AppCompatActivity {
	private ExpenseDatabase db;
	/**
	 * Null when adding a category; otherwise the name that the rows and the icon entry are stored
	 * under.
	 */
	private String oldName;
	/**
	 * Drawable entry name of the chosen icon; null means no icon.
	 */
	private String icon;
	private EditText nameField;
	private EditText subcategoryField;
	private ImageButton iconButton;

	/** Shows the category's icon (CATEGORY_ICON) on the button, or the default image when it has none. */
	public static void setCategoryIcon(Context context, ExpenseDatabase db, String category, ImageButton button, int defaultIcon) {
		// CATEGORY_ICON is a text map from category to drawable name, parsed here by stringToMap.
		String name = ExpenseUtils.stringToMap(ExpenseUtils.getSetting(context, db, "CATEGORY_ICON", "")).get(category);
		// getIdentifier gives 0 for an unknown name, so a stale entry falls back to defaultIcon.
		int id = name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		button.setImageResource(id > 0 ? id : defaultIcon);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.expense_group_add_edit);
		db = new ExpenseDatabase(this);
		db.open();
		oldName = getIntent().getStringExtra("category");
		nameField = (EditText) findViewById(R.id.categoryName);
		subcategoryField = (EditText) findViewById(R.id.subcategories);
		iconButton = (ImageButton) findViewById(R.id.categoryIcon);
		if (oldName != null) {
			setTitle(oldName);
			nameField.setText(oldName);
			ArrayList<String> subcategories = new ArrayList<String>();
			// Ordered by _id to keep the order of insertion. The empty subcategory row, which
			// stands for "no subcategories", is skipped.
			Cursor cursor = db.rawQuery("select subcategory from expense_category where category=? order by _id", new String[] { oldName });
			while (cursor.moveToNext()) {
				if (!"".equals(StringUtils.nullToEmpty(cursor.getString(0))))
					subcategories.add(cursor.getString(0));
			}
			cursor.close();
			subcategoryField.setText(StringUtils.join(subcategories, ","));
			// Starting from the stored icon means a save without picking keeps it.
			icon = ExpenseUtils.stringToMap(ExpenseUtils.getSetting(this, db, "CATEGORY_ICON", "")).get(oldName);
			setCategoryIcon(this, db, oldName, iconButton, R.drawable.category_32);
		}
		iconButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 0; onActivityResult does not check it.
				startActivityForResult(new Intent(ExpenseGroupAddEdit.this, ExpenseCategoryIconSelection.class), 0);
			}
		});
		((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			int resId = data.getIntExtra("resId", -1);
			// A resId of -1 clears the icon and shows the default image.
			icon = resId == -1 ? null : getResources().getResourceEntryName(resId);
			iconButton.setImageResource(resId == -1 ? R.drawable.category_32 : resId);
		}
	}

	private void save() {
		String name = nameField.getText().toString().trim();
		if ("".equals(name)) {
			Toast.makeText(this, R.string.category_name_required, Toast.LENGTH_LONG).show();
			return;
		}
		Cursor cursor = db.rawQuery("select _id from expense_category where category=?", new String[] { name });
		// A match blocks the save only when it belongs to a different category, so saving under
		// the same name passes.
		boolean taken = cursor.moveToFirst() && !name.equals(oldName);
		cursor.close();
		if (taken) {
			Toast.makeText(this, R.string.alert_duplicate_name_msg, Toast.LENGTH_LONG).show();
			return;
		}
		// Every old row is deleted and rows are inserted again under the new name, which covers
		// renames and edited subcategory lists in one step.
		if (oldName != null)
			db.delete("expense_category", "category", oldName);
		ArrayList<String> subcategories = new ArrayList<String>();
		// Splits on commas, trims, and drops blanks: "Food, ,Gas" gives Food and Gas.
		for (String subcategory : subcategoryField.getText().toString().split(",")) {
			if (!"".equals(subcategory.trim()))
				subcategories.add(subcategory.trim());
		}
		if (subcategories.isEmpty())
			subcategories.add("");
		for (String subcategory : subcategories) {
			db.insert("expense_category", db.createCategoryValues(name, subcategory));
		}
		HashMap<String, String> icons = ExpenseUtils.stringToMap(ExpenseUtils.getSetting(this, db, "CATEGORY_ICON", ""));
		// Removing the old key and putting the new one carries the icon across a rename; oldName
		// is null when adding.
		icons.remove(oldName);
		if (icon != null)
			icons.put(name, icon);
		// Stored as the map's toString text, which is read back through stringToMap.
		ExpenseUtils.setPreference(this, db, "expense_preference", "CATEGORY_ICON", icons.toString());
		ExpenseUtils.setDataChanged(this, true);
		setResult(RESULT_OK, new Intent().putExtra("category", name));
		finish();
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
