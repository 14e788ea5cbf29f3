/*
 * Builds the debt screen as HTML and saves or deletes debt rows in the expense_report table.
 * buildDebtPage reads the debt.html asset, fills its placeholders from settings lists and, when a
 * rowId or tag arrives, from a stored debt, then embeds the table from buildDebtTable.
 * buildDebtTable lists each debt tagged with a date-like expense_tag, then its payments (rows
 * whose expense_tag equals the debt's rowId) with a running balance. saveDebt inserts or updates a
 * '$Debt' row from the submitted form, and deleteDebtRows removes rows by id. All four share the
 * caller's ExpenseDatabase, opening it when closed, and report writes through
 * ExpenseUtils.setDataChanged.
 */
package app.report;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.DebtList;
import com.garvador.ExpenseAccountActivities;
import com.garvador.ExpenseBudgetAdd;
import com.garvador.ExpenseManager;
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

/**
 * Holds only static methods and keeps no state between calls; the database and context are passed
 * in each time.
 */
public class DebtReport {
	
	/**
	 * Deletes every expense_report row whose _id is in the comma list under params' "rowId" key,
	 * then drops that key. If the same map later reaches buildDebtPage, it will not try to load a
	 * deleted row for editing.
	 */
	public static void deleteDebtRows(Context context,ExpenseDatabase db,Map<String,String> params){
		String whereClause = "_id in ("+ExpenseUtils.toQuotedList(params.get("rowId"))+")";
		String preSQL="DELETE from expense_report where "+whereClause;

		// The database may come in closed, so it is reopened before execSQL.
		if(!db.isOpen()) {db.open();};
		ExpenseUtils.setDataChanged(context,db.execSQL(preSQL));
		// This second call marks the data changed whatever execSQL returned above.
		ExpenseUtils.setDataChanged(context, true);
		params.remove("rowId");

	}
	/**
	 * Returns the debt list as HTML: one header table, then a body table holding each debt row,
	 * its payment rows and an add-payment link. selectedRowIds, which may be null, lists ids whose
	 * checkboxes start checked. If anything throws, the HTML built so far is returned.
	 */
	public static String buildDebtTable(Context context,List<Long> selectedRowIds) {
		ExpenseDatabase expenseDatabase=new ExpenseDatabase(context);
		List<Map<String,Object>> debtRows=new ArrayList<Map<String,Object>>();
		// The LIKE pattern needs at least two hyphens in expense_tag, which a yyyy-MM-dd due date
		// has and a bare numeric parent id does not. So payments are left out, and the oldest debt
		// comes first.
		ExpenseAccountActivities.loadTransactions(expenseDatabase, 
				"expense_tag LIKE '%-%-%' AND (account='$Debt' OR property3='$Debt')",
				debtRows,false,"expensed ASC ");
		ArrayList<Map<String,Object>> unclosedDebtRows=new ArrayList<Map<String,Object>>();
		List<Map<String,Object>> closedDebtRows=new ArrayList<Map<String,Object>>();

		double totalBorrowedAmount=0.0;
		double totalLent=0.0;
		for(int i=0;i<debtRows.size();i++){
			Map<String,Object> debtRow=debtRows.get(i);
			String expenseTag="expense_tag='"+StringUtils.asString(debtRow.get("rowId"))+"'";
			// Payments are matched by expense_tag equal to the debt's rowId; the returned value is
			// what is still owed on that debt.
			double remaining=DebtList.computePaidAndRemaining(expenseDatabase, expenseTag, 
					debtRow, (String)debtRow.get("amount"));
			String category=StringUtils.asString(debtRow.get("category"));
			// A debt counts as closed once nothing remains, and only closed rows get a "remaining"
			// entry.
			if(remaining<=0){
				debtRow.put("remaining", ""+remaining);
				closedDebtRows.add(debtRow);
			}else{
				unclosedDebtRows.add(debtRow);
			}
			// Income-category debts add to totalLent and all others to totalBorrowedAmount; the
			// borrowed total is later stored on each payment row as totalDebt.
			if(category.startsWith("Income")){
				totalLent=DateUtils.addAmount(totalLent,""+remaining);
			}else{
				totalBorrowedAmount=DateUtils.addAmount(totalBorrowedAmount, ""+remaining);
			}
		}
		// Appends closed debts after the open ones, so the combined list holds open debts first.
		for(int i=0;i<closedDebtRows.size();i++){
			unclosedDebtRows.add(closedDebtRows.get(i));
		}
		Resources res=context.getResources();
		StringBuffer sb=new StringBuffer();
		try{
			// The header widths (1+15+10*6+20 = 96%) match the widths every body row uses, so the
			// two separate tables line up column by column.
			sb.append("<hr><table cellpadding=2 cellspacing=2 style=border-collapse:collapse;font-family:arial width=100%>");
			sb.append("<tr>");
			sb=HtmlPageBuilder.appendCell(sb, true,"",0, "1%", "BLACK", "left");
			sb=HtmlPageBuilder.appendCell(sb, true,res.getString(R.string.payee_payer),0, "15%", "BLACK", "center");
			sb=HtmlPageBuilder.appendCell(sb, true,res.getString(R.string.account),0, "10%", "BLACK", "center");
			sb=HtmlPageBuilder.appendCell(sb, true,res.getString(R.string.amount),0, "10%", "BLACK", "center");
			sb=HtmlPageBuilder.appendCell(sb, true,res.getString(R.string.paid),0, "10%", "BLACK", "center");
			sb=HtmlPageBuilder.appendCell(sb, true,res.getString(R.string.balance),0, "10%", "BLACK", "center");
			sb=HtmlPageBuilder.appendCell(sb, true,res.getString(R.string.date),0, "10%", "BLACK", "center");
			sb=HtmlPageBuilder.appendCell(sb, true,res.getString(R.string.due_date),0, "10%", "BLACK", "center");
			sb=HtmlPageBuilder.appendCell(sb, true,res.getString(R.string.description),0, "20%", "BLACK", "center");
			
			sb.append("</tr>");
			sb.append("</table><hr>");
			sb.append("<table cellpadding=2 cellspacing=2 style=border-collapse:collapse;font-family:arial width=100%>");

			// Walks the ascending list backwards, so the most recently expensed debt is drawn
			// first.
			for(int i=debtRows.size()-1;i>=0;i--){
				Map<String,Object> dataRow=debtRows.get(i);
				String color="RED";
				String checkboxChecked="";
				String bgColor="#F0F0F0";
				
				// The id string is parsed as a double and cast to long to compare with the Long
				// list, e.g. "42" gives 42.0, then 42L.
				if(selectedRowIds!=null&&selectedRowIds.contains((long)StringUtils.parseDouble((String)dataRow.get("rowId")))){
					bgColor="#DCDCDC";
					checkboxChecked="checked";
				}
		    	// Only categories beginning with INCOME in any case are drawn green; every other
		    	// debt is red.
		    	String category=((String)dataRow.get("category")).toUpperCase();
		    	if(category.startsWith("INCOME")){
		    		color="GREEN";
		    	}
		    	double balanceAmount=0;
		    	String amountStr=(String)dataRow.get("amount");
		    	// Red amounts flip their sign for display: "150" shows as "-150.00" and "-150" as
		    	// "150.00". Green amounts are only formatted.
		    	if("RED".equalsIgnoreCase(color)){
		    		if(!amountStr.startsWith("-")){
		    			amountStr="-"+DateUtils.formatAmount(amountStr);
		    		}
		    		else{
		    			amountStr=amountStr.replace("-", "");
		    			amountStr=DateUtils.formatAmount(amountStr);
		    		}
		    	}else{
		    		amountStr=DateUtils.formatAmount(amountStr);
		    	}
				String dueDate=StringUtils.asString(dataRow.get("tag"));
				// The due date comes from the "tag" field in yyyy-MM-dd and is shown in the app's
				// date format.
				dueDate=DateUtils.convertDate("yyyy-MM-dd", ExpenseManager.dateFormat, dueDate);
				String paid=(String)dataRow.get("paid");
				if(paid==null) paid="0.00";
				// The balance uses the stored, unformatted amount rather than the display string,
				// e.g. 500 - 120 paid gives 380.0.
				balanceAmount=StringUtils.parseDouble((String)dataRow.get("amount"))-StringUtils.parseDouble(paid);

				sb.append("<tr bgcolor="+bgColor+" align=center>");

				// Worked example for id 42, selected: name=check42, onclick='selectRow(this, 42);'
				// and the checked attribute kept. When the row is not selected, checked is
				// replaced by an empty string and drops out.
				String check = "<input type=checkbox name=checkId onclick='selectRow(this, rowId);' checked>"
						.replace("checked", checkboxChecked)
						.replace("checkId", "check"+(String)dataRow.get("rowId"))
						.replace("rowId", (String)dataRow.get("rowId"));
				sb=HtmlPageBuilder.appendCell(sb, false,check, 0, "1%", "BLACK", "left");	
				String property=(String)dataRow.get("property");
				String s="";
				// The label follows the displayed sign, so a red debt stored as a positive amount
				// reads as lend and a green positive one as borrow.
				if(amountStr.startsWith("-")){
					s="<a href='javascript:submitEditForm(rowId);'>"+
				    		res.getString(R.string.lend)+": "+property+"</a>";
				}else{
					s="<a href='javascript:submitEditForm(rowId);'>"+
				    		res.getString(R.string.borrow)+": "+property+"</a>";
				}
				s=s.replace("rowId", (String)dataRow.get("rowId"));
	        	sb=HtmlPageBuilder.appendCell(sb, true, s,0, "15%", "BLACK", "center");
				sb=HtmlPageBuilder.appendCell(sb, true, (String)dataRow.get("account"),0, "10%", "BLACK", "center");
		    	sb=HtmlPageBuilder.appendCell(sb, true, amountStr,0, "10%", color, "center");
		    	sb=HtmlPageBuilder.appendCell(sb, true, paid,0, "10%", "BLACK", "center");
		    	sb=HtmlPageBuilder.appendCell(sb, true, DateUtils.formatAmount(balanceAmount),0, "10%", "BLACK", "center");
	        	sb=HtmlPageBuilder.appendCell(sb, true, (String)dataRow.get("date"),0, "10%", "BLACK", "center");
	    		sb=HtmlPageBuilder.appendCell(sb, true, dueDate, 0,"10%","BLACK","center");
				sb=HtmlPageBuilder.appendCell(sb, true, (String)dataRow.get("description"),0, "20%", "BLACK", "center");
				
				sb.append("</tr>");

				String expenseTag="expense_tag='"+dataRow.get("rowId")+"'";
				ArrayList<Map<String,Object>> dataRows=new ArrayList<Map<String,Object>>();
				// Payments for this debt are those tagged with its rowId, applied newest first.
				ExpenseAccountActivities.loadTransactions(expenseDatabase, expenseTag, dataRows,true,
						"expensed DESC");
				// running balance of the debt after each of its payments
				amountStr=(String)dataRow.get("amount");
				String category1=(String)dataRow.get("category");
				String totalPaid="";
				String amount="";
				for(int j=0;j<dataRows.size();j++){
					Map<String,Object> paymentRow=dataRows.get(j);
					amount=StringUtils.asString(paymentRow.get("amount"));
					String category2=(String)paymentRow.get("category");

					// only a payment in the opposite direction of the debt counts as paid
					if((category2.startsWith("Income")&&category1.startsWith("Income"))
							||(!category2.startsWith("Income")&&!category1.startsWith("Income"))){
					}else{
						totalPaid=""+DateUtils.addAmounts(totalPaid, amount);
						amount="-"+amount;
					}
					// Example: a 500 non-Income debt with a 120 Income payment gives totalPaid 120
					// and remaining 380.00. A same-direction payment is added unsigned and raises
					// the balance instead.
					amountStr=DateUtils.formatAmount(DateUtils.addAmounts(amountStr, amount));
					paymentRow.put("remaining", amountStr);
					paymentRow.put("paid", totalPaid);
					paymentRow.put("totalDebt", totalBorrowedAmount);
					checkboxChecked="";
					if(selectedRowIds!=null&&selectedRowIds.contains((long)StringUtils.parseDouble((String)paymentRow.get("rowId")))){
						checkboxChecked="checked";
					}
					sb.append("<tr bgcolor=#FFFFFF align=center>");
					
					String check1 = "<input type=checkbox name=checkId onclick='selectRow(this, rowId);' checked>"
					.replace("checked", checkboxChecked)
					.replace("checkId", "check"+(String)paymentRow.get("rowId"))
					.replace("rowId", (String)paymentRow.get("rowId"));
					sb=HtmlPageBuilder.appendCell(sb,false,check1, 0, "1%", "BLACK", "left");	
					property=(String)paymentRow.get("property");
					s="";
					// Here the label needs the category to equal Income exactly, ignoring case,
					// unlike the startsWith checks above.
					if("Income".equalsIgnoreCase((String)paymentRow.get("category"))){
						s=res.getString(R.string.receive)+": "+property;
					}else{
						s=res.getString(R.string.pay_debt)+": "+property;
					}
					// "parentRowId" survives the first replace because it has a capital R and
					// replace is case-sensitive. dueDate gets the raw yyyy-MM-dd tag, the format
					// buildDebtPage parses the dueDate parameter with.
					String url="<a href=javascript:submitEditPaymentForm(rowId,parentRowId,'dueDate');>"+s+"</a>";
					url=url.replace("rowId", (String)paymentRow.get("rowId"));
					url=url.replace("parentRowId", (String)dataRow.get("rowId"));
					url=url.replace("dueDate", (String)dataRow.get("tag"));

			    	sb=HtmlPageBuilder.appendCell(sb, true, url,0, "15%", "BLACK", "center");
					sb=HtmlPageBuilder.appendCell(sb, true, (String)paymentRow.get("account"),0, "10%", "BLACK", "center");
			    	// Payment amounts are shown unsigned; direction is carried by the Receive or
			    	// Pay Debt label.
			    	sb=HtmlPageBuilder.appendCell(sb, true, amount.replace("-",""),0, "10%", "BLACK", "center");
			    	sb=HtmlPageBuilder.appendCell(sb, true, totalPaid,0, "10%", "BLACK", "center");
			    	sb=HtmlPageBuilder.appendCell(sb, true, amountStr,0, "10%", "BLACK", "center");
		        	sb=HtmlPageBuilder.appendCell(sb, true, (String)paymentRow.get("date"),0, "10%", "BLACK", "center");
		    		// Payments have no due date of their own, so that cell stays empty.
		    		sb=HtmlPageBuilder.appendCell(sb, true, "", 0,"10%","BLACK","center");
					sb=HtmlPageBuilder.appendCell(sb, true, (String)paymentRow.get("description"),0, "20%", "BLACK", "center");
					sb.append("</tr>");
				}
				// The add-payment button names the opposite direction: Pay Debt for an Income
				// debt, Receive for any other.
				String label=res.getString(R.string.receive);
				if("Income".equalsIgnoreCase((String)dataRow.get("category"))){
					label=res.getString(R.string.pay_debt);
				}
				sb.append("<tr><td colspan=9>");
				String link="<a href='javascript:submitDebtPaymentForm(rowId,balance)';"+
						" style='text-decoration: none'>"
						+"<span style=font-size:70%;background-color:#67a8e8;color:#FFFFFF;padding:3px;border-radius:3px;> + "+label+"</span>&nbsp;&nbsp;</a>";
				link=link.replace("rowId", (String)dataRow.get("rowId"));
				// The balance goes in as the raw double string, e.g. 380.0; buildDebtPage uses the
				// "balance" parameter as the default amount on the debt_payment page.
				link=link.replace("balance", ""+balanceAmount);
				sb.append(link);
				sb.append("</td></tr>");
				sb.append("<tr><td colspan=9><p><hr></p></td></tr>");				
			}
			sb.append("</table>");
		}catch(Exception e){
			e.printStackTrace();
		}
		return sb.toString();
	}
    /**
     * Fills debt.html for a new debt, for editing a debt (rowId), for adding a payment
     * (page=debt_payment, tag = parent debt id, balance) or for editing a payment
     * (page=edit_debt_payment, dueDate). DateUtils is initialized first, because the date
     * conversions below depend on it.
     */
    public static String buildDebtPage(Context context, 
    			ExpenseDatabase expenseDatabase, Map <String, String> queryParams) {
	    String htmlPage="";
	    DateUtils.initialize(context, expenseDatabase);

	    try {

	        htmlPage=WebPageHandler.readAsset(context,"debt.html");

	        String accountListStr = ExpenseUtils.getSetting(context, expenseDatabase, "MY_ACCOUNT_NAMES",
	    			"Personal Expense");
	        // "$Debt" is put at index 0 so account indexes match the form's list, e.g. "Personal
	        // Expense" becomes index 1.
	        ArrayList<String> accountArray=StringUtils.split("$Debt,"+accountListStr);
	        htmlPage=htmlPage.replace("accountListStr", accountListStr);
	        
	        String expenseSubcategoryStr;
	        String payeeListStr1 = ExpenseUtils.getSetting(context, expenseDatabase,
	        		"PAYEE_LIST",
	    			StringUtils.join(ExpensePayList.defaultPayeeList, ","));
	        String payerListStr1 = ExpenseUtils.getSetting(context, expenseDatabase,
	        		"PAYER_LIST",
    				StringUtils.join(ExpensePayList.defaultPayerList, ","));
	        // Double quotes become spaces before splitting, so payee and payer names cannot break
	        // the quoted strings they are placed into.
	        String payeePayerListStr=payeeListStr1.replaceAll("\"", " ");
			payerListStr1=payerListStr1.replaceAll("\"", " ");
			ArrayList<String> payeeArray=StringUtils.split(payeePayerListStr);
			ArrayList<String> payerArray=StringUtils.split(payerListStr1);
			
			String incomeSubcategoryStr = ExpenseUtils.getSetting(context, expenseDatabase,
					"INCOME_CATEGORY_LIST",
					context.getResources().getString(R.string.income_category_list));					

			ArrayList<String> incomeSubcategoryArray=StringUtils.split(incomeSubcategoryStr);

			ArrayList<String> categoryArray=new ArrayList<String>();
			HashMap<String,ArrayList<String>> subcategoryMap=new HashMap<String,ArrayList<String>>();
			
            ExpenseBudgetAdd.loadCategories(expenseDatabase, categoryArray, subcategoryMap);
            // "Uncategorized" always leads the expense category list and so holds index 0.
            categoryArray.add(0,"Uncategorized");
            String category="";
            expenseSubcategoryStr="";
            for(int i=0;i<categoryArray.size();i++){
            	category=categoryArray.get(i);
            	if(category==null ||"".equals(category)) continue;
            	if(subcategoryMap.get(category)==null||subcategoryMap.get(category).size()==0){
            		continue;
            	}
        		// Builds entries like "Food|Lunch,Dinner;Travel|Taxi", skipping categories that
        		// have no subcategories.
        		String subcategoryStr=category+"|"+StringUtils.join(subcategoryMap.get(category),",");
        		if("".equals(expenseSubcategoryStr)){
    				expenseSubcategoryStr=subcategoryStr;
    			}else{
    				expenseSubcategoryStr+=";"+subcategoryStr;
    			}
            }

            htmlPage=htmlPage.replace("expenseSubcategoryStr", expenseSubcategoryStr);


			String frequencyListStr1 = context.getResources().getString(R.string.frequency_list);
			StringUtils.split(frequencyListStr1);

			String paymentMethodListStr2 = ExpenseUtils.getSetting(context, expenseDatabase,
					"PAYMENT_METHOD_KEY", context.getResources().getString(R.string.payment_method_list));
			ArrayList<String> paymentMethodArray2=StringUtils.split(paymentMethodListStr2);
		
			String expenseStatusListStr2 = ExpenseUtils.getSetting(context, expenseDatabase,
					"TRANSACTION_STATUS_KEY", context.getResources().getString(R.string.status_list));
			ArrayList<String> expenseStatusArray=StringUtils.split(expenseStatusListStr2);

			String reminderListStr = context.getString(R.string.reminder_list);					
			StringUtils.split(reminderListStr);


			int account_idx = ExpenseUtils.getIntSetting(context, expenseDatabase,
					"Default_Account_Index", 0);

			// New entries start as expenses; only an Income debt switches the form to income
			// below.
			String category_default="expense";

			Calendar calendar=Calendar.getInstance();
			int default_year=calendar.get(Calendar.YEAR);
			int default_month=calendar.get(Calendar.MONTH)+1;
			int default_day=calendar.get(Calendar.DAY_OF_MONTH);
			int default_hour=calendar.get(Calendar.HOUR_OF_DAY);
			int default_minute=calendar.get(Calendar.MINUTE);
			// A new debt's due date defaults to the same month and day one year ahead.
			int default_due_year=calendar.get(Calendar.YEAR)+1;
			int default_due_month=calendar.get(Calendar.MONTH)+1;
			int default_due_day=calendar.get(Calendar.DAY_OF_MONTH);
			String rowId="";
			String amount_default="",
					desc_default="",
					refnum_default="",
					tag_default="",
					tax_default="",
					payee_payer_default="",
					expense_subcategory_default="";
			int payee_payer_idx=0;
			int subcategory_idx=0;
			int category_idx=0;
			int paymentMethod_idx=0,
					status_idx=0;
			List<Long> selectedDebt=null;
			// edit an existing debt, or add a payment to the debt given by tag
	        if((queryParams.get("rowId")!=null&&!"".equals(queryParams.get("rowId")))
	        		||(queryParams.get("tag")!=null&& !"".equals(queryParams.get("tag")))){
				// On the debt_payment page the tag holds the parent debt's id, so that debt is
				// loaded instead of rowId.
				int row_id=StringUtils.parseInt(queryParams.get("rowId"));
				if("debt_payment".equals(queryParams.get("page"))){
					row_id=StringUtils.parseInt(queryParams.get("tag"));
				}
				Map<String,String> debt=ExpenseNewAccount.loadTransaction(expenseDatabase, row_id);
				if(debt!=null&&debt.size()>0){
					String account_default=debt.get("account");
					payee_payer_default=debt.get("property");
					String debtCategory=debt.get("category");
					expense_subcategory_default=debt.get("subcategory");
					String paymentMethod=debt.get("paymentMethod");
					String status_default=debt.get("status");
					// A new payment keeps the current time; an edited debt shows its own stored
					// date.
					if(!"debt_payment".equals(queryParams.get("page"))){
						calendar.setTimeInMillis((long)StringUtils.parseDouble(debt.get("dateLong")));
					}
					default_year=calendar.get(Calendar.YEAR);
					default_month=calendar.get(Calendar.MONTH)+1;
					default_day=calendar.get(Calendar.DAY_OF_MONTH);
					default_hour=calendar.get(Calendar.HOUR_OF_DAY);
					default_minute=calendar.get(Calendar.MINUTE);
					tag_default=queryParams.get("tag");
					// The debt's own tag wins over the query tag when it is not empty.
					tag_default=(debt.get("tag")!=null&&!"".equals(debt.get("tag")))?debt.get("tag"):tag_default;
					// When editing a payment, the due date comes from the dueDate parameter,
					// because the payment's tag is its parent's id, not a date.
					calendar.setTimeInMillis(DateUtils.parseDate(("edit_debt_payment".equals(queryParams.get("page"))?
							queryParams.get("dueDate"):tag_default),
							"yyyy-MM-dd", Locale.US));
					default_due_year=calendar.get(Calendar.YEAR);
					default_due_month=calendar.get(Calendar.MONTH)+1;
					default_due_day=calendar.get(Calendar.DAY_OF_MONTH);

					amount_default=debt.get("amount");
					refnum_default=debt.get("referenceNumber");
					desc_default=debt.get("description");

					tax_default=debt.get("tax");
					
					if(("debt_payment".equals(queryParams.get("page")))){
						// The payment amount defaults to the balance still owed that the table's
						// link passed in.
						amount_default=queryParams.get("balance");
						// a payment goes in the opposite direction of the debt
						if("Income".equalsIgnoreCase(debtCategory)){
							debtCategory="Uncategorized";
						}else{
							debtCategory="Income";
						}
					}
					// A payment method missing from the settings list is put first, so the index
					// found below is never -1.
					if(paymentMethodArray2.indexOf(paymentMethod)==-1){
						paymentMethodArray2.add(0, paymentMethod);
						paymentMethodListStr2=paymentMethod+","+paymentMethodListStr2;
					}
					// Expense-side debts pick from payees and the expense category list; the
					// debt's category is added if absent.
					if(!"Income".equalsIgnoreCase(debtCategory)){
						if(payeeArray.indexOf(payee_payer_default)==-1){
							payeeArray.add(0,payee_payer_default);
							payeePayerListStr=payee_payer_default+","+payeePayerListStr;
						}
						payee_payer_idx=payeeArray.indexOf(payee_payer_default);
						if(categoryArray.indexOf(debtCategory)==-1){
							categoryArray.add(0,debtCategory);
						}
						category_idx=categoryArray.indexOf(debtCategory);
						subcategory_idx=0;
					}else{
						if(payerArray.indexOf(payee_payer_default)==-1){
							payerArray.add(0,payee_payer_default);
							payerListStr1=payee_payer_default+","+payerListStr1;
						}
						payee_payer_idx=payerArray.indexOf(payee_payer_default);
						if(incomeSubcategoryArray.indexOf(expense_subcategory_default)==-1){
							incomeSubcategoryArray.add(0,expense_subcategory_default);
							incomeSubcategoryStr=expense_subcategory_default+","+incomeSubcategoryStr;
						}
						// The income subcategory index is one past its position in the list.
						subcategory_idx=incomeSubcategoryArray.indexOf(expense_subcategory_default)+1;
						expense_subcategory_default="";
						category_default="income";
						category_idx=0;
					}
					if(payee_payer_default==null||"".equals(payee_payer_default)){
						payee_payer_idx=0;
						payee_payer_default="";
					}else{
						// A non-empty payee or payer also gets one added, e.g. list position 0
						// becomes 1; an empty name selects 0.
						payee_payer_idx=payee_payer_idx+1;
					}
					
					
					if(paymentMethodArray2.indexOf(paymentMethod)==-1){
						paymentMethodArray2.add(0, paymentMethod);
						paymentMethodListStr2=paymentMethod+","+paymentMethodListStr2;
					}
					
					if(expenseStatusArray.indexOf(status_default)==-1){
						expenseStatusArray.add(0, status_default);
						expenseStatusListStr2=status_default+","+expenseStatusListStr2;
					}
					// This is -1 when the debt's account is neither "$Debt" nor a configured
					// account.
					account_idx=accountArray.indexOf(account_default);
					
					paymentMethod_idx=paymentMethodArray2.indexOf(paymentMethod);
					status_idx=expenseStatusArray.indexOf(status_default);
					tag_default=debt.get("tag");
					// On debt_payment, the tag becomes the parent debt's id, which is what
					// buildDebtTable matches payments' expense_tag against.
					tag_default=("debt_payment".equals(queryParams.get("page"))?queryParams.get("tag"):tag_default);
					rowId=queryParams.get("rowId");
					
					// The loaded row's id is passed to buildDebtTable so that its checkbox starts
					// checked.
					selectedDebt=new ArrayList<Long>();
					selectedDebt.add(Long.valueOf(StringUtils.parseInt(rowId)));
				}
			}
			htmlPage=htmlPage.replace("rowId_value", rowId);
		
			htmlPage=htmlPage.replace("accountListStr", accountListStr);

			htmlPage=htmlPage.replace("frequencyListStr", frequencyListStr1);

			htmlPage=htmlPage.replace("payeeListStr", payeePayerListStr);
			htmlPage=htmlPage.replace("payerListStr", payerListStr1);
			htmlPage=htmlPage.replace("expenseCategoryStr", StringUtils.join(categoryArray, ","));
			htmlPage=htmlPage.replace("incomeCategoryStr", incomeSubcategoryStr);
			htmlPage=htmlPage.replace("expense_subcategory_default", expense_subcategory_default);
			// replaceAll takes its first argument as a regex; these placeholder names have no
			// special characters, so they match literally.
			htmlPage=htmlPage.replaceAll("category_radio_default", category_default);
			
			htmlPage=htmlPage.replace("paymentMethodListStr", paymentMethodListStr2);
			htmlPage=htmlPage.replace("statusListStr", expenseStatusListStr2);
			htmlPage=htmlPage.replace("reminderListStr", reminderListStr);

			htmlPage=htmlPage.replaceAll("account_default_index", ""+account_idx);
			htmlPage=htmlPage.replaceAll("account_to_default_index", ""+1);
			htmlPage=htmlPage.replaceAll("payee_payer_default_index", ""+payee_payer_idx);
			// The subcategory index must be replaced before category_default_index, since that
			// name is contained in subcategory_default_index and would corrupt it.
			htmlPage=htmlPage.replaceAll("subcategory_default_index", ""+subcategory_idx);
			htmlPage=htmlPage.replaceAll("category_default_index", ""+category_idx);
			htmlPage=htmlPage.replaceAll("payment_method_default_index", ""+paymentMethod_idx);
			htmlPage=htmlPage.replaceAll("status_default_index", ""+status_idx);
			htmlPage=htmlPage.replaceAll("reminder_default_index", ""+0);
			htmlPage=htmlPage.replaceAll("reminder_time_default_index", ""+0);
			htmlPage=htmlPage.replace("payeePayer_default", payee_payer_default);
			htmlPage=htmlPage.replaceAll("frequency_default_index", ""+(0+10));

			htmlPage=htmlPage.replaceAll("default_year", ""+default_year);
			htmlPage=htmlPage.replaceAll("default_month", ""+default_month);
			htmlPage=htmlPage.replaceAll("default_day", ""+default_day);
			htmlPage=htmlPage.replaceAll("default_hour", ""+default_hour);
			htmlPage=htmlPage.replaceAll("default_minute", ""+default_minute);
			htmlPage=htmlPage.replaceAll("default_due_year", ""+default_due_year);
			htmlPage=htmlPage.replaceAll("default_due_month", ""+default_due_month);
			htmlPage=htmlPage.replaceAll("default_due_day", ""+default_due_day);
			htmlPage=htmlPage.replace("amount_default", amount_default);
			// The reference number, description and tag are HTML-escaped before insertion.
			htmlPage=htmlPage.replace("ref_num_default", TextUtils.htmlEncode(refnum_default));
			htmlPage=htmlPage.replace("description_default", TextUtils.htmlEncode(desc_default));
			htmlPage=htmlPage.replace("tag_default", TextUtils.htmlEncode(tag_default));
			htmlPage=htmlPage.replace("tax_default", tax_default);
			
			String label_lent="",label_borrow="";
			// Both payment pages relabel the two direction choices as Pay Debt and Receive instead
			// of Lend and Borrow.
			if("debt_payment".equals(queryParams.get("page"))||
					"edit_debt_payment".equals(queryParams.get("page")) ){
				label_lent=context.getString(R.string.pay_debt);
				label_borrow=context.getString(R.string.receive);
			}else{
				label_lent=context.getString(R.string.lend);		
				label_borrow=context.getString(R.string.borrow);		
			}
			
			htmlPage=htmlPage.replaceAll("label_lent", label_lent);
			htmlPage=htmlPage.replaceAll("label_borrow", label_borrow);
		    // The table goes in last, so none of the placeholder replacements above can alter text
		    // inside it, such as descriptions.
		    htmlPage=htmlPage.replace("debt_list_table", buildDebtTable(context,selectedDebt));
            
	  }catch(Exception e){
		  e.printStackTrace();
	  }
    // The page is wrapped even after an exception, leaving any placeholders not yet replaced in
    // place.
    return HtmlPageBuilder.wrapPage(context,htmlPage);
    }
	
	/**
	 * Saves the form as a '$Debt' row: it updates when q has a non-empty rowId and inserts
	 * otherwise. It returns that row id, the new id from insert, or -1 if an exception hits before
	 * an id is set.
	 */
	public static long saveDebt(Context context,ExpenseDatabase expenseDB,Map<String,String> q){
		long rowId=-1;
		try{
			String payee_payer = q.get("payee_payer_select");
			String account=q.get("account_select");
			String amountStr=q.get("amount");
			if(amountStr!=null){
				// Thousands separators are stripped, e.g. "1,250.00" becomes "1250.00"; a missing
				// or empty amount is saved as "0.00".
				amountStr=amountStr.replaceAll(",", "");
			}
			String amount=(amountStr==null||"".equals(amountStr))?"0.00":amountStr;
			String category=q.get("category_select");
			String subcategory=q.get("subcategory_select");
			String paymentMethod=q.get("payment_method_select");
			String description=q.get("description");
			String referenceNumber=q.get("ref_num");
			String status=q.get("status_select");
			Long createdTime=System.currentTimeMillis();
			// The date and time selects are joined into "yyyy-MM-dd HH:mm" and parsed with
			// Locale.US.
			long expensed=DateUtils.parseDate(q.get("year_select")+"-"+q.get("month_select")+"-"
					+q.get("day_select")+" "+q.get("hour_select")+":"
					+q.get("minute_select"), "yyyy-MM-dd HH:mm", Locale.US);
			String dueDate=DateUtils.convertDate("yyyy-MM-dd", "yyyy-MM-dd", q.get("due_year_select")+"-"+q.get("due_month_select")+"-"
					+q.get("due_day_select"));
			// A submitted tag, such as a payment's parent debt id, takes precedence; otherwise the
			// debt is tagged with its due date.
			String tag=(q.get("tag")!=null&&!"".equals(q.get("tag")))?q.get("tag"):dueDate;
			String tax=q.get("tax");
			String id=q.get("rowId");
			ContentValues values=expenseDB.createExpenseValues(account, amount, category, subcategory, paymentMethod,
					description, referenceNumber, payee_payer, status, "", tag, tax, "$Debt", "", "", expensed, createdTime);
			if(!expenseDB.isOpen()) {expenseDB.open();}
			boolean success;
			if(id!=null&&!"".equals(id)){
				rowId=(long)StringUtils.parseDouble(id);
				success=expenseDB.update("expense_report", rowId, values);
			}else{
				rowId=expenseDB.insert("expense_report", values);
				success=true;
			}
			// The data-changed flag is only set when update reports success; inserts always count
			// as success.
			if(success){
				ExpenseUtils.setDataChanged(context, success);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowId;
	}
}
