/*
 * Shows one list row per setting and turns a tap into either a child screen or a change made in
 * place. onCreate opens the preferences file and the ExpenseDatabase that showRows reads, then
 * routes clicks by position to onRowClick. Every click ends by rebuilding the labels, so the
 * On/Off and theme suffixes follow what is stored. Flags live in two stores: SharedPreferences for
 * lock, exit prompt, theme and the security pair, and ExpenseUtils settings backed by the database
 * for the All-tab and transfer flags.
 */
package com.garvador;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.dropboxnew.DropboxMainActivity;
import com.garvador.pro.R;

import java.util.ArrayList;

/**
 * The settings list: rows open the date, display, PIN and cloud screens, or change a setting in place
 * (theme colour, screen lock, exit prompt, where the "All" tab goes, transfers left out of totals,
 * the security question that PinReset asks).
 */
public class Settings extends AppCompatActivity {

	/**
	 * Positions in the comma-separated settings_list string. showRows appends values at these
	 * indexes and onRowClick switches on them, so they must follow the resource's order.
	 */
	private static final int DATE = 0, DISPLAY = 1, THEME = 2, SCREEN_LOCK = 3, EXIT_PROMPT = 4, ALL_TAB_FIRST = 5,
			EXCLUDE_TRANSFER = 6, SECURITY_QUESTION = 7, RESET_PIN = 8, DROPBOX = 9, GOOGLE_DRIVE = 10, ONEDRIVE = 11;

	private SharedPreferences prefs;
	private ExpenseDatabase database;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.listview);
		setTitle(R.string.settings);
		// Holds THEME_COLOR, SCREEN_LOCK, EXIT_PROMPT and SECURITY_QUESTION/SECURITY_ANSWER. The
		// other two flags go through ExpenseUtils instead.
		prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		database = new ExpenseDatabase(this);
		// MainActivity reloads its tabs and settings on RESULT_OK and goes back to the account passed in.
		setResult(Activity.RESULT_OK, new Intent().putExtras(getIntent()));

		ListView list = findViewById(R.id.listview);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRowClick(position);
			}
		});
		showRows();
	}

	private void showRows() {
		// Labels are split afresh from the resource on every call, so the suffixes appended below
		// never pile up.
		String[] labels = getString(R.string.settings_list).split(",");
		String[] themes = getString(R.string.theme_list).split(",");
		int theme = prefs.getInt("THEME_COLOR", 0);
		// A stored index outside theme_list falls back to the first name instead of throwing
		// ArrayIndexOutOfBoundsException. With five names, index 7 shows names[0].
		labels[THEME] += ": " + themes[theme >= 0 && theme < themes.length ? theme : 0];
		labels[SCREEN_LOCK] += onOff(prefs.getBoolean("SCREEN_LOCK", false));
		labels[EXIT_PROMPT] += onOff(prefs.getBoolean("EXIT_PROMPT", false));
		labels[ALL_TAB_FIRST] += onOff(isYes("selectAllFirstTab"));
		labels[EXCLUDE_TRANSFER] += onOff(isYes("excludeTransfer"));
		// Cleared before refilling, so each call leaves exactly one row per label.
		adapter.clear();
		for (String label : labels)
			adapter.add(label);
	}

	private String onOff(boolean on) {
		return ": " + getString(on ? R.string.on : R.string.off);
	}

	/**
	 * Anything but YES, ignoring case, counts as off. NO is the fallback handed to getSetting.
	 */
	private boolean isYes(String key) {
		return "YES".equalsIgnoreCase(ExpenseUtils.getSetting(this, database, key, "NO"));
	}

	/**
	 * Passes this screen's extras on, so the child screen gets the same account and tab values.
	 */
	private void open(Class<?> screen) {
		Intent intent = new Intent(this, screen);
		intent.putExtras(getIntent());
		startActivityForResult(intent, 0);
	}

	private void onRowClick(int row) {
		switch (row) {
			case DATE:
				open(DateSettings.class);
				break;
			case DISPLAY:
				open(DisplaySettingsNew.class);
				break;
			case THEME:
				new AlertDialog.Builder(this).setTitle(getString(R.string.settings_list).split(",")[THEME])
						.setSingleChoiceItems(getString(R.string.theme_list).split(","), prefs.getInt("THEME_COLOR", 0),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// commit writes before returning, unlike apply.
										prefs.edit().putInt("THEME_COLOR", which).commit();
										ExpenseUtils.applyTheme(Settings.this, true);
										// Needed because the showRows at the end of onRowClick ran
										// when the dialog opened, before any choice was made.
										showRows();
										dialog.dismiss();
									}
								}).show();
				break;
			case SCREEN_LOCK:
				// Flips the stored value, defaulting to false. The label changes through the
				// showRows after the switch.
				prefs.edit().putBoolean("SCREEN_LOCK", !prefs.getBoolean("SCREEN_LOCK", false)).commit();
				break;
			case EXIT_PROMPT:
				prefs.edit().putBoolean("EXIT_PROMPT", !prefs.getBoolean("EXIT_PROMPT", false)).commit();
				break;
			case ALL_TAB_FIRST:
			case EXCLUDE_TRANSFER:
				// Both rows share one toggle: the key is picked by row and the value flips between
				// YES and NO. Any other stored value counts as NO and becomes YES.
				String key = row == ALL_TAB_FIRST ? "selectAllFirstTab" : "excludeTransfer";
				ExpenseUtils.setPreference(this, database, "expense_preference", key, isYes(key) ? "NO" : "YES");
				break;
			case SECURITY_QUESTION:
				askSecurityQuestion();
				break;
			case RESET_PIN:
				open(PinReset.class);
				break;
			case DROPBOX:
				open(DropboxMainActivity.class);
				break;
			case GOOGLE_DRIVE:
				open(GoogleDriveApp.class);
				break;
			case ONEDRIVE:
				open(OneDrive.class);
				break;
		}
		// Runs after every branch, including those that only open a screen or dialog.
		showRows();
	}

	/** The question and answer PinReset checks before it lets a new PIN be set. */
	private void askSecurityQuestion() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText question = new EditText(this);
		question.setHint(R.string.security_question);
		// Only the question is pre-filled. The answer box starts empty, and OK stores whatever it
		// holds.
		question.setText(prefs.getString("SECURITY_QUESTION", ""));
		final EditText answer = new EditText(this);
		answer.setHint(R.string.security_answer);
		layout.addView(question);
		layout.addView(answer);
		StringUtils.createAlertDialog(this, layout, getString(R.string.security_question), 0, null, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both values are trimmed and written in one commit. Cancel has no
						// listener, so it writes nothing.
						prefs.edit().putString("SECURITY_QUESTION", question.getText().toString().trim())
								.putString("SECURITY_ANSWER", answer.getText().toString().trim()).commit();
					}
				}, getString(R.string.cancel), null).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow acts like the back key, so the caller still receives the RESULT_OK set in
		// onCreate.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
