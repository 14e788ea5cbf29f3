/*
 * Builds the HTML for the expense entry forms and saves what the multi-row form posts back. Each
 * page builder reads an HTML asset and swaps fixed placeholder words in it for comma-separated
 * lists, default values and selection indexes. The lists come from stored settings, or from string
 * resources when nothing is stored. The result is passed to HtmlPageBuilder.wrapPage. The
 * multi-row page repeats one row template rowCount times, and saveMultipleExpenses reads fields
 * suffixed 1 to rowCount, so both depend on the shared static rowCount. The two search methods
 * return the distinct stored descriptions or payee values that contain a term, joined with
 * semicolons.
 */
package app.report;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.ExpenseBudgetAdd;
import com.garvador.ExpenseNewAccount;
import com.garvador.ExpensePayList;
import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExpenseHtmlPages {

	/**
	 * Number of rows on the multi-row form; rendering and saving both loop from 1 to this value,
	 * so a change made between showing the page and saving it changes which posted rows are read.
	 */
	public static int rowCount = 10;

	/**
	 * Reads input_multiple.html, splices in header.html, expands the row template and fills every
	 * list placeholder; on any exception the stack trace is printed and whatever HTML was built so
	 * far, possibly empty, is still wrapped and returned.
	 */
	public static String buildMultipleEntryPage(Context context,
			ExpenseDatabase expenseDB, Map<String, String> requestParams) {
		String inputPageHtml = "";
		try {
			String head = WebPageHandler.readAsset(context, "header.html");
			inputPageHtml = WebPageHandler.readAsset(context, "input_multiple.html");
			// The header is inserted by replacing the literal text header.html, so the template
			// must contain that exact name where the header belongs.
			inputPageHtml = inputPageHtml.replace("header.html", head);
			
			inputPageHtml = inputPageHtml.replaceAll("inputRowCount", rowCount+"");
			String inputRow = WebPageHandler.readAsset(context, "input_multiple_row.html");
			String inputRows = "";
			// Rows are numbered from 1 to match the suffixes saveMultipleExpenses reads; with
			// rowCount 10 the row template is copied ten times.
			for(int index=1;index <= rowCount;index++){
				
				// Every occurrence of 111 in the row template becomes the row number, so a field
				// named amount111 becomes amount3 in row 3.
				String inputTemp = inputRow.replaceAll("111", index+"");
				inputRows += inputTemp;
			}			
			inputPageHtml = inputPageHtml.replaceAll("input_rows", inputRows);
			
			
			// Accounts come from the MY_ACCOUNT_NAMES setting, with Personal Expense as the single
			// default account.
			String accountListStr = ExpenseUtils.getSetting(context, expenseDB,
					"MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> accountList = StringUtils.split(accountListStr);
			inputPageHtml = inputPageHtml.replace("accountListStr",
					accountListStr);

			// The default account index is a stored number placed into the page as text; 0 selects
			// the first account in the list.
			int accountDefaultIndex = ExpenseUtils.getIntSetting(context, expenseDB,
					"Default_Account_Index", 0);
			inputPageHtml = inputPageHtml.replaceAll("account_default_index", accountDefaultIndex + "");
			String payeeListStr = ExpenseUtils.getSetting(context, expenseDB,
					"PAYEE_LIST", StringUtils.join(ExpensePayList.defaultPayeeList, ","));
			String payerListStr = ExpenseUtils.getSetting(context, expenseDB,
					"PAYER_LIST", StringUtils.join(ExpensePayList.defaultPayerList, ","));

			// Double quotes in payee and payer names become spaces, so the inserted lists contain
			// no double-quote characters.
			payeeListStr = payeeListStr.replaceAll("\"", " ");
			payerListStr = payerListStr.replaceAll("\"", " ");
			ArrayList<String> payeeList = StringUtils.split(payeeListStr);
			ArrayList<String> payerList = StringUtils.split(payerListStr);

			String incomeCategoryListStr = ExpenseUtils.getSetting(context, expenseDB,
					"INCOME_CATEGORY_LIST", context.getResources().getString(R.string.income_category_list));
			ArrayList<String> incomeCategoryList = StringUtils
					.split(incomeCategoryListStr);

			ArrayList<String> expenseCategoryList = new ArrayList<String>();

			HashMap<String, ArrayList<String>> expenseSubCategoryHash = new HashMap<String, ArrayList<String>>();
			
			// loadCategories fills both collections passed to it; Uncategorized is then inserted
			// so that it sits at index 0 of the expense category list.
			ExpenseBudgetAdd.loadCategories(expenseDB, expenseCategoryList, expenseSubCategoryHash);
			expenseCategoryList.add(0, "Uncategorized");
			String expeseSubcategoryStr = "";
			// Builds one string of category|sub1,sub2 entries separated by semicolons, skipping
			// blank categories and categories with no subcategories; Food with Lunch and Dinner,
			// followed by Car with Fuel, gives Food|Lunch,Dinner;Car|Fuel.
			for (int i = 0; i < expenseCategoryList.size(); i++) {
				String category = expenseCategoryList.get(i);
				if (category == null || "".equals(category))
					continue;
				if (expenseSubCategoryHash.get(category) == null
						|| expenseSubCategoryHash.get(category).size() == 0) {
					continue;
				}

				String str = category
						+ "|"
						+ StringUtils.join(expenseSubCategoryHash.get(category),
								",");

				// The first entry gets no leading semicolon; each later entry is appended after
				// one.
				if ("".equals(expeseSubcategoryStr))
					expeseSubcategoryStr = str;
				else {
					expeseSubcategoryStr += ";" + str;
				}
			}

			inputPageHtml = inputPageHtml.replace("expenseSubcategoryStr",
					expeseSubcategoryStr);

			String paymentMethodListStr = ExpenseUtils.getSetting(context, expenseDB,
					"PAYMENT_METHOD_KEY", context.getResources().getString(R.string.payment_method_list));
			String statusListStr = ExpenseUtils.getSetting(context, expenseDB,
					"TRANSACTION_STATUS_KEY", context.getResources().getString(R.string.status_list));
			String unitListStr = ExpenseUtils.getSetting(context, expenseDB,
					"TRANSACTION_UNIT_KEY", context.getResources().getString(R.string.unit_list));
			
			// The tag list starts with a comma, so the joined string begins with an empty entry; a
			// stored value of Work,Home becomes ,Work,Home.
			String tagListStr = ",";
			tagListStr += ExpenseUtils.getSetting(context, expenseDB, "EXPENSE_TAG",
					context.getResources().getString(R.string.tag_list));

			inputPageHtml = inputPageHtml.replace("payeeListStr",
					payeeListStr);
			inputPageHtml = inputPageHtml.replace("payerListStr",
					payerListStr);

			inputPageHtml = inputPageHtml.replace("expenseCategoryStr",
					StringUtils.join(expenseCategoryList, ","));
			inputPageHtml = inputPageHtml.replace("incomeCategoryStr",
					incomeCategoryListStr);
			// No row has a stored subcategory, so this placeholder is emptied rather than left as
			// literal text.
			inputPageHtml = inputPageHtml.replaceAll("expense_subcategory_default", "");
			inputPageHtml = inputPageHtml.replace("paymentMethodListStr",
					paymentMethodListStr);
			inputPageHtml = inputPageHtml.replace("statusListStr",
					statusListStr);
			inputPageHtml = inputPageHtml.replace("unitListStr",
					unitListStr);
			inputPageHtml = inputPageHtml.replace("tagListStr",
					tagListStr);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return HtmlPageBuilder.wrapPage(context,
				inputPageHtml);
	}
	
	/**
	 * Builds the single-entry form from input.html. When the rowId request parameter is non-empty
	 * it loads that transaction and preselects its values. Otherwise the form defaults to the
	 * current date and time and to index 0 selections, except for the stored default account.
	 * Exceptions are printed and the partial HTML is still wrapped.
	 */
	public static String buildEntryPage(Context context, ExpenseDatabase expenseDB,
			Map<String, String> requestParams) {
		String inputPageHtml = "";
		try {
			// Insert HTML for new page
			inputPageHtml = WebPageHandler.readAsset(context, "input.html");
			
			String accountListStr = ExpenseUtils.getSetting(context, expenseDB,
					"MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> accountList = StringUtils.split(accountListStr);
			inputPageHtml = inputPageHtml.replace("accountListStr",
					accountListStr);
			String payeeListStr = ExpenseUtils.getSetting(context, expenseDB,
					"PAYEE_LIST", StringUtils.join(ExpensePayList.defaultPayeeList, ","));
			String payerListStr = ExpenseUtils.getSetting(context, expenseDB,
					"PAYER_LIST", StringUtils.join(ExpensePayList.defaultPayerList, ","));

			payeeListStr = payeeListStr.replaceAll("\"", " ");
			payerListStr = payerListStr.replaceAll("\"", " ");
			ArrayList<String> payeeList = StringUtils.split(payeeListStr);
			ArrayList<String> payerList = StringUtils.split(payerListStr);

			String incomeCategoryListStr = ExpenseUtils.getSetting(context, expenseDB,
					"INCOME_CATEGORY_LIST", context.getResources().getString(R.string.income_category_list));
			ArrayList<String> incomeCategoryList = StringUtils
					.split(incomeCategoryListStr);

			ArrayList<String> expenseCategoryList = new ArrayList<String>();

			HashMap<String, ArrayList<String>> expenseSubCategoryHash = new HashMap<String, ArrayList<String>>();
			
			ExpenseBudgetAdd.loadCategories(expenseDB, expenseCategoryList, expenseSubCategoryHash);
			expenseCategoryList.add(0, "Uncategorized");
			String expeseSubcategoryStr = "";
			for (int i = 0; i < expenseCategoryList.size(); i++) {
				String category = expenseCategoryList.get(i);
				if (category == null || "".equals(category))
					continue;
				if (expenseSubCategoryHash.get(category) == null
						|| expenseSubCategoryHash.get(category).size() == 0) {
					continue;
				}

				String str = category
						+ "|"
						+ StringUtils.join(expenseSubCategoryHash.get(category),
								",");

				if ("".equals(expeseSubcategoryStr))
					expeseSubcategoryStr = str;
				else {
					expeseSubcategoryStr += ";" + str;
				}
			}

			inputPageHtml = inputPageHtml.replace("expenseSubcategoryStr",
					expeseSubcategoryStr);

			String paymentMethodListStr = ExpenseUtils.getSetting(context, expenseDB,
					"PAYMENT_METHOD_KEY", context.getResources().getString(R.string.payment_method_list));
			// The split lists are used only to find preselection indexes; a stored value that is
			// missing from a list is added at the front of both the list and its string, so an
			// edited transaction can still show it.
			ArrayList<String> paymentMethodList = StringUtils
					.split(paymentMethodListStr);
			String statusListStr = ExpenseUtils.getSetting(context, expenseDB,
					"TRANSACTION_STATUS_KEY", context.getResources().getString(R.string.status_list));
			ArrayList<String> statusList = StringUtils.split(statusListStr);
			String unitListStr = ExpenseUtils.getSetting(context, expenseDB,
					"TRANSACTION_UNIT_KEY", context.getResources().getString(R.string.unit_list));
			ArrayList<String> unitList = StringUtils.split(unitListStr);
			String tagListStr = ExpenseUtils.getSetting(context, expenseDB,
					"EXPENSE_TAG", context.getResources().getString(R.string.tag_list));
			ArrayList<String> tagList = StringUtils.split(tagListStr);

			int accountDefaultIndex = ExpenseUtils.getIntSetting(context, expenseDB,
					"Default_Account_Index", 0);
			// Default value for the add page
			String rowId = requestParams.get("rowId");
			String category_radio_default = "expense";
			String description_default = "";
			String amount_default = "";
			String tax_default = "";
			String tag_default_str = "";
			String quantity_default = "";
			String expense_subcategory_default = "";
			String ref_num_default = "";
			String payeePayer_default = "";
			String unit_default = "";
			int subcategoryDefaultIndex = 0;
			int categoryDefaultIndex = 0;
			int payeePayerDefaultIndex = 0;
			int paymentMethodIndex = 0;
			int statusIndex = 0;
			int unitIndex = 0;
			int default_year;
			int default_month;
			int default_day;
			int default_hour;
			int default_minute;

			Calendar cal = Calendar.getInstance();
			default_year = cal.get(java.util.Calendar.YEAR);
			// Calendar months start at zero, so 1 is added; January gives 1.
			default_month = cal.get(java.util.Calendar.MONTH) + 1;
			default_day = cal.get(java.util.Calendar.DATE);
			default_hour = cal.get(Calendar.HOUR_OF_DAY);
			default_minute = cal.get(Calendar.MINUTE);
			
			if (rowId != null && !"".equals(requestParams.get("rowId"))) {
				Map<String, String> expense = ExpenseNewAccount
						.loadTransaction(expenseDB, StringUtils.parseLong(requestParams
								.get("rowId")));
				
				String currAccount = expense.get("account");
				payeePayer_default = expense.get("property");
				String currCategory = expense.get("category");
				expense_subcategory_default = expense.get("subcategory");
				String currPaymentMethod = expense.get("paymentMethod");
				String currStatus = expense.get("status");
				// The stored dateLong text is parsed as an amount and cast to milliseconds, then
				// drives every date and time default below.
				long currDateLong = (long) StringUtils.parseAmount(expense.get("dateLong"));
				
				
				cal.setTimeInMillis(currDateLong);
				default_year = cal.get(Calendar.YEAR);
				default_month = cal.get(Calendar.MONTH) + 1;
				default_day = cal.get(Calendar.DATE);
				default_hour = cal.get(Calendar.HOUR_OF_DAY);
				default_minute = cal.get(Calendar.MINUTE);
				
				amount_default = expense.get("amount");
				
				ref_num_default = expense.get("referenceNumber");
				
				description_default = expense.get("description");
				tax_default = expense.get("tax");
				
				quantity_default = expense.get("property4");
				
				// property4 holds the quantity and the unit separated by a space; 2 kg gives
				// quantity 2 and unit kg, and kg is put at the front of the unit list when it is
				// not already there, which makes its index 0.
				String[] quantityObj = quantity_default.split(" ");
				if (quantityObj.length>0)
					quantity_default = quantityObj[0];
				
				if (quantityObj.length>1){
					unit_default = quantityObj[1];
					int ind = unitList.indexOf(unit_default);
					if(ind == -1)
					{
						unitList.add(0, unit_default);
						unitListStr =unit_default+","+unitListStr;
					}
					unitIndex = unitList.indexOf(unit_default);
				}
					
				
				// A payment method absent from the settings list is put first; Voucher with a
				// stored list of Cash,Card gives Voucher,Cash,Card and index 0.
				if(paymentMethodList.indexOf(currPaymentMethod) == -1)
				{
					paymentMethodList.add(0, currPaymentMethod);
					paymentMethodListStr =currPaymentMethod+","+paymentMethodListStr;
				}
				// A category of Income, in any letter case, marks an income transaction. Such an
				// entry uses the payer list, and its subcategory is read as an income category.
				// Every other category is handled as an expense and uses the payee list.
				if (!"Income".equalsIgnoreCase(expense.get("category"))) {

					
					if(payeeList.indexOf(payeePayer_default) == -1)
					{
						payeeList.add(0, payeePayer_default);
						payeeListStr = payeePayer_default+","+payeeListStr;
					}
					payeePayerDefaultIndex = payeeList.indexOf(payeePayer_default);

					// An expense category no longer in the loaded list is added at the front, so
					// it becomes index 0 and Uncategorized moves to 1.
					if(expenseCategoryList.indexOf(currCategory) == -1)
					expenseCategoryList.add(0, currCategory);
					categoryDefaultIndex = expenseCategoryList
							.indexOf(currCategory);
					category_radio_default = "expense";
					subcategoryDefaultIndex = 0;
				} else {

					if(payerList.indexOf(payeePayer_default) == -1)
					{
						payerList.add(0, payeePayer_default);
						payerListStr = payeePayer_default+","+payerListStr;
					}
					payeePayerDefaultIndex = payerList.indexOf(payeePayer_default);


					// The income category index is one more than its position in
					// incomeCategoryList, so position 2 gives 3. The expense subcategory default
					// is then cleared, so no expense subcategory is preselected for income.
					if(incomeCategoryList.indexOf(expense_subcategory_default) == -1)
					{
						incomeCategoryList.add(0, expense_subcategory_default);
						incomeCategoryListStr = expense_subcategory_default+","+incomeCategoryListStr;
					}
					subcategoryDefaultIndex = incomeCategoryList
							.indexOf(expense_subcategory_default) + 1;
					expense_subcategory_default = "";
					category_radio_default = "income";
					categoryDefaultIndex = 0;
					
				}
				// An empty payee or payer gives index 0; otherwise the list position is shifted up
				// by one, so the payee at position 0 gets index 1.
				if (payeePayer_default == null || "".equals(payeePayer_default))
					payeePayerDefaultIndex = 0;
				else{
					payeePayerDefaultIndex +=1;
				}

				
				if(paymentMethodList.indexOf(currPaymentMethod) == -1)
				{
					paymentMethodList.add(0, currPaymentMethod);
					paymentMethodListStr =currPaymentMethod+","+paymentMethodListStr;
				}
				
				if(statusList.indexOf(currStatus) == -1)
				{
					statusList.add(0, currStatus);
					statusListStr =currStatus+","+statusListStr;
				}
				// These indexes are positions in the lists after any prepending above, so they
				// line up with the list strings placed into the page.
				accountDefaultIndex = accountList.indexOf(currAccount);
				paymentMethodIndex = paymentMethodList.indexOf(currPaymentMethod);
				statusIndex = statusList.indexOf(currStatus);
				tag_default_str = expense.get("tag");
				
				String[] tagArray = tag_default_str.split(",");
				
				for(int idx=0;idx < tagArray.length;idx++){
					if(!tagList.contains(tagArray[idx]))
						tagList.add(tagArray[idx]);
				}
				
				
				

			} else {
				// A new entry leaves rowId empty, so the form is posted without an id.
				rowId = "";
			}
			
			
			inputPageHtml = inputPageHtml.replaceAll("rowId_value", rowId);
			// Sets whether the expense or income choice starts selected, from
			// category_radio_default.
			inputPageHtml = inputPageHtml.replaceAll("category_radio_default",
					category_radio_default);



			inputPageHtml = inputPageHtml.replace("accountListStr",
					accountListStr);

			
			inputPageHtml = inputPageHtml.replace("payeeListStr",
					payeeListStr);
			inputPageHtml = inputPageHtml.replace("payerListStr",
					payerListStr);

			inputPageHtml = inputPageHtml.replace("expenseCategoryStr",
					StringUtils.join(expenseCategoryList, ","));
			inputPageHtml = inputPageHtml.replace("incomeCategoryStr",
					incomeCategoryListStr);


			inputPageHtml = inputPageHtml.replace(
					"expense_subcategory_default", expense_subcategory_default);
			inputPageHtml = inputPageHtml.replace("paymentMethodListStr",
					paymentMethodListStr);
			inputPageHtml = inputPageHtml.replace("statusListStr",
					statusListStr);
			inputPageHtml = inputPageHtml.replace("unitListStr",
					unitListStr);
			inputPageHtml = inputPageHtml.replace("tagListStr",
					tagListStr);
			inputPageHtml = inputPageHtml.replaceAll("account_default_index",
					accountDefaultIndex + "");
			inputPageHtml = inputPageHtml.replaceAll(
					"payee_payer_default_index", payeePayerDefaultIndex + "");
			// This replacement must run before category_default_index is replaced, because that
			// shorter token also appears inside subcategory_default_index; done the other way
			// round, sub would be left in front of the category number.
			inputPageHtml = inputPageHtml.replaceAll("subcategory_default_index",
					subcategoryDefaultIndex + "");
			inputPageHtml = inputPageHtml.replaceAll("category_default_index",
					categoryDefaultIndex + "");
			inputPageHtml = inputPageHtml.replaceAll("payment_method_default_index",
					paymentMethodIndex + "");
			inputPageHtml = inputPageHtml.replaceAll("status_default_index",
					statusIndex + "");
			inputPageHtml = inputPageHtml.replaceAll("unit_default_index",
					unitIndex + "");
			// Free-text values are HTML-encoded before insertion; list strings and the payee or
			// payer default are inserted as they are.
			inputPageHtml = inputPageHtml.replace("tag_default_str",
					TextUtils.htmlEncode(tag_default_str));
			inputPageHtml = inputPageHtml.replace("payeePayer_default",
					payeePayer_default);
			inputPageHtml = inputPageHtml.replaceAll("default_year",
					default_year+"");
			inputPageHtml = inputPageHtml.replaceAll("default_month",
					default_month+"");
			inputPageHtml = inputPageHtml.replaceAll("default_day",
					default_day+"");
			inputPageHtml = inputPageHtml.replaceAll("default_hour",
					default_hour+"");
			inputPageHtml = inputPageHtml.replaceAll("default_minute",
					default_minute+"");
			inputPageHtml = inputPageHtml.replace("amount_default",
					TextUtils.htmlEncode(amount_default));
			inputPageHtml = inputPageHtml.replace("ref_num_default",
					TextUtils.htmlEncode(ref_num_default));
			inputPageHtml = inputPageHtml.replace("description_default",
					TextUtils.htmlEncode(description_default));
			inputPageHtml = inputPageHtml.replace("tax_default", TextUtils.htmlEncode(tax_default));
			inputPageHtml = inputPageHtml.replace("quantity_default",
					TextUtils.htmlEncode(quantity_default));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return HtmlPageBuilder.wrapPage(context,
				inputPageHtml);
	}
	
	/**
	 * Inserts one expense_report row for each numbered row from 1 to rowCount that has a non-empty
	 * amount, and returns the new ids in row order. A row that throws is printed and skipped, so
	 * the other rows are still saved. The data-changed flag is set to true after the loop even
	 * when no row was inserted.
	 */
	public static List<Long> saveMultipleExpenses(Context context, ExpenseDatabase expenseDB,
			Map<String, String> paramsMap) {
		List<Long> expenseNos = new ArrayList<Long>();
		for(int index=1;index <= rowCount;index++){
			try{
				String amount = paramsMap.get("amount" + index);
				if(amount==null || "".equals(amount))
					continue;
			String currAccount = paramsMap.get("account_select" + index);
			// Thousands separators are removed, so 1,250.50 is stored as 1250.50.
			amount = amount.replaceAll(",", "");
			String currCategory = paramsMap.get("category_select" + index);
			String currSubCategory = paramsMap.get("subcategory_select" + index);
			String currPaymentMethod = paramsMap.get("payment_method_select" + index);
			String currDescription = paramsMap.get("description" + index);
			String currRefNum = paramsMap.get("ref_num" + index);
			String payeePayer = paramsMap.get("payee_payer_select" + index);
			String status = paramsMap.get("status_select" + index);
			long lastUpdate = System.currentTimeMillis();
				// The date and time fields are joined with a space and parsed as yyyy-MM-dd HH:mm
				// in Locale.US, so the time field must use the 24-hour form, as in 09:30.
				String dateForamt = paramsMap.get("date" + index)
						+ " " + paramsMap.get("time" + index);
			
			long currDateLong = DateUtils.parseDate(dateForamt,
					"yyyy-MM-dd HH:mm", Locale.US);
			String tag = paramsMap.get("tag_select" + index);
			String tax = paramsMap.get("tax" + index);
				String quantity = "";
				// The quantity is stored as quantity, a space and then the unit, which is the form
				// buildEntryPage splits apart again.
				if(!"".equals(paramsMap.get("quantity" + index))){
			quantity = paramsMap.get("quantity" + index) + " "
					+ paramsMap.get("unit_select" + index);
				}
			String property2 = "";
			
			// rowId is a single form-wide parameter with no row suffix; when it is present,
			// property2 of that existing transaction is copied onto every inserted row.
			String rowId = paramsMap.get("rowId");

			if (rowId != null && !"".equals(paramsMap.get("rowId"))) {
				Map<String, String> expense = ExpenseNewAccount
						.loadTransaction(expenseDB, StringUtils.parseLong(paramsMap
								.get("rowId")));
				property2 = expense.get("property2");
			}

			ContentValues newRow = expenseDB.createExpenseValues(currAccount,
					amount, currCategory, currSubCategory, currPaymentMethod,
					currDescription, currRefNum, payeePayer, status, property2,
					tag, tax, "", quantity, "", currDateLong, lastUpdate);

				// The database is reopened if it was closed, checked again before each insert.
				if (!expenseDB.isOpen()) {
					expenseDB.open();
				}

				long no = expenseDB.insert("expense_report", newRow);

				
				expenseNos.add(no);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		ExpenseUtils.setDataChanged(context,
				true);
		return expenseNos;
	}
	
	/**
	 * Builds a LIKE condition on the lowercased description column that matches the term anywhere
	 * in the text. The distinct matching descriptions are returned, joined with semicolons.
	 */
	public static String searchByDescription(Context context, ExpenseDatabase expenseDB,
			String term) {
		String col = "description";

        String colExpression = "LOWER(" + col + ")";

		// Quotes are doubled so the term stays inside the SQL string literal
		String escapedTerm = term == null ? null : term.replace("'", "''");
		String condition = colExpression + " LIKE '%" + escapedTerm + "%'";

		ArrayList<String> descriptions = ExpenseUtils.getDistinctValues(expenseDB,
				condition, col);
		return StringUtils.join(descriptions, ";");

	}
	
	/**
	 * Same search as searchByDescription, but over the property column, which buildEntryPage reads
	 * as the payee or payer.
	 */
	public static String searchByProperty(Context context, ExpenseDatabase expenseDB,
			String term) {
		String col = "property";

        String colExpression = "LOWER(" + col + ")";

		// Quotes are doubled so the term stays inside the SQL string literal
		String escapedTerm = term == null ? null : term.replace("'", "''");
		String condition = colExpression + " LIKE '%" + escapedTerm + "%'";

		ArrayList<String> properties = ExpenseUtils.getDistinctValues(expenseDB,
				condition, col);
		return StringUtils.join(properties, ";");

	}
	
}
