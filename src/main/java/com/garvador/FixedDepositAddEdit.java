/*
 * Provides the form for creating, copying, editing and deleting a fixed-deposit entry, which is
 * stored as one row in expense_repeating plus a set of dated rows in expense_report. onCreate
 * wires the fields. Picker buttons start other activities with request codes 1 to 9, and
 * onActivityResult writes each reply back into its field; for Edit or Copy, onCreate also fills
 * the form from the stored repeating row. Saving is validated in the save button's listener. An
 * account transfer then goes through convertAndSave, which asks for an exchange rate when the two
 * accounts use different currencies. saveEntry writes the repeating row, and insertScheduleEntries
 * expands an InterestTable schedule into principal and interest report rows. The fields rowId,
 * paidCycle, nextPaymentDate, propertyValue and reminderFlag carry state from loading to saving;
 * dbHelper is opened on demand and closed at the end of each write path.
 */
package com.garvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.pro.R;

import app.ui.ExpenseDatabase;
import app.ui.DateUtils;
import app.ui.Colors;
import app.ui.StringUtils;
import app.ui.ExchangeRateFetcher;
import app.ui.ExpenseConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FixedDepositAddEdit extends AppCompatActivity {

	private Context			context	= this;
	/**
	 * Fallback account used when the intent carries no "account" extra. saveEntry overwrites it
	 * with the from-account field, so the stored row and the returned result use whatever that
	 * field shows at save time.
	 */
	private String			accountName = "Personal Expense";
	private EditText descriptionField, expenseAmountField, initialAmountField, interestRateField;	
	private EditText taxRepeatField;
	private TextView dateView, paymentMethodView, categoryView, payeeView, transferPayerView, statusView;
	private CheckBox processFutureCheckBox;
	private Spinner	frequencySpinner, reminderDateSpinner, reminderTimeSpinner, compoundingSpinner ;
	private EditText numberOfPaymentField;
	private Button saveButton;
	private ExpenseDatabase dbHelper;
	/**
	 * Replaced in onCreate by the localized reminder_list resource before the spinner is built.
	 * Whatever its length, saveEntry stores the selected position, not the text.
	 */
	private String[] reminderOptions = new String[]{ "Never", "On due date", "1 Day before due", "2 Days before due", "3 Days before due", "4 Days before due", "5 Days before due", "6 Days before due", "7 Days before due"};
	/**
	 * Twenty-four hourly labels whose position equals the hour, so a stored item id of 8 means
	 * 8:00.
	 */
	private String[] reminderTimes = new String[]{"0:00","1:00","2:00","3:00","4:00","5:00","6:00","7:00","8:00","9:00","10:00","11:00","12:00","13:00","14:00","15:00","16:00","17:00","18:00","19:00","20:00","21:00","22:00","23:00"};

	/**
	 * Paid-cycle count from the loaded row. saveEntry resets it to "0" before writing, and
	 * insertScheduleEntries then advances the stored paid_cycle once per schedule row it records.
	 */
	String paidCycle = "0";
	/**
	 * Epoch milliseconds of the next due date; loaded on edit, then recomputed for each schedule
	 * row in insertScheduleEntries.
	 */
	long nextPaymentDate = 0;
	String propertyValue = "";
	/**
	 * Primary key of the repeating row. It stays 0 for a new entry until saveEntry assigns the id
	 * returned by the insert, and it is then used to update paid_cycle for each generated row.
	 */
	long rowId = 0;
	/**
	 * Written as property2 of the repeating row: "YES" or "NO" from the checkbox, or "Reminder:"
	 * plus the creation time in milliseconds for entries opened in reminder mode.
	 */
	String reminderFlag = "NO";
	/**
	 * Untranslated compounding names. The spinner shows the localized compounding_list, but the
	 * stored property3 text and the reload lookup both use these names by position, so both lists
	 * must keep the same order.
	 */
	public static String[] compoundingOptions = new String[]{ "Daily", "Weekly", "Monthly", "Quarterly", "Semiannually", "Annually", "No Compound"};
	/**
	 * Created fresh by every buildRatePanel call. The rate task and the dialog's OK listener both
	 * read this latest instance.
	 */
	private EditText rateField;
	/**
	 * Six-letter pair of currency codes, payer first. convertAndSave must set it before
	 * buildRatePanel reads it.
	 */
	private String currencyPair;

	/**
	 * Builds the body of the exchange-rate dialog: a label naming the pair, an editable rate field
	 * and a note. When editing an entry whose payment method already holds a rate, the rate is
	 * prefilled from that text; otherwise it is fetched in the background.
	 */
	private LinearLayout buildRatePanel(final String fromWhere) {
		LinearLayout linLayout = new LinearLayout(this);   
		linLayout.setOrientation(LinearLayout.VERTICAL);
		linLayout.setPadding(5, 5, 5, 5);
		TextView rateLabel = new TextView(this);
		StringBuffer sb = new StringBuffer (currencyPair);
		// A six-letter pair such as USDEUR is shown as USD/EUR; any other length is shown
		// unchanged.
		if(sb.length() == 6) {
			sb.insert(3, '/');
		}
		rateLabel.setText(getResources().getString(R.string.currency_rate) + ": " + sb.toString());
		rateLabel.setTextSize(16);
		rateField = new EditText(this);
		rateField.setInputType(InputType.TYPE_CLASS_PHONE |InputType.TYPE_NUMBER_FLAG_DECIMAL );	
		String paymethod = paymentMethodView.getText().toString();
		// The payment method carries a stored rate as "method|PAIR=rate". For "Cash|USDEUR=0.9"
		// the text after '=' gives "0.9".
		if("Edit".equalsIgnoreCase(fromWhere) && paymethod != null && !"".equals(paymethod) && paymethod.indexOf("=") != -1 && paymethod.indexOf("|") != -1 ) {
			String rate = paymethod.substring(paymethod.indexOf("=")+1);			
			rateField.setText(rate);
		} else {
			new CurrencyRateTask().execute(this);
		}
		TextView noteLabel = new TextView(this);
		noteLabel.setText(R.string.transfer_exch_note);
		linLayout.addView(rateLabel, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		linLayout.addView(rateField, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		linLayout.addView(noteLabel, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		return linLayout;
	}
	/**
	 * Fills rateField off the main thread. It shows the loading text first, then replaces it with
	 * the fetched rate, or with an empty string if fetchRate failed.
	 */
	protected class CurrencyRateTask extends AsyncTask<Context, Integer, String> 
	{	
		@Override
		protected String doInBackground(Context... params) {			
			return fetchRate(currencyPair);
		}
		@Override
		protected void onPostExecute(String result) {						
			super.onPostExecute(result);
			rateField.setText(result);			
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			rateField.setText(R.string.loading);					
		}
	}
	/**
	 * Returns the rate text from ExchangeRateFetcher, or "" when the fetch throws, so the user
	 * must then type a rate before OK passes the number check.
	 */
	private String fetchRate(String currencyPair) {
		String rate = "";
		try {
			rate = ExchangeRateFetcher.fetchRateText(currencyPair);
		} catch (Exception e) {			
			e.printStackTrace();
		}		
		return rate;		
	}

	/**
	 * Writes the repeating row from the current form and, when that succeeds, generates its
	 * schedule rows. A success returns RESULT_OK to FixedDeposit with the account, description and
	 * list position; a failure shows an alert and keeps the form open. Any exception inside the
	 * try is turned into a failure.
	 */
	private void saveEntry(final String fromWhere) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		LayoutInflater inflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		alertbox.setView(inflater.inflate(R.layout.loading, null));
		final Dialog loadingDialog = alertbox.create();
		loadingDialog.show();

		boolean resp = false;
		// Callers reach this from the save button, the rate dialog and the menu, so the database
		// may or may not be open yet.
		if(!dbHelper.isOpen()) {
			dbHelper.open();
		}
		try {		
			String description = descriptionField.getText().toString().trim();
			String initialAmount = initialAmountField.getText().toString().trim();
			String amount = expenseAmountField.getText().toString().trim();
			String tmp = categoryView.getText().toString();
			// A category shown as "Food:Lunch" is stored as category "Food" with subcategory
			// "Lunch"; "Income" alone gives an empty subcategory.
			String[] katkul = tmp.split(":");
			String category = katkul[0];
			String subcategory = "";
			if(katkul.length > 1) {
				subcategory = katkul[1];
			}
			String paymentMethod = paymentMethodView.getText().toString();
			// Item ids equal positions for this adapter. The spinner offers two fewer options than
			// FREQUENCY_VALUES, so the index always fits.
			int spinnerValue = (int)frequencySpinner.getSelectedItemId();
			String frequencyValue = ExpenseConstants.FREQUENCY_VALUES[spinnerValue];
			String numberOfPayment =  numberOfPaymentField.getText().toString();
			// Stores the two spinner positions as "date,time". For example, "2,8" means the third
			// reminder option at 8:00, and onCreate splits it back the same way.
			String remindTime = reminderDateSpinner.getSelectedItemId() + "," +  reminderTimeSpinner.getSelectedItemId();
			String status = statusView.getText().toString();
			// In normal mode the future-transaction checkbox decides the flag. In reminder mode
			// the flag is left as loaded, or is set just below for new entries.
			if(!"YES".equalsIgnoreCase(getIntent().getStringExtra("reminder"))) {
				if(processFutureCheckBox.isChecked()) {
					reminderFlag = "YES";
				} else {
					reminderFlag = "NO";
				}
			}
			String firstExpenseDate = dateView.getText().toString();
			accountName = transferPayerView.getText().toString();

			// The first date is parsed with the app's display format in the US locale, the same
			// way the date view was filled.
			long firstExpenseDateLong = DateUtils.parseDate(firstExpenseDate, ExpenseManager.dateFormat, Locale.US);

			long nowDate = new Date().getTime();	
			this.propertyValue = payeeView.getText().toString();
			// New entries opened in reminder mode get a unique "Reminder:" flag stamped with the
			// current time; edits keep the flag read from property2.
			if(!("Edit").equalsIgnoreCase(fromWhere) && "YES".equalsIgnoreCase(getIntent().getStringExtra("reminder"))) {
				this.reminderFlag = "Reminder:" + new Date().getTime();
			}
			String selectedCompoundingOption = compoundingOptions[compoundingSpinner.getSelectedItemPosition()];
			// Packs the deposit terms into one comma-separated column. For example, a 5.5 rate,
			// Monthly compounding and a 10000 initial amount give
			// "fixedDeposit,5.5,Monthly,10000", and onCreate reads back fields 1 to 3. A rate
			// containing a comma would shift these fields.
			String property3 = "fixedDeposit," + interestRateField.getText().toString() +  "," + selectedCompoundingOption +  "," + initialAmount;
			this.paidCycle = "0";
			ContentValues values = dbHelper.createRepeatingValues(accountName, description, amount, numberOfPayment,category, subcategory, paymentMethod, frequencyValue, remindTime,  paidCycle, nextPaymentDate, firstExpenseDateLong, nowDate, propertyValue, status, reminderFlag, property3);
			// insert returns -1 on failure, which becomes resp=false. Otherwise the returned id
			// becomes rowId, which the schedule rows use.
			if(!("Edit").equalsIgnoreCase(fromWhere)) {				
				//insert
				rowId = dbHelper.insert("expense_repeating", values);	
				if(rowId == -1) {
					resp = false;
				} else {
					resp = true;
				}				
			} else {	//update				
				// Before an update, this removes generated report rows for this description under
				// any of the three prefixes, dated on or after the first expense date. The rebuilt
				// schedule then replaces them without duplicates, and rows dated earlier are kept.
				// Values pass through sqlEscapeString so they are quoted as SQL literals.
				String whereClause = "(description=" + DatabaseUtils.sqlEscapeString("Interest:" + description) + " or description=" + DatabaseUtils.sqlEscapeString("Repeating:" + description) + " or description=" + DatabaseUtils.sqlEscapeString("Transfer:" + description) + ")";
				whereClause += " and expensed>=" + firstExpenseDateLong;
				String sql = "DELETE from expense_report where " + whereClause;				
				dbHelper.execSQL(sql);  
				resp = dbHelper.update("expense_repeating", rowId, values);
			}
			if(resp) {
				// Rebuilds the dated schedule from the initial amount, the per-period amount, the
				// rate, the payment count, the compounding and the frequency, and records it
				// against rowId.
				insertScheduleEntries(InterestTable.buildTable(StringUtils.parseAmount(initialAmount), StringUtils.parseAmount(amount), StringUtils.parseAmount(interestRateField.getText().toString()), StringUtils.parseInt(numberOfPayment) , selectedCompoundingOption, frequencyValue, firstExpenseDate, null), rowId);				
			}
		} catch (Exception e) {
			resp = false;
			e.printStackTrace();
		}		
		if(resp) {			
			ExpenseUtils.setDataChanged(context, resp);
			Intent intent = new Intent(context, FixedDeposit.class);
			Bundle bundle = new Bundle();
			bundle.putString("account", accountName);
			bundle.putString("description", descriptionField.getText().toString().trim());
			bundle.putInt("position", getIntent().getIntExtra("position", 0));
			intent.putExtras(bundle);
			// -1 is Activity.RESULT_OK, so the caller treats this as a successful save.
			setResult(-1, intent);
			finish();
		} else {
			String msg = getResources().getString(R.string.alert_save_fail_msg);	
			AlertDialog alert = StringUtils.createAlertDialog(context, null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, msg, getResources().getString(R.string.ok), null, null, null);
			alert.show();
		}
		dbHelper.close();
		loadingDialog.dismiss();
	}
	
	/**
	 * Turns each schedule entry into report rows. An entry's "no" holds its date, "amount" holds
	 * the principal row and "monthly interest" holds the interest row; entries with an empty "no"
	 * are skipped. For account transfers a matching credit row is also written to the payee
	 * account. After each recorded entry, the repeating row's paid_cycle and next_payment_date are
	 * advanced. A failure in one entry is logged and the loop goes on to the next.
	 */
	private void insertScheduleEntries(List<Map<String, String>> schedule, long rowId) {
		try {
			if(!dbHelper.isOpen()) {
				dbHelper.open();
			}
			initialAmountField.getText().toString().trim();
			expenseAmountField.getText().toString().trim();
			int spinnerValue = (int)frequencySpinner.getSelectedItemId();
			String frequencyValue = ExpenseConstants.FREQUENCY_VALUES[spinnerValue];
			String firstExpenseDate = dateView.getText().toString();
			String paymentMethod = paymentMethodView.getText().toString();
			String status = statusView.getText().toString();		
			long nowDate = new Date().getTime();		
			String tmp = categoryView.getText().toString();
			String[] katkul = tmp.split(":");
			String category = katkul[0];
			String subcategory = "";
			if(katkul.length > 1) {
				subcategory = katkul[1];
			}
			// Counts recorded entries from 1. It advances only when the last tracked insert of an
			// entry succeeded, so an entry whose amounts are both zero reuses the same count.
			int count = 1;
			for (int i = 0; i < schedule.size(); i++) {
				try {
					Map<String, String> entry = schedule.get(i);
					String no = entry.get("no");
					String monthly_interest = entry.get("monthly interest");
					String balance = entry.get("amount");
					if(no != null && !"".equals(no)) {					
						long noDate = DateUtils.parseDate(no, ExpenseManager.dateFormat, Locale.US);
						// The interest date is the due date count periods after the first date.
						// With count 1 and a monthly frequency, that is one month after the first
						// date.
						String nextPaymentDateStr = DateUtils.nextDate(firstExpenseDate, frequencyValue, count + "");
						nextPaymentDate = DateUtils.parseDate(nextPaymentDateStr,  ExpenseManager.dateFormat, Locale.US);
						String payee = payeeView.getText().toString();
						String description2 = descriptionField.getText().toString().trim();
						if(!dbHelper.isOpen()) {
							dbHelper.open();
						}					
						long insertedId = -1;
						// Only the exact category "Account Transfer" takes the two-account branch;
						// every other category posts to accountName alone.
						if(!("Account Transfer").equalsIgnoreCase(tmp)) {
							if(StringUtils.parseDouble(balance) != 0) {							
								// The principal row is dated 12 hours (43,200,000 ms) after the
								// entry date and noted as position/total, such as "4/12" for the
								// fourth of twelve.
								ContentValues values = dbHelper.createExpenseValues(accountName, balance, category, subcategory, paymentMethod, "Repeating:" + description2, (i+1) + "/" + schedule.size(), payee, status, "", "", "", "", "", "", noDate + (12*60*60*1000) , nowDate);
								insertedId = dbHelper.insert("expense_report", values);							
							}
							if (StringUtils.parseDouble(monthly_interest) != 0) {
								// Interest is booked as Income:Interest, 12 hours before the
								// computed due date, so it sorts before the next principal row.
								ContentValues values = dbHelper.createExpenseValues(accountName, monthly_interest, "Income", "Interest", paymentMethod, "Interest:" + description2, (i+1) + "/" + schedule.size(), payee, status, "", "", "", "", "", "", nextPaymentDate - (12*60*60*1000) , nowDate);
								insertedId = dbHelper.insert("expense_report", values);
							}
						} else {
							// Amount credited to the destination account, converted with the stored exchange rate
							String convertedAmount = balance;
							// When the payment method holds "|PAIR=rate", the credited amount is
							// balance × rate. For example, 1000 at 0.9 gives 900; any commas in
							// the formatted result are removed so the text stays a plain number.
							if(paymentMethod != null && !"".equals(paymentMethod) && paymentMethod.indexOf("=") != -1 && paymentMethod.indexOf("|") != -1) {
								Double amountValue = new Double(balance);
								Double rate = new Double(paymentMethod.substring(paymentMethod.indexOf("=") + 1));
								convertedAmount = CurrencyConverter.formatRate(amountValue * rate);
								if(convertedAmount.indexOf(",") != -1) {
									convertedAmount = convertedAmount.replaceAll(",", "");
								}
							}
							if(StringUtils.parseDouble(balance) != 0) {
								ContentValues values = dbHelper.createExpenseValues(accountName, balance, category, subcategory, paymentMethod, "Transfer:" + description2, (i+1) + "/" + schedule.size(), payee, status, "", "", "", "", "", "", noDate + (12*60*60*1000) , nowDate);
								insertedId = dbHelper.insert("expense_report", values);
								// This mirror row credits the payee account as Income:Account
								// Transfer and records accountName as its counterpart. Its insert
								// id is not tracked, so it does not affect whether the cycle
								// advances.
								ContentValues toValues = dbHelper.createExpenseValues(payee, convertedAmount, "Income", "Account Transfer", paymentMethod, "Transfer:" + description2, (i+1) + "/" + schedule.size(), accountName, status, "", "", "", "", "", "", noDate + (12*60*60*1000) , nowDate);
								dbHelper.insert("expense_report", toValues);
							}
							if (StringUtils.parseDouble(monthly_interest) != 0) {
								// For transfers, interest is credited to the destination account
								// and not to accountName.
								ContentValues values = dbHelper.createExpenseValues(payee, monthly_interest, "Income", "Interest", paymentMethod, "Interest:" + description2, (i+1) + "/" + schedule.size(), accountName, status, "", "", "", "", "", "", nextPaymentDate - (12*60*60*1000) , nowDate);
								insertedId = dbHelper.insert("expense_report", values);
							}
						}
						if(insertedId != -1){
							// After the first recorded entry, paid_cycle=1 and next_payment_date
							// is set to the due date for count 1.
							String updateRepeatingSql = "UPDATE expense_repeating SET paid_cycle=" + count + "," + "next_payment_date"  + "=" + nextPaymentDate + " WHERE " + "_id" + "=" + rowId;
							dbHelper.execSQL(updateRepeatingSql);						
							// Leaves nextPaymentDate at the due date for the incremented count, so
							// the field matches the next cycle when the loop ends.
							nextPaymentDateStr = DateUtils.nextDate(firstExpenseDate, frequencyValue, "" + count);							
							nextPaymentDate = DateUtils.parseDate(nextPaymentDateStr,  ExpenseManager.dateFormat, Locale.US);
							count++;
							nextPaymentDateStr = DateUtils.nextDate(firstExpenseDate, frequencyValue, "" + count);
							nextPaymentDate = DateUtils.parseDate(nextPaymentDateStr,  ExpenseManager.dateFormat, Locale.US);
							ExpenseUtils.setDataChanged(context, true);
						}							
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}

		dbHelper.close();
	}

	/**
	 * Saves directly unless both accounts have a currency setting and the two settings differ. In
	 * that case it shows the rate dialog, and its OK button stores the rate inside the payment
	 * method text before calling saveEntry.
	 */
	private void convertAndSave(final String fromWhere) {
		String payeeString = payeeView.getText().toString();
		String payerString = transferPayerView.getText().toString();
		int payeeCurrency = ExpenseUtils.getIntSetting(context, dbHelper, payeeString + "_CURRENCY", -1);
		int payerCurrency = ExpenseUtils.getIntSetting(context, dbHelper, payerString + "_CURRENCY", -1);
		// -1 is the default when an account has no "_CURRENCY" setting; the entry is then saved
		// without conversion.
		if(payeeCurrency == -1 || payerCurrency == -1 || payeeCurrency == payerCurrency ) {
			saveEntry(fromWhere);
			return;
		}
		String payer = Colors.currencies[payerCurrency];
		String payee = Colors.currencies[payeeCurrency];
		// Each currency entry contributes the text after its colon, payer first, so the pair reads
		// from-currency then to-currency.
		currencyPair = payer.split(":")[1] + payee.split(":")[1];
		final String fromtarget = fromWhere;
		DialogInterface.OnClickListener savecancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String paymethod = "";
				try {
					// Only checks that the rate parses as a number. Non-numeric text shows an
					// alert and abandons this save.
					new Double(rateField.getText().toString());
				} catch (Exception e) {
					AlertDialog exchRateAlert = StringUtils.createAlertDialog(context,  null,  getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, getResources().getString(R.string.alert_valid_number_msg), getResources().getString(R.string.ok), null, null, null);
					exchRateAlert.show();
					return;
				} 			
				String paymethod2 = paymentMethodView.getText().toString();
				// An empty method becomes "|USDEUR=0.92". An existing "Cash|USDEUR=0.9" has its
				// old suffix cut at '|' and becomes "Cash|USDEUR=0.92", so only one rate is ever
				// kept.
				if(paymethod2 == null || "".equals(paymethod2)) {
					paymethod = "|" + currencyPair + "=" + rateField.getText().toString();
				} else {
					if(paymethod2.indexOf("|") != -1 ) {
						paymethod2 = paymethod2.substring(0, paymethod2.indexOf("|"));
					}
					paymethod = paymethod2 + "|" + currencyPair + "=" + rateField.getText().toString();
				}
				paymentMethodView.setText(paymethod);
				saveEntry(fromtarget);
			}
		};	
		LinearLayout layout2 = buildRatePanel(fromWhere);	
		AlertDialog convertionAlert = StringUtils.createAlertDialog(context,  layout2,  getResources().getString(R.string.currency_converter), android.R.drawable.ic_dialog_info, null, getResources().getString(R.string.ok), savecancelListener, getResources().getString(R.string.cancel), null);
		convertionAlert.show();
	}

	/**
	 * Copies a picker's reply into the field named by the request code: 1 category, 2 payment
	 * method, 3 payee, 4 amount, 5 status, 6 from-account, 7 payee account, 8 tax, 9 initial
	 * amount. Replies other than RESULT_OK leave the form unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		String category = "";
		String payee = "";
		String paymentMethod = "";
		String amount = "";
		String status = "";
		String accountCS = "";
		if(intent != null) {			
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				category = bundle.getString("category");
				payee = bundle.getString("payee");
				paymentMethod = bundle.getString("paymentMethod");
				amount = bundle.getString("amount");
				status = bundle.getString("status");
				accountCS = bundle.getString("account");
			}
		}
		switch (requestCode) {
		case 1:
			if(Activity.RESULT_OK == resultCode) {				
				categoryView.setText(category);				
			}
			break;
		case 2:
			if(Activity.RESULT_OK == resultCode) {
				paymentMethodView.setText(paymentMethod);				
			}
			break;
		case 3:
			if(Activity.RESULT_OK == resultCode) {
				payeeView.setText(payee);				
			}
			break;
		case 4:
			if(Activity.RESULT_OK == resultCode) {
				// Calculator replies are stored as positive values. A leading minus is removed,
				// and because replace removes every '-', "-250" becomes "250".
				if(amount != null && amount.trim().startsWith("-")) {
					amount = amount.replace("-", "");
				}
				expenseAmountField.setText(amount);				
			}
			break;
		case 5: 
			if(Activity.RESULT_OK == resultCode) {
				statusView.setText(status);				
			}
			break;
		case 6:
			if(Activity.RESULT_OK == resultCode) {
				transferPayerView.setText(accountCS);				
			}
			break;	
		case 7:
			if(Activity.RESULT_OK == resultCode) {
				payeeView.setText(accountCS);				
			}
			break;
		case 8:
			if(Activity.RESULT_OK == resultCode) {
				if(amount != null && amount.trim().startsWith("-")) {
					amount = amount.replace("-", "");
				}
				taxRepeatField.setText(amount);				
			}
			break;
		case 9:
			if(Activity.RESULT_OK == resultCode) {
				if(amount != null && amount.trim().startsWith("-")) {
					amount = amount.replace("-", "");
				}
				initialAmountField.setText(amount);				
			}
			break;
		default:
			break;
		}		
	}

	/**
	 * Builds the form, sets defaults (today's date, Monthly compounding, frequency position 5),
	 * attaches each picker and button, and, for Edit or Copy, loads the stored row over those
	 * defaults. The transfer checkbox is set last, from the final category.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		ExpenseUtils.applyTheme(this, true);
		setTitle(R.string.fixed_deposit);
		setContentView(R.layout.fixed_deposit_add);	
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dbHelper = new ExpenseDatabase(this);
		reminderOptions = getResources().getString(R.string.reminder_list).split(",");		
		String rowString = getIntent().getStringExtra("rowId");
		if(null != rowString) {
			// The row id arrives as a string extra; without one, rowId stays 0 and the form starts
			// as a new entry.
			rowId = new Integer(rowString).intValue();
		}
		accountName = getIntent().getStringExtra("account");
		if(accountName == null || "".equals(accountName)) {
			accountName = "Personal Expense";
		}

		ImageButton editAmount = (ImageButton)findViewById(R.id.editAmount);
		editAmount.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, CalculatorActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("amount", expenseAmountField.getText().toString());
				intent.putExtras(bundle);
				startActivityForResult(intent, 4);			
			}
		});	
		ExpenseUtils.tintButton(context , editAmount, Colors.iconColors[1]);

		ImageButton editIntialAmount = (ImageButton)findViewById(R.id.editInitialAmount);
		editIntialAmount.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, CalculatorActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("amount", initialAmountField.getText().toString());
				intent.putExtras(bundle);
				startActivityForResult(intent, 9);			
			}
		});	
		ExpenseUtils.tintButton(context , editIntialAmount, Colors.iconColors[1]);
		
		interestRateField = (EditText)findViewById(R.id.interestRate);		
		
		String[] compoptions = getResources().getString(R.string.compounding_list).split(",");    
	    ArrayAdapter<String> compadapter;
	    compadapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, compoptions);
	    compadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    compoundingSpinner = (Spinner) findViewById(R.id.compoundingSpinner);
	    compoundingSpinner.setAdapter(compadapter);    
	    compoundingSpinner.setSelection(2);// To display monthly as default compounding.
		
		ImageButton editTaxBtn = (ImageButton)findViewById(R.id.editTax);
		editTaxBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, CalculatorActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("amount", taxRepeatField.getText().toString());
				intent.putExtras(bundle);
				startActivityForResult(intent, 8);			
			}
		});
		taxRepeatField = (EditText)findViewById(R.id.expenseTaxRepeat);	 
		RelativeLayout taxPanel = (RelativeLayout)findViewById(R.id.expenseTaxLayout);
		// The tax panel is hidden only when the screen is opened for an account transfer.
		if("Account Transfer".equalsIgnoreCase(getIntent().getStringExtra("category")) ) {
			taxPanel.setVisibility(View.GONE);
		} else {
			taxPanel.setVisibility(View.VISIBLE);
		}
		ExpenseUtils.tintButton(context , editTaxBtn, Colors.iconColors[6]);

		dateView =(TextView)findViewById(R.id.datePickerRepeat);		
		ImageButton datePickerBtn = (ImageButton)findViewById(R.id.datePickerButton);
		ExpenseUtils.tintButton(context , datePickerBtn, Colors.iconColors[8]);
		SimpleDateFormat dateFormat = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);		
		String date = dateFormat.format(new Date());
		dateView.setText(date);		
		datePickerBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();	
				try {					
					DateFormat formatter = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
					if(!"".equals(dateView.getText().toString())) {
						cal.setTime(formatter.parse(dateView.getText().toString()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				DatePickerDialog dpd = new DatePickerDialog(context,  
						new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
						// DatePicker months start at 0, so month index 2 becomes "03", and day 7
						// becomes "07". The yyyy-MM-dd text is then converted to the app's display
						// format.
						int monthInt = monthOfYear+1;
						String month = monthInt+"";
						if(monthInt < 10) {
							month = "0" + month;
						}
						String day = dayOfMonth + "";
						if(dayOfMonth < 10) {
							day = "0" + day;
						}						
						dateView.setText(DateUtils.convertDate("yyyy-MM-dd" , ExpenseManager.dateFormat, year + "-" + month + "-" + day));
					}	
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) ,cal.get(Calendar.DAY_OF_MONTH));	
				// Applies the app's first weekday only on API 21 and later.
				if (Build.VERSION.SDK_INT >= 21 ) {
					dpd.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
				}		
				dpd.show();
			}
		});
		categoryView =(TextView)findViewById(R.id.categoryRepeat);	
		String categoryCS = getIntent().getStringExtra("category");
		// Income categories passed in are shown in the income color; anything else keeps the
		// field's text and uses the expense color.
		if(categoryCS != null && categoryCS.startsWith("Income")) {
			categoryView.setText(categoryCS);
			categoryView.setTextColor(Colors.incomeColor);
		}else{
			categoryView.setTextColor(Colors.expenseColor);
		}
		ImageButton editCategory = (ImageButton)findViewById(R.id.editCategory);
		editCategory.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				String catValue = categoryView.getText().toString();
				if(catValue != null && catValue.startsWith("Income")) {
					startActivityForResult(new Intent(context, ExpenseIncomeCategoryList.class), 1);	
				}else{
					startActivityForResult(new Intent(context, ExpenseCategoryExpandableList.class), 1);
				}						
			}
		});	
		ExpenseUtils.tintButton(context , editCategory, Colors.iconColors[4]);
		categoryView.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Each category change refreshes the picker button's icon to match the new category.
			public void afterTextChanged(Editable s) {
				ExpenseGroupAddEdit.setCategoryIcon(context, dbHelper, s.toString(), editCategory, R.drawable.category_32);
			}
		});

		payeeView =(TextView)findViewById(R.id.payeeRepeat);

		ImageButton editPayee = (ImageButton)findViewById(R.id.editPayee);
		editPayee.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				String categoryCS = categoryView.getText().toString();
				// For transfers the payee is a destination account chosen from the account list
				// (code 7); otherwise it is a payee (code 3) filtered by the current category.
				if(!"Account Transfer".equalsIgnoreCase(categoryCS)) { 
					Intent intent = new Intent(context, ExpensePayList.class);
					Bundle bundle = new Bundle();
					bundle.putString("categoryDisplay", categoryCS);
					intent.putExtras(bundle);
					startActivityForResult(intent, 3);
				} else {
					Intent intent = new Intent(context, ExpenseAccountList.class);			
					startActivityForResult(intent, 7);
				}
			}
		});	
		ExpenseUtils.tintButton(context , editPayee, Colors.iconColors[3]);	
		final TextView payeeLabel = (TextView)findViewById(R.id.payeeLabel);
		if(categoryCS != null && categoryCS.startsWith("Income")) {
			payeeLabel.setText(getResources().getString(R.string.payer));
		} else {
			payeeLabel.setText(getResources().getString(R.string.payee));
		}

		paymentMethodView =(TextView)findViewById(R.id.paymentMethodRepeat);

		ImageButton editPaymentMethod = (ImageButton)findViewById(R.id.editPaymentMethod);
		editPaymentMethod.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				startActivityForResult(new Intent(context, ExpensePaymentMethodList.class), 2);
			}
		});	
		ExpenseUtils.tintButton(context , editPaymentMethod, Colors.iconColors[2]);

		String[] frequencyOptions = getResources().getString(R.string.frequency_list).split(",");
		// The constant labels are used when the translated list has a different count, keeping
		// positions aligned with FREQUENCY_VALUES.
		if(frequencyOptions == null || frequencyOptions.length != ExpenseConstants.FREQUENCIES.length) {		
			frequencyOptions = ExpenseConstants.FREQUENCIES;
		} 
		// The last two frequency options are not offered for fixed deposits
		frequencyOptions = Arrays.copyOf(frequencyOptions, frequencyOptions.length-2 );
		// Positions in this adapter line up with FREQUENCY_VALUES, which saveEntry and
		// insertScheduleEntries index by item id.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, frequencyOptions);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		frequencySpinner = (Spinner) findViewById(R.id.frequencySpinnerRepeat);
		frequencySpinner.setAdapter(adapter);
		frequencySpinner.setSelection(5);		
		expenseAmountField =(EditText)findViewById(R.id.expenseAmountRepeat);
		
		initialAmountField =(EditText)findViewById(R.id.initialAmount);
		
		descriptionField = (EditText)findViewById(R.id.expenseDescriptionRepeat);
		numberOfPaymentField = (EditText)findViewById(R.id.numberOfPayment);

		ImageButton numberOfPaymentNote = (ImageButton)findViewById(R.id.NumberOfPaymentNote);
		numberOfPaymentNote.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				AlertDialog msgBox = StringUtils.createAlertDialog(context, null, getResources().getString(R.string.number_of_payment), android.R.drawable.ic_dialog_alert, getResources().getString(R.string.alert_max_number_payment_msg), getResources().getString(R.string.ok), null, null, null);
				msgBox.show();
			}
		});	
		ExpenseUtils.tintButton(context , numberOfPaymentNote, Colors.iconColors[12]);	

		processFutureCheckBox = (CheckBox)findViewById(R.id.processFutureTransaction);

		ImageButton processFutureNote = (ImageButton)findViewById(R.id.futureTransactionNote);
		processFutureNote.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				AlertDialog msgBox = StringUtils.createAlertDialog(context, null, getResources().getString(R.string.report_future_transactions), android.R.drawable.ic_dialog_alert, getResources().getString(R.string.report_future_transactions_msg), getResources().getString(R.string.ok), null, null, null);
				msgBox.show();
			}
		});	
		ExpenseUtils.tintButton(context , processFutureNote, Colors.iconColors[12]);	

		statusView =(TextView)findViewById(R.id.statusRepeat);

		ImageButton editStatus = (ImageButton)findViewById(R.id.editStatus);
		editStatus.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				Intent intent = new Intent(context, SortableItemList.class);
				Bundle bundle = new Bundle();
				bundle.putInt("default_string_resource", R.string.status_list);
				bundle.putString("saved_string_key", "TRANSACTION_STATUS_KEY");
				bundle.putString("selected_item_key", "status");
				intent.putExtras(bundle);
				startActivityForResult(intent, 5);
			}
		});	
		ExpenseUtils.tintButton(context , editStatus, Colors.iconColors[0]);

		RelativeLayout transferLayout = (RelativeLayout)findViewById(R.id.transferPayerLayout);		
		transferPayerView = (TextView)findViewById(R.id.transferPayerRepeat);
		if(categoryCS != null && "Account Transfer".equals(categoryCS)) {
			transferLayout.setVisibility(View.VISIBLE);
			categoryView.setText("Account Transfer");
			categoryView.setEnabled(false);
			editCategory.setEnabled(false);
		} else {
			transferLayout.setVisibility(View.GONE);
			categoryView.setEnabled(true);
			editCategory.setEnabled(true);
		}
		transferPayerView.setText(accountName);

		ImageButton editTransferAccount =(ImageButton)findViewById(R.id.editTransferPayer);
		editTransferAccount.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				Intent intent = new Intent(context, ExpenseAccountList.class);			
				startActivityForResult(intent, 6);
			}	
		});	
		ExpenseUtils.tintButton(context , editTransferAccount, Colors.iconColors[5]);
		final TextView fromAccountLabel = (TextView)findViewById(R.id.fromAccount);

		final CheckBox transferMode = (CheckBox)findViewById(R.id.cbTransfer);
		transferMode.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				// Checking the box switches the form to Account Transfer with from/to labels and a
				// locked category; unchecking resets the category to plain "Income" and re-enables
				// the picker. Both paths reset the from-account to accountName.
				if(transferMode.isChecked()) {
					categoryView.setText("Account Transfer");
					editCategory.setEnabled(false);
					payeeLabel.setText(R.string.to_acct);
					categoryView.setTextColor(Colors.expenseColor);
					fromAccountLabel.setText(R.string.from_acct);
				}  else {
					categoryView.setText("Income");
					editCategory.setEnabled(true);
					categoryView.setTextColor(Colors.incomeColor);
					payeeLabel.setText(R.string.payer);	
					fromAccountLabel.setText(R.string.account);
				}		
				transferPayerView.setText(accountName);
			}
		});	

		reminderDateSpinner = (Spinner) findViewById(R.id.reminderDateSpinner);  
		ArrayAdapter<String> reminderDateSpinnerArrayAdapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item, reminderOptions);
		reminderDateSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reminderDateSpinner.setAdapter(reminderDateSpinnerArrayAdapter);
		reminderDateSpinner.setSelection(0);		

		reminderTimeSpinner = (Spinner) findViewById(R.id.reminderTimeSpinner);  
		ArrayAdapter<String> reminderTimeSpinnerArrayAdapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item, reminderTimes);
		reminderTimeSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reminderTimeSpinner.setAdapter(reminderTimeSpinnerArrayAdapter);
		reminderTimeSpinner.setSelection(0);		

		// "Edit" and "Copy" decide whether the entry is loaded; "Edit" alone decides whether save
		// updates instead of inserting.
		final String fromWhere = getIntent().getStringExtra("fromWhere");	
		saveButton =(Button)findViewById(R.id.expenseSave);
		StringUtils.styleButton(this, saveButton,  -1);
		saveButton.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {	
				// Rejects the save only when both amounts are empty; either one alone is enough to
				// continue.
				if("".equals(initialAmountField.getText().toString()) && "".equals(expenseAmountField.getText().toString())) {
					AlertDialog alertFrequency = StringUtils.createAlertDialog(context, null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, getResources().getString(R.string.alert_valid_number_msg), getResources().getString(R.string.ok), null, null, null);
					alertFrequency.show();
					return;
				}
				try {
					// Each non-empty amount must parse as a double; text such as "1,000" fails and
					// stops the save.
					if(!"".equals(initialAmountField.getText().toString())) {
						new Double(initialAmountField.getText().toString());
					}
					if(!"".equals(expenseAmountField.getText().toString())) {
						new Double(expenseAmountField.getText().toString());
					}					
				} catch (Exception e) {
					AlertDialog alertExpenseAmount = StringUtils.createAlertDialog(context,  null,  getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, getResources().getString(R.string.alert_valid_number_msg), getResources().getString(R.string.ok), null, null, null);
					alertExpenseAmount.show();
					return;
				}
				try {
					// The payment count must be a number other than 0 and no greater than 1000;
					// values that do not parse show the same alert.
					int numberOfPayment = new Integer(numberOfPaymentField.getText().toString());
					if(numberOfPayment > 1000 || numberOfPayment == 0 ) {
						AlertDialog alertNumberOfPayment = StringUtils.createAlertDialog(context,  null,  getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, getResources().getString(R.string.alert_max_number_payment_msg), getResources().getString(R.string.ok), null, null, null);
						alertNumberOfPayment.show();
						return;
					}
				} catch (Exception e) {
					AlertDialog alertNumberOfPayment = StringUtils.createAlertDialog(context,  null,  getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, getResources().getString(R.string.alert_max_number_payment_msg), getResources().getString(R.string.ok), null, null, null);
					alertNumberOfPayment.show();
					return;
				}

				long dateMillis = DateUtils.parseDate(dateView.getText().toString(), ExpenseManager.dateFormat, Locale.US);
				Date firstExpenseDate = new Date(dateMillis);				

				// For the frequency at position 3, the first date must fall on day 1 or 15 of the
				// month, read with the local-time Date fields.
				if(frequencySpinner.getSelectedItemId() == 3 && firstExpenseDate.getDate() != 1 && firstExpenseDate.getDate() != 15) {
					AlertDialog alert = StringUtils.createAlertDialog(context,  null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, getResources().getString(R.string.alert_first_pay_on_msg), getResources().getString(R.string.ok), null, null, null);
					alert.show();
					return;
				}

				String description = descriptionField.getText().toString().trim();					
				// Descriptions containing an apostrophe are refused before any lookup.
				if(description != null && description.indexOf("'") != -1) {
					AlertDialog alert = StringUtils.createAlertDialog(context,  null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, getResources().getString(R.string.alert_add_msg), getResources().getString(R.string.ok), null, null, null);
					alert.show();
					return;
				}	
				// A duplicate is a repeating row with the same description in the same account;
				// transfers match on description alone because they span two accounts.
				String sql = "description=" + DatabaseUtils.sqlEscapeString(description) + " and account=" + DatabaseUtils.sqlEscapeString(StringUtils.nullToEmpty(accountName));
				if("Account Transfer".equalsIgnoreCase(categoryView.getText().toString())) {
					sql = "description=" + DatabaseUtils.sqlEscapeString(description); 
				}
				if(!dbHelper.isOpen()) {
					dbHelper.open();
				}
				List<Map<String, String>> expenses = new ArrayList<Map<String, String>>();
				DateUtils.loadRepeatingRows(context, dbHelper, sql, null, expenses);
				// A new or copied entry that duplicates an existing description gets the current
				// timestamp appended in the field. saveEntry reads the field again, so the
				// suffixed text is what gets stored.
				if(expenses.size() > 0 && !"Edit".equalsIgnoreCase(fromWhere)) {
					String newDescription = description + " " + StringUtils.formatNow(ExpenseManager.dateFormat + " HH:mm:ss");
					descriptionField.setText(newDescription);
				}
				if("Account Transfer".equalsIgnoreCase(categoryView.getText().toString())) {
					String pay = payeeView.getText().toString();					
					if(pay == null || "".equals(pay)) {								
						AlertDialog transferAccountAlert = StringUtils.createAlertDialog(context,  null,  context.getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, context.getResources().getString(R.string.alert_to_acct_msg), context.getResources().getString(R.string.ok), null, null, null);
						transferAccountAlert.show();
						return;
					}	
				}
				
				String jsonString = expenseAmountField.getText().toString().trim();
				if(jsonString != null) { 
					jsonString.replaceAll(",", "");
				}
				if("".equals(StringUtils.nullToEmpty(description))) {
					String msg = getResources().getString(R.string.alert_desc_missing_msg);	
					AlertDialog delete = StringUtils.createAlertDialog(context, null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, msg, getResources().getString(R.string.ok), null, null, null);
					delete.show();
					return;
				}
				// Transfers may need an exchange rate first; other entries save directly.
				if("Account Transfer".equalsIgnoreCase(categoryView.getText().toString())) {
					convertAndSave(fromWhere);
				} else {				
					saveEntry(fromWhere);					
				}					
			}
		});	

		Button backButton =(Button)findViewById(R.id.expenseBack);
		StringUtils.styleButton(this, backButton,  -1);
		backButton.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});	

		final Button deleteButton =(Button)findViewById(R.id.expenseDelete);
		StringUtils.styleButton(this, deleteButton,  R.drawable.button_red_selector);
		deleteButton.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {

				// "Stop" deletes the repeating row and any generated rows dated from now on, then
				// renames the remaining past rows with a " - Stopped" suffix so they stay in
				// reports but no longer match this entry's prefixes.
				DialogInterface.OnClickListener stopListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(!dbHelper.isOpen()) {
							dbHelper.open();
						}
						boolean resp = dbHelper.delete("expense_repeating", rowId); 
						String description = descriptionField.getText().toString();
						String delSql = "(description=" + DatabaseUtils.sqlEscapeString("Interest:" + description) + " or description=" + DatabaseUtils.sqlEscapeString("Repeating:" + description) + " or description=" + DatabaseUtils.sqlEscapeString("Transfer:" + description) + ")";
						delSql += " and expensed>=" + new Date().getTime();
						String sql = "DELETE from expense_report where " + delSql;				
						dbHelper.execSQL(sql);  
						// Past principal rows carry "Transfer:" for transfers and "Repeating:"
						// otherwise, so only the matching prefix is renamed here.
						String prefix = "Repeating:";
						if("Account Transfer".equals(categoryView.getText().toString())) prefix = "Transfer:";
						String whereClause = "description=" + DatabaseUtils.sqlEscapeString(prefix + descriptionField.getText().toString());
						String values = "" + prefix + descriptionField.getText().toString() + " - Stopped";
						dbHelper.updateColumn("expense_report", whereClause, "description", values);

						String istWhereClause = "description=" + DatabaseUtils.sqlEscapeString("Interest:" + descriptionField.getText().toString());
						String istValues = "Interest:" + descriptionField.getText().toString() + " - Stopped";
						dbHelper.updateColumn("expense_report", istWhereClause, "description", istValues);
						dbHelper.close();
						if(resp) {			
							ExpenseUtils.setDataChanged(context, resp);
							setResult(RESULT_OK);
							finish();
							return;
						}	
						String msg = getResources().getString(R.string.alert_delete_fail_msg);
						AlertDialog alert = StringUtils.createAlertDialog(context, null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, msg, getResources().getString(R.string.ok), null, null, null);
						alert.show();					
					}
				};
				// "Delete" removes the repeating row and every generated report row under the
				// three prefixes, whatever its date. The activity finishes only when the repeating
				// row was deleted.
				DialogInterface.OnClickListener savecancelListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(!dbHelper.isOpen()) {
							dbHelper.open();
						}
						boolean resp = dbHelper.delete("expense_repeating", rowId); 
						String description = descriptionField.getText().toString();
						String sql = "(description=" + DatabaseUtils.sqlEscapeString("Interest:" + description) + " or description=" + DatabaseUtils.sqlEscapeString("Repeating:" + description) + " or description=" + DatabaseUtils.sqlEscapeString("Transfer:" + description) + ")";
						sql = "DELETE from expense_report where " + sql;						
						dbHelper.execSQL(sql);  
						dbHelper.close();
						if(resp) {			
							ExpenseUtils.setDataChanged(context, resp);
							setResult(RESULT_OK);
							finish();
							return;
						}	
						String msg = getResources().getString(R.string.alert_delete_fail_msg);	
						AlertDialog alert = StringUtils.createAlertDialog(context, null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, msg, getResources().getString(R.string.ok), null, null, null);
						alert.show();
					}
				};

				DialogInterface.OnClickListener deleteCancelListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				};
				// setCancelable(false) forces a choice among Delete, Stop and Cancel.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getResources().getString(R.string.delete_confirmation))
				.setMessage(getResources().getString(R.string.delete_repeating_msg))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.delete), savecancelListener)
				.setNeutralButton(getResources().getString(R.string.stop), stopListener)
				.setNegativeButton(getResources().getString(R.string.cancel), deleteCancelListener);				
				AlertDialog alert = builder.show();
			}
		});	

		// Loads the row matching both rowId and accountName. If none matches, the map stays empty
		// and the fields receive nulls.
		if("Edit".equalsIgnoreCase(fromWhere) || "Copy".equalsIgnoreCase(fromWhere)) {
			String theSelection = "_id" + "=" + rowId + " and account=" + DatabaseUtils.sqlEscapeString(accountName);
			List<Map<String, String>> repeatingExpenseList = new ArrayList<Map<String,String>>();
			DateUtils.loadRepeatingRows(context, dbHelper, theSelection, null, repeatingExpenseList);
			Map<String, String> repeatingExpense = new HashMap<String, String>();	
			if(repeatingExpenseList.size() > 0) {
				repeatingExpense = repeatingExpenseList.get(0);
			}
			dateView.setText(repeatingExpense.get("firstExpenseDate"));
			categoryView.setText(repeatingExpense.get("category"));
			categoryCS = repeatingExpense.get("category");
			expenseAmountField.setText(repeatingExpense.get("amount"));
			descriptionField.setText(repeatingExpense.get("description"));
			paymentMethodView.setText(repeatingExpense.get("paymentMethod"));
			// Finds the stored frequency value's position in FREQUENCY_VALUES and uses it as the
			// spinner position; this relies on the adapter keeping the same order.
			frequencySpinner.setSelection(StringUtils.indexOf(ExpenseConstants.FREQUENCY_VALUES , repeatingExpense.get("frequencyValue")));
			numberOfPaymentField.setText(repeatingExpense.get("numberOfPayment"));
			paidCycle = repeatingExpense.get("paidCycle");
			propertyValue = repeatingExpense.get("property");
			payeeView.setText(propertyValue);			
			nextPaymentDate = StringUtils.parseLong(repeatingExpense.get("nextPaymentDateLong"));
			// The checkbox is ticked only for a stored "YES", while reminderFlag keeps the raw
			// property2 text so a "Reminder:" stamp survives an edit.
			processFutureCheckBox.setChecked("YES".equalsIgnoreCase(repeatingExpense.get("property2")));
			reminderFlag = StringUtils.nullToEmpty(repeatingExpense.get("property2"));		
			
			// Unpacks "fixedDeposit,rate,compounding,initial"; missing trailing fields leave the
			// defaults set earlier in onCreate.
			String property3Str = repeatingExpense.get("property3");		
			if(property3Str != null) {
				String[] property3St = property3Str.split(",");	
				if(property3St.length > 1) {
					interestRateField.setText(property3St[1]);
				}				
				if(property3St.length > 2) {
					List<String> compoundingList = Arrays.asList(compoundingOptions);
					int index = 1;
					// A compounding name missing from compoundingOptions selects position 1.
					if (compoundingList.indexOf(property3St[2]) != -1) index = compoundingList.indexOf(property3St[2]);					
					compoundingSpinner.setSelection(index);
				}				
				if(property3St.length > 3) {
					initialAmountField.setText(property3St[3]);
				}
			}
			
			statusView.setText(repeatingExpense.get("status"));
			try {	
				// Restores both reminder spinners from "date,time"; a null or malformed value is
				// logged and the spinners keep position 0.
				String tempRemindTime = repeatingExpense.get("remindTime");
				String[] times = tempRemindTime.split(",");
				reminderDateSpinner.setSelection(new Integer(times[0]));
				reminderTimeSpinner.setSelection(new Integer(times[1]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if("Edit".equalsIgnoreCase(fromWhere)) {
				deleteButton.setVisibility(View.VISIBLE);
			}
			int paidCycleInt = 0;
			try {
				paidCycleInt = new Integer(paidCycle);
			} catch (Exception e) {
			}
			// Once any cycle is recorded, the description is locked for edits, because save and
			// delete find the generated report rows by prefix plus this description.
			if(paidCycleInt > 0 && "Edit".equalsIgnoreCase(fromWhere)) {
				descriptionField.setEnabled(false);
			}
			if(categoryCS != null && categoryCS.startsWith("Income")) {
				payeeLabel.setText(getResources().getText(R.string.payer));
			}
			else {
				payeeLabel.setText(getResources().getText(R.string.payee));	
			}				
		}
		// Uses the category from the intent, or the loaded one after Edit or Copy, to decide the
		// transfer checkbox and the "to account" label.
		boolean transferModeFlag = false;
		if("Account Transfer".equalsIgnoreCase(categoryCS)) {
			transferPayerView.setText(accountName);
			payeeLabel.setText(R.string.to_acct);
			transferModeFlag = true;
		}
		transferMode.setChecked(transferModeFlag);
	}

	/**
	 * Adds one always-visible save action with item id 0.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);	
		MenuItem item = menu.add(0, 0 , 0, R.string.save);		
		item.setIcon(R.drawable.ic_action_accept);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		// Goes through the save button so the menu action runs the same validation.
		case 0:			
			saveButton.performClick();
			return true;
		// Opens ExpenseManager for the current account.
		case 1:
			final Intent intent = new Intent(this, ExpenseManager.class);
			Bundle bundle = new Bundle();
			bundle.putString("account", accountName);				
			intent.putExtras(bundle);
			startActivity(intent);
			return true;		
		}
		return super.onOptionsItemSelected(item);		
	}
}
