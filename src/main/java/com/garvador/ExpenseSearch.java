/*
 * Runs keyword searches over the transactions. The search button reads the trimmed input, turns it
 * into a where clause through search, stores it in the inherited whereClause and calls load.
 * keywordWhereClause and findKeywords are static, need no activity, and walk the same column
 * array.
 */
package com.garvador;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.ui.ExpenseDatabase;

import com.garvador.pro.R;

import java.util.List;
import java.util.Map;

/** The transactions whose text fields hold a keyword; a row opens the edit form. */
public class ExpenseSearch extends ExpenseAccountActivities {

	/**
	 * SEARCH_COLUMNS and SEARCH_LABELS are read by the same index, so a column added to one needs
	 * its label at the same place in the other.
	 */
	private static final String[] SEARCH_COLUMNS = { "description", "property", "category", "subcategory",
			"payment_method", "reference_number", "status", "expense_tag", "account", "amount" };
	private static final int[] SEARCH_LABELS = { R.string.description, R.string.payee_payer, R.string.category,
			R.string.subcategory, R.string.payment_method, R.string.ref, R.string.status, R.string.tag, R.string.account,
			R.string.amount };

	/** The SQL that selects the transactions with the keyword (any case) in one of the searched columns. */
	public static String keywordWhereClause(String keyword) {
		// Lowercasing the keyword and wrapping each column in lower() makes the match ignore case,
		// and doubling quotes keeps the keyword a literal: "Bob's" gives (lower(description) LIKE
		// '%bob''s%' OR lower(property) LIKE '%bob''s%' ...).
		String like = " LIKE '%" + keyword.toLowerCase().replace("'", "''") + "%'";
		StringBuilder where = new StringBuilder("(");
		for (int i = 0; i < SEARCH_COLUMNS.length; i++)
			where.append(i == 0 ? "" : " OR ").append("lower(").append(SEARCH_COLUMNS[i]).append(")").append(like);
		return where.append(")").toString();
	}

	/**
	 * Adds each distinct value holding the keyword, of each searched column of the transactions of
	 * the where clause, as "value@@@column label", and maps that text to its column in
	 * columnByKeyword. The web page, its only caller, passes no account.
	 */
	public static void findKeywords(Context context, ExpenseDatabase db, String whereClause, String keyword,
			List<String> values, Map<String, String> columnByKeyword, String account) {
		for (int i = 0; i < SEARCH_COLUMNS.length; i++) {
			for (String value : ExpenseUtils.getDistinctValues(db, whereClause, SEARCH_COLUMNS[i])) {
				String key = value + "@@@" + context.getString(SEARCH_LABELS[i]);
				// The key carries the column label, so a value found in two columns gives two
				// entries; keys already in values, including any the caller put there, are
				// skipped.
				if (value.toLowerCase().contains(keyword.toLowerCase()) && !values.contains(key)) {
					values.add(key);
					columnByKeyword.put(key, SEARCH_COLUMNS[i]);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.search);
		findViewById(R.id.searchLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed so a space-only entry takes search's empty case and lists every
				// transaction.
				String keyword = ((EditText) findViewById(R.id.input)).getText().toString().trim();
				whereClause = search(keyword);
				load();
			}
		});
	}

	/** The where clause of the search for the keyword (all transactions when it is empty). */
	protected String search(String keyword) {
		return keyword.length() == 0 ? "1=1" : keywordWhereClause(keyword);
	}
}
