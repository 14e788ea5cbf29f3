/*
 * Renders the web server's settings forms as HTML strings and applies what they post. Three
 * parallel arrays tie a page name to its preference key and title, and indexOf turns the page
 * parameter into that shared index. Every builder wraps its form in buildPage, which adds the
 * navigation links and hands the result to HtmlPageBuilder.wrapPage. The save and delete handlers
 * write to the database, mark the data as changed through ExpenseUtils.setDataChanged, and then
 * return the page the form came from, re-rendered with the new values.
 */
package app.report;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.ExpensePayList;
import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings pages of the web server. They read and write what the app's screens use: the
 * expense categories (expense_category, one row per category and subcategory) and the list
 * settings in expense_preference (comma lists), plus the excludeTransfer setting, which is a
 * single value (type=string). Pages: settings_category, settings_[name], save_settings_[name],
 * save_settings_category and delete_settings_category.
 */
public class SettingsPageBuilder {

	/**
	 * NAMES, KEYS and TITLES are index-aligned and must keep the same length and order;
	 * defaultValue's cases and STRING_SETTING depend on the same positions.
	 */
	private static final String[] NAMES = { "payment_method", "status", "tag", "payee", "payer", "income_category",
			"unit", "exclude_transfer" };
	private static final String[] KEYS = { "PAYMENT_METHOD_KEY", "TRANSACTION_STATUS_KEY", "EXPENSE_TAG", "PAYEE_LIST",
			"PAYER_LIST", "INCOME_CATEGORY_LIST", "TRANSACTION_UNIT_KEY", "excludeTransfer" };
	private static final int[] TITLES = { R.string.payment_method, R.string.status, R.string.tag, R.string.payee,
			R.string.payer, R.string.income_category, R.string.units, R.string.exclude_transfer };
	/**
	 * Position of exclude_transfer, the one setting edited as a single text field; its link
	 * carries type=string, which saveSettings reads to skip list splitting and to choose the
	 * string form.
	 */
	private static final int STRING_SETTING = 7;

	/** The value the app uses while the setting has never been saved. */
	private static String defaultValue(Context context, int index) {
		// Cases follow the array index, so index 7 (exclude_transfer) falls through to the default
		// "NO".
		switch (index) {
		case 0:
			return context.getString(R.string.payment_method_list);
		case 1:
			return context.getString(R.string.status_list);
		case 2:
			return context.getString(R.string.tag_list);
		case 3:
			// Payee and payer defaults are arrays, joined with commas to match the stored
			// comma-list form.
			return StringUtils.join(ExpensePayList.defaultPayeeList, ",");
		case 4:
			return StringUtils.join(ExpensePayList.defaultPayerList, ",");
		case 5:
			return context.getString(R.string.income_category_list);
		case 6:
			return context.getString(R.string.unit_list);
		default:
			return "NO";
		}
	}

	/**
	 * Exact match of prefix plus name against the page parameter; an unknown or null page yields
	 * -1. Example: page "save_settings_tag" with prefix "save_settings_" gives 2.
	 */
	private static int indexOf(String page, String prefix) {
		for (int i = 0; i < NAMES.length; i++) {
			if ((prefix + NAMES[i]).equals(page)) {
				return i;
			}
		}
		return -1;
	}

	/** The page around a settings form: links to every settings page, then the body. */
	private static String buildPage(Context context, String title, String note, String body) {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>label_setting_category</title></head>"
				+ "<body style=\"font-family:arial\">header.html<p>");
		html.append("<a href=\"/?page=settings_category\">").append(context.getString(R.string.expense_category)).append("</a>");
		for (int i = 0; i < NAMES.length; i++) {
			// The category page comes first and is not in NAMES; only the string setting's link
			// adds the type parameter.
			html.append(" | <a href=\"/?page=settings_").append(NAMES[i]).append(i == STRING_SETTING ? "&type=string" : "")
					.append("\">").append(context.getString(TITLES[i])).append("</a>");
		}
		// The title is HTML-encoded, but note is inserted as it is; every caller passes a fixed
		// label text or an empty string.
		html.append("</p><h3>").append(TextUtils.htmlEncode(title)).append("</h3><p>").append(note).append("</p>");
		return HtmlPageBuilder.wrapPage(context, html.append(body).append("</body></html>").toString());
	}

	public static String buildCategorySettings(Context context, ExpenseDatabase db, Map<String, String> parms) {
		// LinkedHashMap keeps the order of the ORDER BY, so categories appear alphabetically; each
		// value holds {_id, subcategory} pairs.
		Map<String, List<String[]>> categories = new LinkedHashMap<String, List<String[]>>();
		Cursor cursor = db.rawQuery("SELECT _id, category, subcategory FROM expense_category ORDER BY category, subcategory", null);
		while (cursor.moveToNext()) {
			// Null categories and subcategories become "", so rows with no category group under
			// the empty key.
			String category = StringUtils.nullToEmpty(cursor.getString(1));
			if (!categories.containsKey(category)) {
				categories.put(category, new ArrayList<String[]>());
			}
			categories.get(category).add(new String[] { cursor.getString(0), StringUtils.nullToEmpty(cursor.getString(2)) });
		}
		cursor.close();
		StringBuilder body = new StringBuilder("<table cellpadding=3>");
		for (Map.Entry<String, List<String[]>> category : categories.entrySet()) {
			// The category link deletes by its URL-encoded name and each subcategory link deletes
			// by row id; deleteSettingsCategory chooses between them by which parameter is
			// present.
			body.append("<tr><td valign=top><b>").append(TextUtils.htmlEncode(category.getKey())).append("</b> <a href=\"/?page=delete_settings_category&category=")
					.append(Uri.encode(category.getKey())).append("\">label_delete</a></td><td>");
			for (String[] row : category.getValue()) {
				// The row with an empty subcategory stands for the category itself, so it is not
				// listed and goes only through the category's delete link.
				if (!"".equals(row[1])) {
					body.append(TextUtils.htmlEncode(row[1])).append(" <a href=\"/?page=delete_settings_category&rowId=").append(row[0])
							.append("\">x</a> &nbsp; ");
				}
			}
			body.append("</td></tr>");
		}
		body.append("</table><form method=post action=\"/\"><input type=hidden name=page value=save_settings_category>")
				.append("label_category <input name=category> label_subcategory <input name=subcategory size=40> ")
				.append("<input type=submit value=\"label_save\"></form>");
		return buildPage(context, context.getString(R.string.expense_category), "label_settings_category_note", body.toString());
	}

	public static String buildSettingsPage(Context context, ExpenseDatabase db, Map<String, String> parms) {
		// For example, page settings_status gives index 1; an unknown name falls back to the
		// category page rather than failing.
		int index = indexOf(parms.get("page"), "settings_");
		if (index == -1) {
			return buildCategorySettings(context, db, parms);
		}
		// The stored value, or the default if it was never saved; commas become line breaks so the
		// textarea shows one item per line, and saveSettings splits them again.
		String value = ExpenseUtils.getSetting(context, db, KEYS[index], defaultValue(context, index));
		String body = "<form method=post action=\"/\"><input type=hidden name=page value=save_settings_" + NAMES[index] + ">"
				+ "<textarea name=value rows=12 cols=40>" + TextUtils.htmlEncode(value.replace(",", "\n")) + "</textarea><br>"
				+ "<input type=submit value=\"label_save\"></form>";
		return buildPage(context, context.getString(TITLES[index]), "label_settings_note", body);
	}

	public static String buildStringSettings(Context context, ExpenseDatabase db, Map<String, String> parms) {
		int index = indexOf(parms.get("page"), "settings_");
		if (index == -1) {
			return buildCategorySettings(context, db, parms);
		}
		// Shown whole in a single input with no comma splitting; the hidden type=string field
		// makes saveSettings store it exactly as typed.
		String value = ExpenseUtils.getSetting(context, db, KEYS[index], defaultValue(context, index));
		String body = "<form method=post action=\"/\"><input type=hidden name=page value=save_settings_" + NAMES[index] + ">"
				+ "<input type=hidden name=type value=string><input name=value value=\"" + TextUtils.htmlEncode(value) + "\"> "
				+ "<input type=submit value=\"label_save\"></form>";
		return buildPage(context, context.getString(TITLES[index]), "", body);
	}

	/**
	 * Saves the value of a settings page: a list comes one item per line (or comma separated) and
	 * is stored as a comma list without empty items. Names of no settings page
	 * (save_settings_category) save nothing.
	 */
	public static String saveSettings(Context context, ExpenseDatabase db, Map<String, String> parms) {
		// Any page that is not save_settings_<name> gets an empty string as the whole response.
		int index = indexOf(parms.get("page"), "save_settings_");
		if (index == -1) {
			return "";
		}
		// A missing value stores an empty setting rather than leaving the old one.
		String value = StringUtils.nullToEmpty(parms.get("value"));
		if (!"string".equalsIgnoreCase(parms.get("type"))) {
			List<String> items = new ArrayList<String>();
			// Runs of line breaks and commas split the items, which are then trimmed, with empty
			// ones dropped. Example: "Cash\r\n\r\n Card ,Cheque" is stored as "Cash,Card,Cheque".
			// An item can never keep a comma.
			for (String item : value.split("[\r\n,]+")) {
				if (!"".equals(item.trim())) {
					items.add(item.trim());
				}
			}
			value = StringUtils.join(items, ",");
		}
		// Every setting, the string one included, is written to expense_preference under the key
		// at the same index.
		ExpenseUtils.setPreference(context, db, "expense_preference", KEYS[index], value);
		ExpenseUtils.setDataChanged(context, true);
		// The page is reset to the form's page so that the builder's indexOf with prefix settings_
		// finds the same index and the response shows the saved value.
		parms.put("page", "settings_" + NAMES[index]);
		return "string".equalsIgnoreCase(parms.get("type")) ? buildStringSettings(context, db, parms) : buildSettingsPage(context, db, parms);
	}

	/** Deletes one subcategory (rowId), or a category with all its subcategories (category). */
	public static String deleteSettingsCategory(Context context, ExpenseDatabase db, Map<String, String> parms) {
		boolean deleted = false;
		// rowId wins when both are given; a blank rowId falls through to the category test.
		if (!"".equals(StringUtils.nullToEmpty(parms.get("rowId")))) {
			deleted = db.delete("expense_category", StringUtils.parseLong(parms.get("rowId")));
		} else if (parms.get("category") != null) {
			deleted = db.delete("expense_category", "category", parms.get("category"));
		}
		// Passes the delete result, which stays false when neither parameter is present.
		ExpenseUtils.setDataChanged(context, deleted);
		return buildCategorySettings(context, db, parms);
	}

	/** Adds the category with each of its comma-separated subcategories that it does not have yet. */
	public static String saveSettingsCategory(Context context, ExpenseDatabase db, Map<String, String> parms) {
		String category = StringUtils.nullToEmpty(parms.get("category"));
		if (!"".equals(category)) {
			List<String> subcategories = new ArrayList<String>();
			// Example: category "Food" with subcategory " Lunch, ,Dinner" adds Lunch and Dinner; a
			// blank field gives the single empty subcategory, which is the category row itself.
			for (String subcategory : StringUtils.nullToEmpty(parms.get("subcategory")).split(",")) {
				if (!"".equals(subcategory.trim())) {
					subcategories.add(subcategory.trim());
				}
			}
			if (subcategories.isEmpty()) {
				subcategories.add("");
			}
			for (String subcategory : subcategories) {
				// Inserts only the pairs that are not already stored, so saving the same pair
				// again adds nothing.
				Cursor cursor = db.rawQuery("SELECT _id FROM expense_category WHERE category=? AND subcategory=?",
						new String[] { category, subcategory });
				boolean exists = cursor.moveToFirst();
				cursor.close();
				if (!exists) {
					db.insert("expense_category", db.createCategoryValues(category, subcategory));
				}
			}
			// Marked as changed whenever a category name was sent, even if every pair already
			// existed.
			ExpenseUtils.setDataChanged(context, true);
		}
		// An empty category saves nothing and only re-renders the page.
		return buildCategorySettings(context, db, parms);
	}
}
