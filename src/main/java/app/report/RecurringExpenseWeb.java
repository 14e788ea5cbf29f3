/*
 * Serves the web-form side of recurring expenses and account transfers: it saves and deletes rows
 * of the expense_repeating table, renders the add/edit form from the transfer.html asset, lists
 * existing rows as an HTML table, and shows the activity of selected rows through activity.html.
 * Each request arrives as a string map of form fields, and its "rowId" entry decides between the
 * new and edit paths. Entries that recurring rows generate in expense_report are found by their
 * description with a "Repeating:" or "Transfer:" prefix, so editing and deleting remove them by
 * that key. Transfer mode is chosen when page is "transfer" or category_select is "Account
 * Transfer". The save and delete paths also set the data-changed flag through ExpenseUtils.
 */
package app.report;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import app.ui.DateUtils;
import app.ui.ExpenseConstants;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.ExpenseBudgetAdd;
import com.garvador.ExpenseManager;
import com.garvador.ExpensePayList;
import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stateless holder of static methods; every call gets its context, database and parameter map from
 * the caller.
 */
public class RecurringExpenseWeb {

	/**
	 * Builds a repeating row from the form fields and inserts it. For an existing rowId it first
	 * deletes the generated report entries and the old row, then inserts a new one. Returns the
	 * new row id narrowed to int, or -1 when any step throws or the old row could not be deleted.
	 */
	public static long saveRepeatingExpense(Context context, ExpenseDatabase expenseDatabase, Map<String, String> paramsTable) {

		// Stays -1 unless an insert is reached, because every failure is caught below and the
		// method still returns normally.
		int id = -1;
		try {
			String accountSelect = paramsTable.get("account_select");
			String amount = paramsTable.get("amount");
			if ( amount != null ) {
				// Grouping commas are stripped, so "1,234.50" becomes "1234.50"; a missing or
				// empty amount becomes "0.00".
				amount = amount.replaceAll(",", "");
			}
			
			if ( amount == null || "".equals(amount))
				amount = "0.00";
			String categorySelect = paramsTable.get("category_select");
			String subcategorySelect = paramsTable.get("subcategory_select");
			String paymentSelect = paramsTable.get("payment_method_select");
			String rowId = paramsTable.get("rowId");
			String description = paramsTable.get("description");
			// With no description, the current date and time becomes the description, so every row
			// still has a description to match its generated entries by.
			if (description == null || "".equals(description)) {
				description = StringUtils.formatNow(ExpenseManager.dateFormat
						+ " HH:mm:ss");
			} else {
				// Doubling single quotes keeps the description inside the SQL string literal, e.g.
				// O'Neil becomes O''Neil.
				String selectionClause = "description='" + description.replace("'", "''") + "'";
				List<Map<String, String>> expenseList = new ArrayList<Map<String, String>>();
				DateUtils.loadRepeatingRows(context, expenseDatabase, selectionClause, null, expenseList);

				// A new entry whose description is already used gets the current time appended,
				// or is replaced by it when the description is itself a timestamp
				if (expenseList.size() > 0 && StringUtils.parseAmount(rowId) <= 0) {
					String descDate = ExpenseManager.dateFormat + " HH:mm:ss";
					// A description counts as a timestamp if the whole of it parses in the app's
					// date format with a time, or failing that, if its second space-separated word
					// parses as HH:mm:ss.
					long epoch = DateUtils.parseDate(description, descDate, Locale.US);
					if ( epoch == 0 ) {
						String[] parts = description.split(" ");
						if ( parts.length > 1 )
							epoch = DateUtils.parseDate(parts[1], "HH:mm:ss", Locale.US);
					}
					
					descDate = StringUtils.formatNow(ExpenseManager.dateFormat
							+ " HH:mm:ss");
					// When the description is not a timestamp, any " - " suffix that is itself a
					// timestamp is swapped for the current one, and otherwise a new suffix is
					// added. For example, "Rent" becomes "Rent - " plus the current time, and a
					// second save of that result only refreshes the suffix.
					if ( epoch <= 0 ) {
						if (description.indexOf(" - ") != -1) {
							String parts[] = description.split(" - ");
							long epoch1 = DateUtils.parseDate(parts[1], ExpenseManager.dateFormat + " HH:mm:ss", Locale.US);
							if ( epoch1 > 0 )
								description = parts[0] + " - " + descDate;
							else
								description = description + " - " + descDate;
						} else {
							description += " - " + descDate;
						}
					} else {
						// A description that is only a timestamp is replaced outright by the
						// current timestamp.
						description = descDate;
					}
				}

			}
			String refNum = paramsTable.get("ref_num");
			String fee = paramsTable.get("fee");
			StringUtils.parseAmount(amount);
			StringUtils.parseAmount(fee);
			// A non-empty fee is stored inside the reference number. For example, reference 123
			// with fee 2.50 is stored as "123;fee-2.50", and buildTransferPage splits it back
			// apart on ";fee-".
			if ( !"".equals(fee))
				refNum = refNum + ";fee-" + fee;
			String payeePayerSelect = paramsTable.get("payee_payer_select");
			// For a transfer, the payee/payer column holds the destination account. The list and
			// delete code therefore read "property" as the second account of a transfer.
			if ( "transfer".equalsIgnoreCase(paramsTable.get("page")) || 
					"Account Transfer".equalsIgnoreCase(paramsTable.get("category_select"))) {
				payeePayerSelect = paramsTable.get("account_select_to");
			}
			
			String statusSelect = paramsTable.get("status_select");
			// Only "YES", in any case, is stored as YES; any other value or a missing field gives
			// NO.
			String reportFutureTransactions = "NO";
			if ( "YES".equalsIgnoreCase(paramsTable.get("report_future_transactions"))) {
				reportFutureTransactions = "YES";
			}
			Long currentTimeMillis = System.currentTimeMillis();
			// The start date is joined from separate select fields into the yyyy-MM-dd HH:mm
			// pattern parsed on the next line.
			String dateStr = paramsTable.get("year_select") + "-" + 
						paramsTable.get("month_select") + "-" + paramsTable.get("day_select") + " " + 
						paramsTable.get("hour_select") + ":" + paramsTable.get("minute_select");
			long dateInMillis = DateUtils.parseDate(dateStr, "yyyy-MM-dd HH:mm", Locale.US);
			
			String tax = paramsTable.get("tax");
			
			// frequency_select is an index into ExpenseConstants.FREQUENCY_VALUES. A missing
			// value, or an index that falls outside the array after parsing, keeps the "0d"
			// default.
			String frequency = "0d";
			String frequencySelect = paramsTable.get("frequency_select");
			if ( frequencySelect != null && !"".equals(frequencySelect)) {
				int frequencyIndex = StringUtils.parseInt(frequencySelect);
				if ( frequencyIndex > -1 && frequencyIndex < ExpenseConstants.FREQUENCY_VALUES.length )
					frequency = ExpenseConstants.FREQUENCY_VALUES[frequencyIndex];
			}
			
			String numberOfPayment = paramsTable.get("numberOfPayment");
			if ( numberOfPayment == null || "".equals(numberOfPayment) ) {
				numberOfPayment = "1";
			}
			
			// The reminder is stored as "reminderIndex,reminderTimeIndex", the same form
			// buildTransferPage splits on a comma. The report-future flag and the combined
			// reference/fee string go in with the other fields.
			ContentValues initialValues = expenseDatabase.createRepeatingValues(
					accountSelect, description, amount,
					numberOfPayment, categorySelect, subcategorySelect, paymentSelect, frequency, 
					(paramsTable.get("reminder_select") + "," + paramsTable.get("reminder_time_select")),
					"0", 0, dateInMillis, currentTimeMillis, payeePayerSelect, statusSelect, reportFutureTransactions, refNum);
			// The database is opened only if it is not already open, so the insert and delete
			// below never run on a closed handle.
			if (!expenseDatabase.isOpen()) {
				expenseDatabase.open();
			}

			long nid = -1;
			// Edit path: a rowId that is present, non-empty and not "-1" names an existing row to
			// replace.
			if (rowId != null && !"".equals(rowId) && !"-1".equals(rowId)) {
				// Removes only the generated entries dated at or after the new start date, which
				// keeps earlier history. For a transfer, the next line removes every "Transfer:"
				// entry with that description, whatever its date.
				String selectionClause = "description='Repeating:" + description.replace("'", "''") + "' and expensed>=" + dateInMillis;
				if ( "Account Transfer".equalsIgnoreCase(categorySelect)) {
					selectionClause = "description='Transfer:" + description.replace("'", "''") + "'";
				}
				String query = "DELETE from expense_report where " + selectionClause;
				expenseDatabase.execSQL(query);
				// The new row is inserted only if the old one was actually deleted. An edited row
				// therefore gets a new id, and a failed delete leaves id at -1.
				if (expenseDatabase.delete(
						"expense_repeating",
						StringUtils.parseInt(rowId))) {
					nid = expenseDatabase.insert("expense_repeating", initialValues);
					id = (int) nid;
				}
			} else {
				nid = expenseDatabase.insert(
						"expense_repeating", initialValues);
				id = (int) nid;
			}
			// Reached only when nothing above threw, including the case where an edit's delete
			// returned false.
			ExpenseUtils.setDataChanged(context, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return id;
	}
	
	/**
	 * Deletes every comma-separated rowId from expense_repeating. On the transfer_delete page it
	 * also removes the expense_report entries generated for each row. Each row is loaded before
	 * its delete because its account, property and description are needed once the row is gone.
	 */
	public static void deleteRepeatingExpense(Context context, ExpenseDatabase expenseDatabase, Map<String, String> paramsTable) {
		if (!expenseDatabase.isOpen()) {
			expenseDatabase.open();
		}
		String rowIds = paramsTable.get("rowId");
		if ( rowIds != null && !"".equals(rowIds)) {
			String rowIdArray[] = rowIds.split(",");
			for ( int i=0; i< rowIdArray.length; i++ ) {
				// Each id goes through parseInt, so only a number is placed in the clause.
				String selectionClause = "_id=" + StringUtils.parseInt(rowIdArray[i]);
				List<Map<String, String>> expenseList = new ArrayList<Map<String, String>>();
				DateUtils.loadRepeatingRows(context, expenseDatabase, selectionClause, null, expenseList);

				Map<String, String> map = new HashMap<String, String>();
				if ( expenseList.size() > 0 ) {
					map = expenseList.get(0);
				}
				
				// Deleting a transfer also removes the entries it has generated
				if (expenseDatabase.delete("expense_repeating", StringUtils.parseInt(rowIdArray[i]))) {
					if ( "transfer_delete".equalsIgnoreCase(paramsTable.get("page"))) {
						String searchPrepend = "Repeating:";
						if ( "Account Transfer".equalsIgnoreCase(paramsTable.get("category_select"))) {
							searchPrepend = "Transfer:";
						}
						// A transfer's generated entries may sit on either side, so the clause
						// matches both the source account and the destination account held in
						// property, together with the prefixed description.
						selectionClause = "(account='" + String.valueOf(map.get("account")).replace("'", "''") + "' OR account='" + String.valueOf(map.get("property")).replace("'", "''") + "')"
						+ " and description='" + searchPrepend + String.valueOf(map.get("description")).replace("'", "''") + "'";
						String query = "DELETE from expense_report where " + selectionClause;
						expenseDatabase.execSQL(query);
					}
				}
			}
			// The flag is set and rowId removed only when there was at least one id.
			// buildTransferPage and buildActivityPage read rowId from their map, so removing it
			// stops them from looking up the deleted rows if given this map.
			ExpenseUtils.setDataChanged(context, true);
			paramsTable.remove("rowId");
		}
		
	}
	
	/**
	 * Renders the recurring/transfer form. It loads the option lists from settings, with resource
	 * defaults, and fills the template placeholders. With a rowId it preselects that row's values,
	 * putting any stored value that is missing from a list at the front so it still has an index.
	 * The wrapped page is returned even after an exception, with whatever the body held by then.
	 */
	public static String buildTransferPage(Context context, ExpenseDatabase expenseDatabase, Map<String, String> parameterMap) {
		String body = "";
		DateUtils.initialize(context, expenseDatabase);
		
		try {
			boolean isTransfer = false;
			if ( "transfer".equalsIgnoreCase(parameterMap.get("page")) || 
					"Account Transfer".equalsIgnoreCase(parameterMap.get("category_select"))) {
				isTransfer = true;
			}
				
			body = WebPageHandler.readAsset(context, "transfer.html");
			
			// The account list falls back to the single account "Personal Expense" when the
			// setting is absent.
			String accountListStr = ExpenseUtils.getSetting(context, expenseDatabase, "MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> accountList = StringUtils.split(accountListStr);
			body = body.replace("accountListStr", accountListStr);
			
			String frequencyListStr = context.getResources().getString(R.string.frequency_list);
			StringUtils.split(frequencyListStr);
			
			String paymentMethodListStr = ExpenseUtils.getSetting(context, expenseDatabase, "PAYMENT_METHOD_KEY", context.getResources().getString(R.string.payment_method_list));
			ArrayList<String> paymentMethodList = StringUtils.split(paymentMethodListStr);
			
			String statusListStr = ExpenseUtils.getSetting(context, expenseDatabase, "TRANSACTION_STATUS_KEY", context.getResources().getString(R.string.status_list));
			ArrayList<String> statusList = StringUtils.split(statusListStr);
			
			String reminderListStr = context.getString(R.string.reminder_list);
			StringUtils.split(reminderListStr);
			
			String tagListStr = ExpenseUtils.getSetting(context, expenseDatabase, "EXPENSE_TAG", context.getResources().getString(R.string.tag_list));
			StringUtils.split(tagListStr);
			
			String payeeList = ExpenseUtils.getSetting(context, expenseDatabase, "PAYEE_LIST", StringUtils.join(ExpensePayList.defaultPayeeList, ","));
			String payerList = ExpenseUtils.getSetting(context, expenseDatabase, "PAYER_LIST", StringUtils.join(ExpensePayList.defaultPayerList, ","));
			// Double quotes in payee and payer names become spaces before the lists are split and
			// written into the page.
			payeeList = payeeList.replaceAll("\"", " ");
			payerList = payerList.replaceAll("\"", " ");
			ArrayList<String> payeeListArray = StringUtils.split(payeeList);
			ArrayList<String> payerListArray = StringUtils.split(payerList);
			
			String incomeCategoryListStr = ExpenseUtils.getSetting(context, expenseDatabase, "INCOME_CATEGORY_LIST", context.getResources().getString(R.string.income_category_list));
			ArrayList<String> incomeCategoryList = StringUtils.split(incomeCategoryListStr);
			
			// The from-account starts at the saved default index and the to-account at the second
			// entry. Both are overwritten when a row is being edited.
			int accountSelectIndex = ExpenseUtils.getIntSetting(context, expenseDatabase, "Default_Account_Index", 0);
			int accountToSelectIndex = 1;
			int payeeSelectIndex = 0;
			int categorySelectIndex = 0;
			int incomeCategorySelectIndex = 0;
			int paymentMethodSelectIndex = 0;
			int statusSelectIndex = 0;
			int reminderSelectIndex = 0;
			int reminderTimeSelectIndex = 0;
			String subCategory = "";
			int frequencySelectIndex = isTransfer? 10 : 5;
			int hour = 0;
			int minute = 0;
			int year = 0;
			int month = 0;
			String date = "";
			ArrayList<String> categories = new ArrayList<String>();
            HashMap<String, ArrayList<String>> subcategories = new HashMap<String, ArrayList<String>>();
            ExpenseBudgetAdd.loadCategories(expenseDatabase, categories, subcategories);
            // Putting "Uncategorized" at index 0 shifts every loaded category up one place, which
            // the index lookups below take into account.
            categories.add(0, "Uncategorized");
            // Categories having subcategories, as "category|sub1,sub2;category|sub1"
            String expenseSubcategoryStr = "";
            // Categories without subcategories are skipped, and the first entry is written without
            // a leading semicolon. For example, Food with Lunch and Dinner plus Car with Fuel give
            // "Food|Lunch,Dinner;Car|Fuel".
            for ( int i=0; i<categories.size(); i++ ) {
            	String categoryName = categories.get(i);
            	if ( categoryName != null && !"".equals(categoryName) && subcategories.get(categoryName) != null
            			&& subcategories.get(categoryName).size() != 0 ) {
            		String entry = categoryName + "|" + StringUtils.join(subcategories.get(categoryName), ",");
            		if ( "".equals(expenseSubcategoryStr) )
            			expenseSubcategoryStr = entry;
            		else
            			expenseSubcategoryStr = expenseSubcategoryStr + ";" + entry;
            	}
            }
            body = body.replace("expenseSubcategoryStr", expenseSubcategoryStr);
            String ref_num = "";
            String fee = "";
            String numberOfPayment = "1";
            String payeePayer = "";
            String amount = "";
            String description = "";
            
            String checkStr = "";
            List<Long> idSelected = new ArrayList<Long>();
            String selectedRowId = "";
            String categoryRadio = "expense";
			
            // A new entry defaults to the current date and time. Calendar months start at zero,
            // hence the +1.
            Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH) + 1;
			date = c.get(Calendar.DATE) + "";
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
			
			
			// Edit mode: the form is filled from the stored row, and an unknown id leaves the map
			// empty.
			if (parameterMap.get("rowId") != null 
					&& !"".equals(parameterMap.get("rowId"))) {
				String selectionClause = "_id=" + StringUtils.parseInt(parameterMap.get("rowId"));
				List<Map<String, String>> expenseList = new ArrayList<Map<String, String>>();
				DateUtils.loadRepeatingRows(context, expenseDatabase, selectionClause, null, expenseList);

				Map<String, String> map = new HashMap<String, String>();
				if ( expenseList.size() > 0 ) {
					map = expenseList.get(0);
				}
			
				String account = StringUtils.nullToEmpty(map.get("account"));
				String property = StringUtils.nullToEmpty(map.get("property"));
				String category = StringUtils.nullToEmpty(map.get("category"));
				subCategory = StringUtils.nullToEmpty(map.get("subcategory"));
				// A category stored as "Food:Lunch" is split, and its second part overrides the
				// subcategory column. A colon in the first position does not count.
				if ( category.indexOf(":") > 0 ) {
					String parts[] = category.split(":");
					category = parts[0];
					subCategory = parts[1];
				}
				String paymentMethod = StringUtils.nullToEmpty(map.get("paymentMethod"));
				String status = StringUtils.nullToEmpty(map.get("status"));
				// The stored report-future flag is kept in property2, and "YES" checks the box.
				if ("YES"
						.equals(map.get("property2"))) {
					checkStr = "checked";
				}
				
				// The stored first date is read through parseAmount and cast to long millis, and
				// it replaces the current-time defaults.
				c.setTimeInMillis((long) StringUtils.parseAmount(map.get("firstExpenseDateLong")));
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH) + 1;
				date = c.get(Calendar.DATE) + "";
				hour = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
				
				amount = map.get("amount");
				description = map.get("description");
				numberOfPayment = map.get("numberOfPayment");
				
				// Reference number and fee are stored together as "ref;fee-fee"
				String refNum = StringUtils.nullToEmpty(map.get("property3"));
				// "A12;fee-3.00" gives reference "A12" and fee "3.00". A value without ";fee-" is
				// taken whole as the reference, and the fee stays empty.
				if ( refNum != null && !"".equals(refNum)) {
					String refParts[] = refNum.split(";fee-");
					if ( refParts.length > 0 )
						ref_num = refParts[0];
					if ( refParts.length > 1 )
						fee = refParts[1];
				}
			
				// For income, property is the payer, the stored subcategory picks the income
				// category, and the income radio is preset. For expenses, property is the payee
				// and the category is chosen from the expense list. Transfers use neither list,
				// and their subcategory is blanked.
				if ( !isTransfer ) {			
					if ( "Income".equalsIgnoreCase(category)) {
						// A missing value is prepended to both the comma string and the array, so
						// the page list and the index stay aligned and the value lands at index 0.
						if ( payerListArray.indexOf(property) == -1 ) {
							payerList = property + "," + payerList;
							payerListArray.add(0, property);
						}
						payeeSelectIndex = payerListArray.indexOf(property);
						if ( incomeCategoryList.indexOf(subCategory) == -1 ) {
							incomeCategoryListStr = subCategory + "," + incomeCategoryListStr;
							incomeCategoryList.add(0, subCategory);
						}
						// The income category index is one higher than the value's position in
						// incomeCategoryList.
						incomeCategorySelectIndex = incomeCategoryList.indexOf(subCategory)+1;
						subCategory = "";
						categoryRadio = "income";
					} else {
						if ( payeeListArray.indexOf(property) == -1 ) {
							payeeList = property + "," + payeeList;
							payeeListArray.add(0, property);
						}
						payeeSelectIndex = payeeListArray.indexOf(property);
						if ( categories.indexOf(category) == -1 )
							categories.add(0, category);
						categorySelectIndex = categories.indexOf(category);
					}
					payeePayer = property;
				} else {
					subCategory = "";
				}
				
				if ( paymentMethodList.indexOf(paymentMethod) == -1 ) {
					paymentMethodListStr = paymentMethod + "," + paymentMethodListStr;
					paymentMethodList.add(0, paymentMethod);
				}
				
				// With a property set, the payee/payer index is moved up one, so a name at
				// position 2 of the list is sent as 3. Without a property, it is reset to 0.
				if ( property != null && !"".equals(property)) {
					payeeSelectIndex += 1;
				} else {
					payeeSelectIndex = 0;
				}
				
				if ( paymentMethodList.indexOf(paymentMethod) == -1 ) {
					paymentMethodListStr = paymentMethod + "," + paymentMethodListStr;
					paymentMethodList.add(0, paymentMethod);
				}
				
				if ( statusList.indexOf(status) == -1 ) {
					statusListStr = status + "," + statusListStr;
					statusList.add(0, status);
				}
				
				// Accounts are not added when missing, so an account or destination that is no
				// longer in the list yields -1 here.
				accountSelectIndex = accountList.indexOf(account);
				accountToSelectIndex = accountList.indexOf(property);
				paymentMethodSelectIndex = paymentMethodList.indexOf(paymentMethod);
				statusSelectIndex = statusList.indexOf(status);
				
				String frequencyValue = map.get("frequencyValue");
				frequencySelectIndex = StringUtils.indexOf(ExpenseConstants.FREQUENCY_VALUES, frequencyValue);
				
				// remindTime holds the "reminderIndex,reminderTimeIndex" pair written by
				// saveRepeatingExpense.
				String reminderTime = map.get("remindTime");
				if ( reminderTime != null && !"".equals(reminderTime)) {
					String reminderTimeParts[] = reminderTime.split(",");
					reminderSelectIndex = StringUtils.parseInt(reminderTimeParts[0]);
					reminderTimeSelectIndex = StringUtils.parseInt(reminderTimeParts[1]);
				}
				
				// Recording the edited id lets buildTransferListTable highlight and check its row.
				selectedRowId = parameterMap.get("rowId");
				idSelected.add(Long.valueOf(StringUtils.parseInt(selectedRowId)));
			}
			
			// Placeholders are replaced in the template text. replaceAll treats its first argument
			// as a regular expression, and these names contain no special characters.
			body = body.replaceAll("rowId_value", selectedRowId);
			body = body.replaceAll("category_radio_default", categoryRadio); 
			body = body.replace("accountListStr", accountListStr);
			body = body.replaceAll("frequencyListStr", frequencyListStr);
			body = body.replace("payeeListStr", payeeList);
			body = body.replace("payerListStr", payerList);
			if ( isTransfer ) {
				body = body.replaceAll("expenseCategoryStr", "Account Transfer");
			} else {
				body = body.replace("expenseCategoryStr", StringUtils.join(categories, ","));
			}
			body = body.replace("incomeCategoryStr", incomeCategoryListStr); 
			body = body.replace("expense_subcategory_default", subCategory);
			
			body = body.replace("paymentMethodListStr", paymentMethodListStr);
			body = body.replace("statusListStr", statusListStr);
			body = body.replaceAll("reminderListStr", reminderListStr);
			body = body.replace("tagListStr", tagListStr);
			
			body = body.replaceAll("report_future_transactions_checked", checkStr);
			body = body.replaceAll("account_default_index", "" + accountSelectIndex);
			body = body.replaceAll("account_to_default_index", "" + accountToSelectIndex);
			body = body.replaceAll("payee_payer_default_index", "" + payeeSelectIndex);
			// subcategory_default_index contains category_default_index, so it must be replaced
			// first. In the other order, the next line would overwrite part of it.
			body = body.replaceAll("subcategory_default_index", "" + incomeCategorySelectIndex);
			body = body.replaceAll("category_default_index", "" + categorySelectIndex);
			body = body.replaceAll("payment_method_default_index", "" + paymentMethodSelectIndex);
			body = body.replaceAll("status_default_index", "" + statusSelectIndex);
			body = body.replaceAll("reminder_default_index", "" + reminderSelectIndex);
			body = body.replaceAll("reminder_time_default_index", "" + reminderTimeSelectIndex);
			body = body.replaceAll("tag_default_str", "");
			body = body.replaceAll("frequency_default_index", "" + frequencySelectIndex);
			
			body = body.replaceAll("default_year", "" + year);
			body = body.replaceAll("default_month", "" + month); 
			body = body.replaceAll("default_day", "" + date);
			body = body.replaceAll("default_hour", "" + hour); 
			body = body.replaceAll("default_minute", "" + minute);
			// Only the reference number and the description go through TextUtils.htmlEncode. The
			// other values are inserted exactly as they are.
			body = body.replace("amount_default", amount); 
			body = body.replace("ref_num_default", TextUtils.htmlEncode(ref_num));
			body = body.replace("description_default", TextUtils.htmlEncode(description)); 
			body = body.replace("fee_default", fee);
			body = body.replace("numberOfPayment_default", numberOfPayment);
			body = body.replaceAll("tax_default", "");
			body = body.replace("payeePayer_default", payeePayer);
			
			// Transfer mode shows the transfer block and the to-account field and hides the
			// general, recurring and payee/payer parts. Otherwise the reverse applies, and the
			// from-account label reads as a plain account.
			if ( isTransfer ) {
				body = body.replaceAll("label_block_none", "none");
				body = body.replaceAll("label_transfer_block_none", "block");
				body = body.replaceAll("label_recurring_block_none", "none");
				
				body = body.replaceAll("label_display_to_account", "");
				body = body.replaceAll("label_display_payee_payer", "none");
			} else {
				body = body.replaceAll("label_block_none", "block");
				body = body.replaceAll("label_transfer_block_none", "none");
				body = body.replaceAll("label_recurring_block_none", "block");
				
				body = body.replaceAll("label_display_to_account", "none");
				body = body.replaceAll("label_display_payee_payer", "");
				body = body.replaceAll("label_from_account", context.getString(R.string.account));
			}

			// The list of existing rows comes last, marked with the id being edited, if any.
			body = body.replace("transfer_list_table", buildTransferListTable(context, idSelected, isTransfer));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Wrapping happens even after an exception, so the caller always receives a full page.
		return HtmlPageBuilder.wrapPage(context, body);
	}
	
	/**
	 * Lists either all transfers or all other recurring rows, through a database object of its
	 * own. A header table comes first, then one row per entry, with each description linking back
	 * to its form and a checkbox per row.
	 */
	public static String buildTransferListTable(Context context, List<Long> idSelected, boolean isTransfer) {
		
		ExpenseDatabase expenseDatabase = new ExpenseDatabase(context);
		String queryBy = !isTransfer ? "category!='Account Transfer'" : "category='Account Transfer'";
		// Rows come back sorted in descending order but are printed from the end of the list. The
		// table therefore shows the earliest next payment date, or first date, at the top.
		String sortStr = !isTransfer ? "next_payment_date DESC " : "first_expensed DESC ";
		List<Map<String, String>> expenseList = new ArrayList<Map<String, String>>();
		
		DateUtils.loadRepeatingRows(context, expenseDatabase, queryBy, sortStr, expenseList);
		
		Resources res = context.getResources();
		String fromAcct = res.getString(R.string.from_acct);
		String payeePayer = res.getString(R.string.to_acct);
		if ( !isTransfer ) {
			fromAcct = context.getResources().getString(R.string.account);
			payeePayer = context.getResources().getString(R.string.payee_payer);
		}
		
		StringBuffer tableStr = new StringBuffer();
		try {
	
			tableStr.append("<hr><table cellpadding=2 cellspacing=2 style=border-collapse:collapse;font-family:arial width=100%><tr>");
			tableStr = HtmlPageBuilder.appendCell(tableStr, true, "", 0, "1%", "BLACK", "left");
			tableStr = HtmlPageBuilder.appendCell(tableStr, true, res.getString(R.string.description), 0, "15%", "BLACK", "center");
			tableStr = HtmlPageBuilder.appendCell(tableStr, true, fromAcct, 0, "10%", "BLACK", "center");
			tableStr = HtmlPageBuilder.appendCell(tableStr, true, payeePayer, 0, "10%", "BLACK", "center");
			tableStr = HtmlPageBuilder.appendCell(tableStr, true, res.getString(R.string.amount), 0, "8%", "BLACK", "center");
			tableStr = HtmlPageBuilder.appendCell(tableStr, true, res.getString(R.string.frequency), 0, "8%", "BLACK", "center");
			tableStr = HtmlPageBuilder.appendCell(tableStr, true, res.getString(R.string.cycle_paid), 0, "8%", "BLACK", "center");
			tableStr = HtmlPageBuilder.appendCell(tableStr, true, res.getString(R.string.number_of_payment), 0, "8%", "BLACK", "center");
			tableStr = HtmlPageBuilder.appendCell(tableStr, true, res.getString(R.string.next_payment_on), 0, "8%", "BLACK", "center");
			tableStr.append("</tr></table><hr>");
			
			tableStr.append("<table cellpadding=2 cellspacing=2 style=border-collapse:collapse;font-family:arial width=100%>");
			for ( int i=expenseList.size()-1; i>=0; i-- ) {
				Map<String, String> map = expenseList.get(i);
				String bgColor = "#FFFFFF";
				// Even indexes get the grey shade. A row whose id is in idSelected gets a darker
				// shade and a checked box instead.
				if ( i/2 * 2 == i )
					bgColor = "#F0F0F0";
				String checkStr = "";
				if ( idSelected != null && idSelected.contains((long) StringUtils.parseAmount(map.get("rowId")))) {
					bgColor = "#DCDCDC";
					checkStr = "checked";
				}
				
				tableStr.append("<tr bgcolor=" + bgColor + " align=center>");
				
				String amountColor = "RED";
				// Rows whose category starts with "income", in any case, show in green. All others
				// are expenses shown in red with the sign flipped: "25" displays as minus 25, and
				// "-25" displays as a positive 25.
				if ( map.get("category").toUpperCase().startsWith("INCOME")) {
					amountColor = "GREEN";
				}
				// In the checkbox template, "checked" is swapped for checkStr, which removes it
				// when the row is not selected. The name becomes "check" plus the id, and the id
				// is filled into the selectRow call.
				String inputStr = "<input type=checkbox name=checkId onclick='selectRow(this, rowId);' checked>";
				inputStr = inputStr.replace("checked", checkStr);
				inputStr = inputStr.replace("checkId", "check" + map.get("rowId"));
				inputStr = inputStr.replace("rowId", map.get("rowId"));
				tableStr = HtmlPageBuilder.appendCell(tableStr, false, inputStr, 0, "1%", "BLACK", "left");
				String amt = map.get("amount");
				if ( "RED".equalsIgnoreCase(amountColor) ) {
					if ( amt.startsWith("-"))
						amt = DateUtils.formatAmount(amt.replace("-", ""));
					else
						amt = "-" + DateUtils.formatAmount(amt);
				} else {
					amt = DateUtils.formatAmount(amt);
				}
				
				String desc = "<a href='javascript:submitTransferForm(rowId);'>"
					+ map.get("description") + "</a>";
				// Recurring rows link to submitRecurringForm. Transfer rows link to
				// submitTransferForm and show the raw stored amount in black, which replaces the
				// signed amount worked out above.
				if ( !isTransfer ) {
					desc = "<a href='javascript:submitRecurringForm(rowId);'>"
						+ map.get("description") + "</a>";
				} else {
					amt = map.get("amount");
					amountColor = "BLACK";
				}
				
				tableStr = HtmlPageBuilder.appendCell(tableStr, true, desc.replace("rowId", map.get("rowId")), 0, "15%", "BLACK", "center");
				tableStr = HtmlPageBuilder.appendCell(tableStr, true, map.get("account"), 0, "10%", "BLACK", "center");
				tableStr = HtmlPageBuilder.appendCell(tableStr, true, map.get("property"), 0, "10%", "BLACK", "center");
				tableStr = HtmlPageBuilder.appendCell(tableStr, true, amt, 0, "8%", amountColor, "center");
				tableStr = HtmlPageBuilder.appendCell(tableStr, true, map.get("frequency"), 0, "8%", "BLACK", "center");
				tableStr = HtmlPageBuilder.appendCell(tableStr, true, map.get("paidCycleInt"), 0, "8%", "BLACK", "center");
				tableStr = HtmlPageBuilder.appendCell(tableStr, true, map.get("numberOfPayment"), 0, "8%", "BLACK", "center");
				tableStr = HtmlPageBuilder.appendCell(tableStr, true, map.get("nextPaymentDate"), 0, "8%", "BLACK", "center");
				tableStr.append("</tr>");
			}
			tableStr.append("</table>");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return tableStr.toString();
	}
	
	/**
	 * For comma-separated rowIds, collects each row's prefixed description into an SQL IN list. It
	 * then fills activity.html with the account list and a report table limited to those
	 * descriptions. Returns an empty string when no rowId is given.
	 */
	public static String buildActivityPage(Context context, ExpenseDatabase expenseDatabase, Map<String, String> paramsTable) {
		String body = "";
		
		
		String rowId_value = paramsTable.get("rowId");
		String desc = "";
		if ( rowId_value != null && !"".equals(rowId_value)) {
			
			String rowIds[] = rowId_value.split(",");
			for ( int i=0; i<rowIds.length; i++ ) {
				String selectionClause = "_id=" + StringUtils.parseInt(rowIds[i]);
				List<Map<String, String>> expenseList = new ArrayList<Map<String, String>>();
				DateUtils.loadRepeatingRows(context, expenseDatabase, selectionClause, null, expenseList);

				Map<String, String> map = new HashMap<String, String>();
				if ( expenseList.size() > 0 ) {
					map = expenseList.get(0);
				}
				// The prefix comes from the request's category_select, not from each row, so every
				// id in one call is searched with the same prefix.
				String tag = "Repeating:";
				if ( "Account Transfer".equalsIgnoreCase(paramsTable.get("category_select"))) {
					tag = "Transfer:";
				}
				// Quotes are doubled after the prefix is added. Two rows named Rent and Gym give
				// 'Repeating:Rent','Repeating:Gym'.
				String quoted = "'" + (tag + map.get("description")).replace("'", "''") + "'";
				if ( "".equals(desc)) {
					desc = quoted;
				} else {
					desc = desc + "," + quoted;
				}
			}
			
			try {
				body = WebPageHandler.readAsset(context, "activity.html");
				
				String accountListStr = ExpenseUtils.getSetting(context, expenseDatabase, "MY_ACCOUNT_NAMES", "Personal Expense");
				ArrayList<String> accountList = StringUtils.split(accountListStr);
				// An "All" choice is offered only when there is more than one account.
				if ( accountList.size() > 1 ) {
					accountListStr = "All," + accountListStr;
					accountList.add(0, "All");
				}
				
				int accountSelectIndex = -1;
				body = body.replace("accountListStr", accountListStr);
				body = body.replaceAll("account_default_index", "" + accountSelectIndex);
				body = body.replaceAll("QueryString.date_range_select", "-1");
				// One true per report column, so every column of the activity table is shown.
				boolean[] columnDisplay = new boolean[]{true, true, true, true, true, true, true, true, true, true};
				
				body = body.replace("activity_table", ActivityReport.buildReportTable(context, "description in (" + desc + ")", columnDisplay, null));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Labels are localized even after an exception in the try block, in which case the
			// body may be empty or only partly filled.
			return ActivityReport.localizeLabels(context, body, expenseDatabase);
		}
		return "";
	}
	
}
