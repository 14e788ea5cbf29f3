/*
 * Collects per-account income, expense and balance totals from the expense database and builds
 * pieces of the HTML report pages. The two totalling methods follow one pattern. They work out
 * period bounds with Calendar and the first-day settings in ExpenseManager, query rows by expensed
 * time and account list, and walk the cursor. Each row's amount string is added both into a
 * per-account map inside the caller's dataMap and into running totals, which end up under the
 * "All" key. buildAccountSummaryCsv also flattens six values per listed account into one
 * comma-joined string. The HTML helpers append tables and cells into a caller's StringBuffer, and
 * wrapPage and localizeLabels put the header template and localized strings in place of
 * placeholders.
 */
package app.report;

import android.content.Context;
import android.database.Cursor;

import app.ui.DateUtils;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.ExpenseManager;
import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers only and no fields, so all state travels through the maps, buffers and database
 * helper that callers pass in.
 */
public class HtmlPageBuilder {

    /**
     * A missing key starts from 0. The amount is passed on as a string to DateUtils.addAmount.
     */
    public static void addAmount(Map<String, Double> data, String key, String amount) {
        // The key is checked before use because unboxing a null Double would throw a
        // NullPointerException. For an empty map, key "current_income" and amount "5", the base is
        // 0 and DateUtils.addAmount(0, "5") is stored under that key.
        double base = data.get(key) != null ? data.get(key) : 0D;
        base = DateUtils.addAmount(base, amount);
        data.put(key, base);
    }

    /**
     * Header cells wrap the text in bold, and other cells use it as given. Width, align and color
     * are inserted into the tag as they are passed. The same buffer is returned so callers can
     * reassign or chain it.
     */
    public static StringBuffer appendCell(StringBuffer sb, boolean header, String text, int type, String width, String color,
                                   String align) {

        if (header) {
            sb.append("<td width=" + width + " align=" + align + " nowrap><font size=1 color=" + color + "><b>" + text + "</b></font></td>");
        } else {
            sb.append("<td width=" + width + " align=" + align + " nowrap><font size=1 color=" + color + ">" + text + "</font></td>");
        }
        return sb;
    }

    /**
     * Lets absent map keys read as zero when totals are formatted or subtracted.
     */
    public static double nullToZero(Double value) {
        return value == null ? 0 : value;
    }

    /**
     * Adds per-account totals into dataMap and returns a CSV row of values. accountCondition is a
     * comma-separated list of account names or "All", and map gives a rate per account for
     * ExpenseUtils.convertAmount. For each listed account that has an entry in dataMap, the result
     * holds six values: current income, current expense, current balance, month-end income,
     * month-end expense and month-end balance. Accounts without rows and without a prior entry are
     * left out of the string.
     */
    public static String buildAccountSummaryCsv(ExpenseDatabase mDbHelper, String accountCondition, String AccountTransferConsideredForReport, HashMap<String, String> map, Map<String, Map<String, Double>> dataMap) {

        try {
            // Splits rows in two: those dated at or before this moment count as current, and later
            // ones count only toward month-end totals.
            long currentDateTime = StringUtils.nowMillis();

            //calculate historic and current period
            long monthEndTime;
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);

            // calendar3 is this month's firstDayOfMonth at the current time of day. If it is still
            // ahead of now, the current period began last month, and the month-end bound below is
            // pulled back one month.
            Calendar calendar3 = Calendar.getInstance();
            calendar3.add(Calendar.MONTH, 0);
            calendar3.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
            if (calendar3.after(Calendar.getInstance())) {
                calendar.add(Calendar.MONTH, -1);
            }
            calendar.getTimeInMillis();

            //month end balance
            calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);

            if (calendar3.after(Calendar.getInstance())) {
                calendar.add(Calendar.MONTH, -1);
            }

            monthEndTime = calendar.getTimeInMillis();

            // for all accounts the amounts are converted with the exchange rates and account transfers are left out of income and expense
            boolean convertAmounts = false;
            if("All".equalsIgnoreCase(accountCondition))
            { 
            	// Reassigning accountCondition here also changes the list split at the end, so in
            	// "All" mode the CSV covers every configured account name.
            	accountCondition = ExpenseManager.accountNames;
            	AccountTransferConsideredForReport = "YES";
            	convertAmounts = true;
            }

            // There is no lower time bound, so balances add up every row from the earliest
            // transaction up to the month end.
            String whereClause = "expensed<=" + monthEndTime + " AND account in (" + ExpenseUtils.toQuotedList(accountCondition) + ")";

            // The helper is opened if needed and closed after the query, so it is left closed on
            // return even if the caller had it open.
            if (!mDbHelper.isOpen())
                mDbHelper.open();
            Cursor cur = mDbHelper.queryExpenses(whereClause, null);
            int accountRef = -1;
            int amountRef = -1;
            int categoryRef = -1;
            int subCategoryRef = -1;
            int expensedRef = -1;
            double currentExpense = 0d;
            double currentIncome = 0d;
            double monthEndExpense = 0d;
            double monthEndIncome = 0d;
            // With a null or empty cursor all four totals stay zero, and only the "All" entry is
            // written.
            if (cur != null && cur.moveToFirst()) {

                // Column indexes are looked up once, on the first row, and reused for every row.
                accountRef = cur.getColumnIndex("account");
                amountRef = cur.getColumnIndex("amount");
                categoryRef = cur.getColumnIndex("category");
                subCategoryRef = cur.getColumnIndex("subcategory");
                expensedRef = cur.getColumnIndex("expensed");

                do {
                    String account = cur.getString(accountRef);
                    String amount = cur.getString(amountRef);
                    String category = cur.getString(categoryRef);
                    String subcategory = cur.getString(subCategoryRef);
                    long expensedDateTime = cur.getLong(expensedRef);
                    // Entries already in the caller's dataMap are added onto, not reset, so
                    // repeated calls with the same map build up sums.
                    Map<String, Double> accountData = dataMap.get(account);
                    if (accountData == null) {
                        accountData = new HashMap<String, Double>();
                        dataMap.put(account, accountData);
                    }
                    // Conversion happens only in "All" mode and only for accounts that have a rate
                    // in map. Other rows keep their stored amount.
                    if (convertAmounts && map != null && map.get(account) != null) {
                        amount = ExpenseUtils.convertAmount(amount, map.get(account));
                    }
                    // For income rows the transfer test reads the subcategory, and for other rows
                    // it reads the category. An "Income" row with subcategory "Account Transfer"
                    // and the flag "YES" is left out of the income totals but still changes both
                    // balances.
                    if ("Income".equalsIgnoreCase(category)) {
                    	if( !("Account Transfer".equalsIgnoreCase(subcategory) && "YES".equalsIgnoreCase(AccountTransferConsideredForReport)))
                    	{                    		
                    		// Rows up to now count in both current and month-end income.
                    		// Future-dated rows count only in month-end income.
                    		if (expensedDateTime <= currentDateTime) {
                    			currentIncome = DateUtils.addAmount(currentIncome, amount);
                    			addAmount(accountData, "current_income", amount);
                    			addAmount(accountData, "month_end_income", amount);
                    			monthEndIncome = DateUtils.addAmount(monthEndIncome, amount);
                    		} else {
                    			addAmount(accountData, "month_end_income", amount);
                    			monthEndIncome = DateUtils.addAmount(monthEndIncome, amount);
                    		}
                    	}
                    	// skipped account transfers still change the balance
                    	if (expensedDateTime <= currentDateTime) {
                    		addAmount(accountData, "current_balance", amount);
                    	}
                    	addAmount(accountData, "month_end_balance", amount);
                    } else {
                    	if( !("Account Transfer".equalsIgnoreCase(category) && "YES".equalsIgnoreCase(AccountTransferConsideredForReport)))
                    	{
                    		if (expensedDateTime <= currentDateTime) {
                    			currentExpense = DateUtils.addAmount(currentExpense, amount);
                    			addAmount(accountData, "current_expense", amount);
                    			addAmount(accountData, "month_end_expense", amount);
                    			monthEndExpense = DateUtils.addAmount(monthEndExpense, amount);
                    		} else {
                    			addAmount(accountData, "month_end_expense", amount);
                    			monthEndExpense = DateUtils.addAmount(monthEndExpense, amount);
                    		}
                    	}
                    	// skipped account transfers still change the balance
                    	if (expensedDateTime <= currentDateTime) {
                    		// Expenses reduce the balance by passing the amount string with a
                    		// leading minus sign to DateUtils.addAmount.
                    		addAmount(accountData, "current_balance", "-" + amount);
                    	}
                    	addAmount(accountData, "month_end_balance", "-" + amount);
                    }

                } while (cur.moveToNext());
            } else {
            	currentExpense = 0D;
                currentIncome = 0D;
                monthEndExpense = 0D;
                monthEndIncome = 0D;
            }
            if (cur != null)
                cur.close();
            mDbHelper.close();

            // An existing "All" map is reused, and its six keys are overwritten. Its balances are
            // income minus expense totals, so unlike the per-account balances they leave out
            // transfers whenever transfers are skipped.
            Map<String, Double> transferData = dataMap.get("All");
            if (transferData == null)
            	transferData = new HashMap<String, Double>();
            
            transferData.put("current_income", currentIncome);
            transferData.put("current_expense", currentExpense);
            transferData.put("current_balance", currentIncome - currentExpense);
            transferData.put("month_end_income", monthEndIncome);
            transferData.put("month_end_expense", monthEndExpense);
            transferData.put("month_end_balance", monthEndIncome - monthEndExpense);
            dataMap.put("All", transferData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<String> amounts = new ArrayList<String>();
        // Only accounts named in the condition are output. The "All" entry is written out only if
        // an account is literally named "All".
        List<String> accountList = StringUtils.split(accountCondition);
        for (int i = 0; i < accountList.size(); i++) {
            Map<String, Double> account = dataMap.get(accountList.get(i));
            if (account != null) {
                // Missing keys become zero, so an account with only expenses still shows a
                // formatted zero income.
                amounts.add(DateUtils.formatAmount(nullToZero(account.get("current_income"))));
                amounts.add(DateUtils.formatAmount(nullToZero(account.get("current_expense"))));
                amounts.add(DateUtils.formatAmount(nullToZero(account.get("current_balance"))));
                amounts.add(DateUtils.formatAmount(nullToZero(account.get("month_end_income"))));
                amounts.add(DateUtils.formatAmount(nullToZero(account.get("month_end_expense"))));
                amounts.add(DateUtils.formatAmount(nullToZero(account.get("month_end_balance"))));
            }

        }
        // Two accounts with data give twelve values, in account order and in the six-value order
        // above.
        return StringUtils.join(amounts, ",");
    }
    
    /**
     * Adds daily, weekly, monthly, yearly, current and month-end income and expense to dataMap per
     * account, and their totals under "All". Unlike buildAccountSummaryCsv, the condition is never
     * expanded, conversion runs whenever map is non-null, and "All" is always replaced by a new
     * map. The per-account balances cover only the four named periods.
     */
    public static void fillPeriodTotals( ExpenseDatabase mDbHelper, String accountCondition, String AccountTransferConsideredForReport, HashMap<String, String> map, Map<String, Map<String, Double>> dataMap ){
	    try{
	    	long currentDateTime = StringUtils.nowMillis();
	    	Calendar calendar;
    	
	    	//calculate historic and current period
	    	long startOfDayTime;
	    	long weekStartTime, weekEndTime;
	    	long monthStartTime;
	    	long yearStartTime, monthEndTime;
    	
	    	//set daily time period ( from midnight until now )
	    	calendar = Calendar.getInstance();
	    	// The daily window runs from today's midnight up to now, with both ends inclusive.
	    	calendar.set(Calendar.HOUR_OF_DAY, 0);
	    	calendar.set(Calendar.MINUTE, 0);
	    	calendar.set(Calendar.SECOND, 0);
	    	calendar.set(Calendar.MILLISECOND, 0);
	    	startOfDayTime = calendar.getTimeInMillis();
    	
	    	//set weekly calendar period
	    	calendar = Calendar.getInstance();
	    	// DAY_OF_WEEK is set to firstDayOfWeek within the current week, and if that is still
	    	// ahead of now it steps back seven days. One more day back to 23:59:59.999 gives an
	    	// exclusive start. If that day resolves to Monday and today is Wednesday, the start is
	    	// Sunday 23:59:59.999 and the end is the next Sunday 23:59:59.999.
	    	calendar.add(Calendar.DAY_OF_WEEK, 0);
	    	calendar.set(Calendar.DAY_OF_WEEK, ExpenseManager.firstDayOfWeek);
	    	if (calendar.after(Calendar.getInstance()))
	    		calendar.add(Calendar.DAY_OF_WEEK, -7);
	    	calendar.add(Calendar.DAY_OF_MONTH, -1);
	    	calendar.set(Calendar.HOUR_OF_DAY, 23);
	    	calendar.set(Calendar.MINUTE, 59);
	    	calendar.set(Calendar.SECOND, 59);
	    	calendar.set(Calendar.MILLISECOND, 999);
	    	weekStartTime = calendar.getTimeInMillis();
	    	calendar.add(Calendar.DAY_OF_WEEK, 7);
	    	calendar.set(Calendar.HOUR_OF_DAY, 23);
	    	calendar.set(Calendar.MINUTE, 59);
	    	calendar.set(Calendar.SECOND, 59);
	    	calendar.set(Calendar.MILLISECOND, 999);
	    	
	    	weekEndTime = calendar.getTimeInMillis();
	    	//set full monthly calendar period
	    	calendar = Calendar.getInstance();
	    	// monthStartTime is the last millisecond before the current month period. With
	    	// firstDayOfMonth 15 and today the 10th, it is last month's 14th at 23:59:59.999, and
	    	// monthEndTime is this month's 14th at the same time.
	    	calendar.add(Calendar.MONTH, 0);
	    	calendar.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
	    	calendar.add(Calendar.DAY_OF_MONTH, -1);
	    	calendar.set(Calendar.HOUR_OF_DAY, 23);
	    	calendar.set(Calendar.MINUTE, 59);
	    	calendar.set(Calendar.SECOND, 59);
	    	calendar.set(Calendar.MILLISECOND, 999);
	    	
	    	Calendar calendar3 = Calendar.getInstance();
	    	calendar3.add(Calendar.MONTH, 0);
	    	calendar3.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
	    	if(calendar3.after(Calendar.getInstance())) {
	    		calendar.add(Calendar.MONTH, -1);
	    	}
	    	monthStartTime = calendar.getTimeInMillis();
	    	//set monthly end calendar data
	    	calendar = Calendar.getInstance();
	    	calendar.add(Calendar.MONTH, 1);
	    	calendar.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
	    	calendar.add(Calendar.DAY_OF_MONTH, -1);
	    	calendar.set(Calendar.HOUR_OF_DAY, 23);
	    	calendar.set(Calendar.MINUTE, 59);
	    	calendar.set(Calendar.SECOND, 59);
	    	calendar.set(Calendar.MILLISECOND, 999);
	    	
	    	if(calendar3.after(Calendar.getInstance())) {
	    		calendar.add(Calendar.MONTH, -1);
	    	}
    	
	    	monthEndTime = calendar.getTimeInMillis();
    	
	    	//set yearly calendar period
	    	calendar = Calendar.getInstance();
	    	// The year starts on firstDayOfMonth of firstMonthOfYear, which is compared with
	    	// Calendar.MONTH and so must be zero-based. If today comes before that day, the
	    	// previous year is used. The bound is the last millisecond of the day before, which
	    	// makes it exclusive like the week and month bounds.
	    	calendar.set(Calendar.DAY_OF_YEAR, 1);
	    	calendar.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
	    	calendar.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
	    	if (Calendar.getInstance().get(Calendar.MONTH) < ExpenseManager.firstMonthOfYear) {
	    		calendar.add(Calendar.YEAR, -1);
	    	}
	    	if (Calendar.getInstance().get(Calendar.MONTH) == ExpenseManager.firstMonthOfYear && Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < ExpenseManager.firstDayOfMonth) {
	    		calendar.add(Calendar.YEAR, -1);
	    	}
	    	calendar.add(Calendar.DAY_OF_MONTH, -1);
	    	calendar.set(Calendar.HOUR_OF_DAY, 23);
	    	calendar.set(Calendar.MINUTE, 59);
	    	calendar.set(Calendar.SECOND, 59);
	    	calendar.set(Calendar.MILLISECOND, 999);
	    	yearStartTime = calendar.getTimeInMillis();
    	
	    	// The query covers the earlier of the week and year starts through the later of the
	    	// week and month ends. The current and month-end sums here therefore only cover rows
	    	// in that range, unlike the cumulative sums in buildAccountSummaryCsv.
	    	String whereClause = "expensed>=" + (weekStartTime < yearStartTime ? weekStartTime : yearStartTime)
	    						+ " and expensed<=" + (weekEndTime > monthEndTime ? weekEndTime : monthEndTime) + " AND account in (" + ExpenseUtils.toQuotedList(accountCondition) + ")";
    	
	    	if (!mDbHelper.isOpen())
	    		mDbHelper.open();
	    	Cursor cur = mDbHelper.queryExpenses(whereClause, null);
	    	int accountRef=-1;
	    	int amountRef=-1;
	    	int categoryRef=-1;
	    	int subCategoryRef=-1;
	    	int expensedRef=-1;
	    	double dailyExpense = 0d;
	    	double dailyIncome = 0d;
	    	double weeklyExpense = 0d;
	    	double weeklyIncome = 0d;
	    	double monthlyExpense = 0d;
	    	double monthlyIncome = 0d;
	    	double yearlyExpense = 0d;
	    	double yearlyIncome = 0d;
	    	double currentExpense = 0d;
	    	double currentIncome = 0d;
	    	double monthEndExpense = 0d;
	    	double monthEndIncome = 0d;
	    	if (cur != null && cur.moveToFirst()) {
		
	    		accountRef = cur.getColumnIndex("account");
	    		amountRef = cur.getColumnIndex("amount");
	    		categoryRef = cur.getColumnIndex("category");
	    		subCategoryRef = cur.getColumnIndex("subcategory");
	    		expensedRef = cur.getColumnIndex("expensed");
			
	    		do {
	    			String account = cur.getString(accountRef);
	    			String amount = cur.getString(amountRef);
	    			String category = cur.getString(categoryRef);
	    			String subcategory = cur.getString(subCategoryRef);
	    			long expensedDateTime = cur.getLong(expensedRef);
				
	    			// Every row is converted when map is given. An account without a rate passes
	    			// null as the rate.
	    			if (map != null)
	    			{
	    				amount = ExpenseUtils.convertAmount(amount, map.get(account));
	    			}
	    			Map<String, Double> accountData = dataMap.get(account);
	    			if (accountData == null) {
	    				accountData = new HashMap<String, Double>();
	    				dataMap.put(account, accountData);
	    			}
	    			// An "Income" row with subcategory "Account Transfer" and the flag "YES" adds
	    			// to no total at all here, and no balance is kept outside the four periods.
	    			if ("Income".equalsIgnoreCase(category)) {
	    				if( !("Account Transfer".equalsIgnoreCase(subcategory) && "YES".equalsIgnoreCase(AccountTransferConsideredForReport)))
	    				{
	    					// Only the daily lower bound is inclusive, since midnight itself is
	    					// the first moment of the day. The other starts are the previous day's
	    					// last millisecond, so a row stamped exactly at weekStartTime belongs
	    					// to the week before.
	    					if (startOfDayTime <= expensedDateTime && expensedDateTime <= currentDateTime) {
	    						dailyIncome = DateUtils.addAmount(dailyIncome, amount);
	    						addAmount(accountData, "daily_income", amount);
	    					}
	    					if (weekStartTime < expensedDateTime && expensedDateTime <= weekEndTime) {
	    						weeklyIncome = DateUtils.addAmount(weeklyIncome, amount);
	    						addAmount(accountData, "weekly_income", amount);
	    					}
	    					if (monthStartTime < expensedDateTime && expensedDateTime <= monthEndTime) {
	    						monthlyIncome = DateUtils.addAmount(monthlyIncome, amount);
	    						addAmount(accountData, "monthly_income", amount);
	    					}
	    					// Yearly totals stop at now, while weekly and monthly totals also take
	    					// in future-dated rows up to the end of their period.
	    					if (yearStartTime < expensedDateTime && expensedDateTime <= currentDateTime) {
	    						yearlyIncome = DateUtils.addAmount(yearlyIncome, amount);
	    						addAmount(accountData, "yearly_income", amount);
	    					}
	    					if (expensedDateTime <= currentDateTime) {
	    						currentIncome = DateUtils.addAmount(currentIncome, amount);
	    						addAmount(accountData, "current_income", amount);
	    					}
	    					if (expensedDateTime <= monthEndTime) {
	    						monthEndIncome = DateUtils.addAmount(monthEndIncome, amount);
	    						addAmount(accountData, "month_end_income", amount);
	    					}
	    				}
	    			} else {
	    				// Expense rows are tested by category, so a transfer recorded as an
	    				// expense is skipped only when the flag is "YES".
	    				if( !("Account Transfer".equalsIgnoreCase(category) && "YES".equalsIgnoreCase(AccountTransferConsideredForReport)))
	    				{
	    					if (startOfDayTime <= expensedDateTime && expensedDateTime <= currentDateTime) {
	    						dailyExpense = DateUtils.addAmount(dailyExpense, amount);
	    						addAmount(accountData, "daily_expense", amount);
	    					}
	    					if (weekStartTime < expensedDateTime && expensedDateTime <= weekEndTime) {
	    						weeklyExpense = DateUtils.addAmount(weeklyExpense, amount);
	    						addAmount(accountData, "weekly_expense", amount);
	    					}
	    					if (monthStartTime < expensedDateTime && expensedDateTime <= monthEndTime) {
	    						monthlyExpense = DateUtils.addAmount(monthlyExpense, amount);
	    						addAmount(accountData, "monthly_expense", amount);
	    					}
	    					if (yearStartTime < expensedDateTime && expensedDateTime <= currentDateTime) {
	    						yearlyExpense = DateUtils.addAmount(yearlyExpense, amount);
	    						addAmount(accountData, "yearly_expense", amount);
	    					}
	    					if (expensedDateTime <= currentDateTime) {
	    						currentExpense = DateUtils.addAmount(currentExpense, amount);
	    						addAmount(accountData, "current_expense", amount);
	    					}
	    					if (expensedDateTime <= monthEndTime) {
	    						monthEndExpense = DateUtils.addAmount(monthEndExpense, amount);
	    						addAmount(accountData, "month_end_expense", amount);
	    					}
	    				}
	    			}
	    			// The four balances are recomputed after every row from the stored sums, so
	    			// they always match the rows seen so far. The account map is created before
	    			// the transfer test, so an account whose rows were all skipped still gets zero
	    			// balances.
	    			accountData.put("daily_balance", nullToZero(accountData.get("daily_income"))
                        - nullToZero(accountData.get("daily_expense")));
	    			accountData.put("weekly_balance", nullToZero(accountData.get("weekly_income")) - nullToZero(accountData.get("weekly_expense")));
	    			accountData.put("monthly_balance", nullToZero(accountData.get("monthly_income"))
                        - nullToZero(accountData.get("monthly_expense")));
	    			accountData.put("yearly_balance", nullToZero(accountData.get("yearly_income"))
                        - nullToZero(accountData.get("yearly_expense")));
			
	    		} while (cur.moveToNext());
	    	}
		
	    	if (cur != null)
	    		cur.close();
	    	mDbHelper.close();
		
	    	// A fresh map replaces any "All" entry the caller had, unlike buildAccountSummaryCsv,
	    	// which reuses it.
	    	Map<String, Double> transferData = new HashMap<String, Double>();
    	
	    	transferData.put("daily_balance", dailyIncome - dailyExpense);
	    	transferData.put("daily_income", dailyIncome);
	    	transferData.put("daily_expense", dailyExpense);
	    	transferData.put("weekly_balance", weeklyIncome - weeklyExpense);
	    	transferData.put("weekly_income", weeklyIncome);
	    	transferData.put("weekly_expense", weeklyExpense);
	    	transferData.put("monthly_balance", monthlyIncome - monthlyExpense);
	    	transferData.put("monthly_income", monthlyIncome);
	    	transferData.put("monthly_expense", monthlyExpense);
	    	transferData.put("yearly_balance", yearlyIncome - yearlyExpense);
	    	transferData.put("yearly_income", yearlyIncome);
	    	transferData.put("yearly_expense", yearlyExpense);
	    	transferData.put("current_balance", currentIncome - currentExpense);
	    	transferData.put("current_income", currentIncome);
	    	transferData.put("current_expense", currentExpense);
	    	transferData.put("month_end_balance", monthEndIncome - monthEndExpense);
	    	transferData.put("month_end_income", monthEndIncome);
	    	transferData.put("month_end_expense", monthEndExpense);
	    	dataMap.put("All", transferData);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
    }

    /**
     * Writes a two-column header table, then one row per item with its "name" and amount. The
     * "expense" value is shown in red, and if it is missing or empty the "income" value is shown
     * in green. Values are cast to String, so any other type in these keys throws a
     * ClassCastException.
     */
    public static StringBuffer appendSummaryTable(Context ctx, StringBuffer sb, List<Map<String, Object>> categoryList, String header) {
        sb.append("<table bgcolor=#F0F0F0 cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%><tr>");
        // Calls toUpperCase on the header, so it must not be null.
        sb = HtmlPageBuilder.appendCell(sb, true, header.toUpperCase(), 0, "20%", "BLACK", "left");
        sb = HtmlPageBuilder.appendCell(sb, true, ctx.getResources().getString(R.string.amount).toUpperCase(), 0, "20%", "BLACK", "right");
        sb.append("</tr></table>");
        sb.append("<table cellpadding=3 cellspacing=3 style=border-collapse: collapse width=100%>");

        for (int i = 0; i < categoryList.size(); i++) {
            Map<String, Object> map = categoryList.get(i);
            // i / 2 * 2 equals i only for even indexes, so rows alternate colors. For index 3, 1 *
            // 2 = 2, so the row is white.
            sb.append("<tr bgcolor=" + ((i / 2 * 2 == i) ? "#FCF6CF" : "#FFFFFF") + " align=center>");
            String amount = (String) map.get("expense");
            String category = (String) map.get("name");
            String color = "#FF0000";
            // If both keys are missing, the amount stays null, and string concatenation writes the
            // text "null" into the cell.
            if (amount == null || "".equals(amount)) {
                amount = (String) map.get("income");
                color = "#088A08";
            }
            sb = HtmlPageBuilder.appendCell(sb, false, category, 0, "20%", "BLACK", "left");
            sb = HtmlPageBuilder.appendCell(sb, false, amount, 0, "20%", color, "right");
            sb.append("</tr>");
        }
        sb.append("</table>");

        // The trailing break keeps tables that follow in the same buffer apart.
        sb.append("<br>");
        return sb;
    }

    /**
     * Wraps a page body: the header template goes where the page names "header.html", then the
     * labels are localized.
     */
    public static String wrapPage(Context ctx, String html) {
        // String.replace swaps every literal "header.html" in the page for the asset's text before
        // the labels are localized, so placeholders inside the header get localized too.
        return localizeLabels(ctx, html.replace("header.html", WebPageHandler.readAsset(ctx, "header.html")));
    }

    /**
     * Each replaceAll runs on the output of the one before, so a placeholder that is the prefix of
     * a longer one must come after it. label_expense_category comes before label_expense, and
     * label_payee_payer before label_payee, so the longer ones are replaced whole. The localized
     * text is read as a regex replacement string, where '$' and '\' carry special meaning.
     */
    public static String localizeLabels(Context ctx, String html) {
        return html.replaceAll("label_homepage", ctx.getString(R.string.homepage))
                .replaceAll("label_add", ctx.getString(R.string.add))
                .replaceAll("label_multiple_add", ctx.getString(R.string.add_multiple))
                .replaceAll("label_activity", ctx.getString(R.string.view_account_activities))
                .replaceAll("label_summary", ctx.getString(R.string.account_summary))
                .replaceAll("label_chart", ctx.getString(R.string.chart))
                .replaceAll("label_backup", ctx.getString(R.string.backup))
                .replaceAll("label_setting_category", ctx.getString(R.string.settings))
                .replaceAll("label_select_multiple_msg", ctx.getString(R.string.select_multiple_msg))
                .replaceAll("label_expense_category", ctx.getString(R.string.expense_category))
                .replaceAll("label_income_category", ctx.getString(R.string.income_category))
                .replaceAll("label_expense", ctx.getString(R.string.expense))
                .replaceAll("label_income", ctx.getString(R.string.income))
                .replaceAll("label_account", ctx.getString(R.string.account))
                .replaceAll("label_amount", ctx.getString(R.string.amount))
                .replaceAll("label_payee_payer", ctx.getString(R.string.payee_payer))
                .replaceAll("label_category", ctx.getString(R.string.category))
                .replaceAll("label_subcategory", ctx.getString(R.string.subcategory))
                .replaceAll("label_payee", ctx.getString(R.string.payee))
                .replaceAll("label_payer", ctx.getString(R.string.payer))
                .replaceAll("label_payment_method", ctx.getString(R.string.payment_method))
                .replaceAll("label_status", ctx.getString(R.string.status))
                .replaceAll("label_ref_number", ctx.getString(R.string.ref))
                .replaceAll("label_description", ctx.getString(R.string.description))
                .replaceAll("label_tag", ctx.getString(R.string.tag))
                .replaceAll("label_add", ctx.getString(R.string.add))
                .replaceAll("label_delete", ctx.getString(R.string.delete))
                .replaceAll("label_save_new", ctx.getString(R.string.ok_new))
                .replaceAll("label_save", ctx.getString(R.string.save))
                .replaceAll("label_reset", ctx.getString(R.string.reset))
                .replaceAll("label_copy", ctx.getString(R.string.saveas))
                .replaceAll("label_date", ctx.getString(R.string.date))
                .replaceAll("label_time", ctx.getString(R.string.time))
                .replaceAll("label_tax", ctx.getString(R.string.tax_vax))
                .replaceAll("label_quantity", ctx.getString(R.string.quantity))
                .replaceAll("label_add_multiple", ctx.getString(R.string.add_multiple))
                .replaceAll("label_transfer", ctx.getString(R.string.transfer))
                .replaceAll("label_recurring", ctx.getString(R.string.schedule_repeating_transaction))
                .replaceAll("label_budget", ctx.getString(R.string.budget))
                .replaceAll("label_from_account", ctx.getString(R.string.from_acct))
                .replaceAll("label_to_account", ctx.getString(R.string.to_acct))
                .replaceAll("label_fee", ctx.getString(R.string.fee))
                .replaceAll("label_view_transaction", ctx.getString(R.string.view_transactions))
                .replaceAll("label_frequency", ctx.getString(R.string.frequency))
                .replaceAll("label_no_of_payment", ctx.getString(R.string.number_of_payment))
                .replaceAll("label_report_future_transactions", ctx.getString(R.string.report_future_transactions))
                .replaceAll("label_reminder", ctx.getString(R.string.reminder))
                .replaceAll("label_update", ctx.getString(R.string.update))
                .replaceAll("label_stop", ctx.getString(R.string.stop))
                .replaceAll("label_from_date", ctx.getString(R.string.from))
                .replaceAll("label_to_date", ctx.getString(R.string.to))
                .replaceAll("label_period", ctx.getString(R.string.period))
                .replaceAll("label_rollover_balance", ctx.getString(R.string.rollover_balance))
                .replaceAll("label_spent", ctx.getString(R.string.spent_budget))
                .replaceAll("label_remaining", ctx.getString(R.string.remaining))
                .replaceAll("label_tools", ctx.getString(R.string.tools))
                .replaceAll("label_debt", ctx.getString(R.string.debt))
                .replaceAll("label_note", ctx.getString(R.string.note))
                .replaceAll("label_1note_title", ctx.getString(R.string.note_title))
                .replaceAll("label_1note_content", ctx.getString(R.string.note_content))
                .replaceAll("label_alert_amount", ctx.getString(R.string.alert_amount))
                .replaceAll("label_due_date", ctx.getString(R.string.due_date))
                .replaceAll("label_settings_category_note", ctx.getString(R.string.settings_category_note))
                .replaceAll("label_settings_note", ctx.getString(R.string.settings_note))
                .replaceAll("label_alert_category_missing_msg", ctx.getString(R.string.alert_category_missing_msg))
                .replaceAll("label_confirm_delete", ctx.getString(R.string.delete_confirmation))
                .replaceAll("label_repeating_delete_msg", ctx.getString(R.string.delete_repeating_msg));
    }

    /**
     * Loads into incomeData one row per month (date, income, expense, and subTotal, the balance up
     * to the month's end) of the given accounts' transactions up to the end of the current month
     * period.
     */
    public static void queryMonthlyTransactions(Context ctx, ExpenseDatabase mDbHelper, String curAccount, List<Map<String, Object>> incomeData) {
        try {
            // Only the counts are compared: naming as many accounts as ExpenseManager.accountNames
            // holds is treated as "All", whichever names they are.
            if (curAccount != null && curAccount.split(",").length == ExpenseManager.accountNames.split(",").length) {
                curAccount = "All";
            }
            String whereClause = "account in (" + ExpenseUtils.toQuotedList(curAccount) + ")";
            // For "All" or an empty string, every configured account is queried, and rows with
            // "Account Transfer" in either category or subcategory are left out.
            if ("All".equalsIgnoreCase(curAccount) || "".equalsIgnoreCase(curAccount)) {
                whereClause = "(category!='Account Transfer' and subcategory!='Account Transfer') and account in (" + ExpenseUtils.toQuotedList(ExpenseManager.accountNames) + ")";
            }
            // The account column is only needed when more than one account is named. "All" is a
            // single token, so it gives false.
            boolean needAccountColumn = "".equals(curAccount) ? false : curAccount.split(",").length > 1;
            Calendar calendar = Calendar.getInstance();
            // The first day of the month is read from the stored setting with 1 as the default,
            // not from the ExpenseManager field used by the other methods.
            int firstDayOfMonth = ExpenseUtils.getIntSetting(ctx, mDbHelper, "firstDayOfMonth", 1);
            // The period ends on the day before the first day. With firstDayOfMonth 15 that is the
            // 14th. With 1 it is 0, so the current month's actual last day is used instead.
            int lastDayOfMonth = firstDayOfMonth - 1;
            if (lastDayOfMonth < 1) {
                lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            // On or after the first day the current period ends next month. With firstDayOfMonth
            // 15 and today the 20th, the bound is next month's 14th at 23:59:59.999. On the 10th
            // it is this month's 14th.
            if (calendar.get(Calendar.DAY_OF_MONTH) >= firstDayOfMonth && firstDayOfMonth!=1) {
                calendar.add(Calendar.MONTH, 1);
            }
            calendar.set(Calendar.DATE, lastDayOfMonth);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            whereClause = whereClause + " and expensed<=" + calendar.getTimeInMillis();
            // Rows up to that bound are passed in ascending time order, together with the
            // account-column flag, for ExpenseUtils.loadMonthlyBalance to fill incomeData.
            ExpenseUtils.loadMonthlyBalance(mDbHelper, whereClause, incomeData, "expensed ASC", needAccountColumn);
        } catch (Exception e) {
            // Errors are printed and swallowed, and incomeData is left with whatever had been
            // added before the failure.
            e.printStackTrace();
        }
    }
}
