/*
 * Runs a currency converter screen: two spinners pick the source and target currency, and an
 * amount field plus an optional rate field feed a forward and a reverse result line. Each
 * setupViews call re-inflates the layout, restores spinner positions saved in preferences and
 * starts a RatesLoadTask, whose background step fetches the live rate and whose UI step shows the
 * results and puts the rate in the rate field's hint. After that, edits to either field recompute
 * both lines locally through updateResultViews, which falls back to the hinted rate. Spinner
 * changes and the swap icon save positions and rebuild the screen, bookmarked pairs set and save
 * the spinners, and the OK button passes the converted amount to ExpenseNewTransaction.
 */
package com.garvador;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.Colors;
import app.ui.ExchangeRateFetcher;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CurrencyConverter extends androidx.appcompat.app.AppCompatActivity {
	
	private RatesLoadTask loadRatesTask;
	private TextView resultView = null;
	private Spinner fromSpinner;
	private Spinner toSpinner;
	/**
	 * Formatted target amount, written both by the background fetch and by the local recompute;
	 * the OK button sends it on with its grouping commas removed.
	 */
	private String convertedAmount;
	private EditText amountInput;
	private EditText rateInput;
	private TextView reverseResultView;
	/**
	 * Put back into the amount input each time setupViews rebuilds the layout, so a typed amount
	 * survives spinner changes and swaps.
	 */
	private String defaultAmount = "1";
	/**
	 * Last fetched rate, left at 0 when the fetch fails; onPostExecute reads it to decide whether
	 * to set the rate hint.
	 */
	private double exchangeRate;
	private Activity activity = this;
	/**
	 * Reverse line built on the worker thread and shown by onPostExecute; updateResultViews builds
	 * its own local copy instead.
	 */
	private String reverseText = "";
	/**
	 * Passed to every ExpenseUtils setting read and write; onCreate creates it before the first
	 * setupViews call, which reads from it.
	 */
	private ExpenseDatabase prefs;
	
	/**
	 * Runs on the AsyncTask worker thread. It fetches the live rate and stores it in exchangeRate,
	 * convertedAmount and reverseText for onPostExecute to read. Any failure leaves the result as
	 * "", the rate at 0 unless it was fetched, and the other fields at their last values.
	 */
	private String computeForwardText(){
		
		
		String r = "";
		
		try{
			// Spinner items are split on ':' and the second segment is taken as the currency code;
			// an item without a colon throws and falls into the catch.
			String from = StringUtils.nullToEmpty(fromSpinner.getSelectedItem().toString()).split(":")[1];
			String to = StringUtils.nullToEmpty(toSpinner.getSelectedItem().toString()).split(":")[1];
			String amount = amountInput.getText().toString();
						
			// Zeroed before the fetch so a throwing fetch leaves 0 here, and onPostExecute then
			// skips the hint.
			exchangeRate = 0;
			
			// The two codes are joined with no separator to form the pair passed to the fetcher.
			exchangeRate = StringUtils.parseDouble(ExchangeRateFetcher.fetchRateText(from + to));
			
			Double amtValue = StringUtils.parseDouble(amount);
			// Example: amount "2" and rate 1.5 give 3.0, formatted as "3".
			convertedAmount = CurrencyConverter.formatRate(amtValue * exchangeRate);
			
			r = amount + " " + CurrencyConverter.extractCode(fromSpinner.getSelectedItem().toString());
			
			r += " = ";
			
			r += convertedAmount + " " + CurrencyConverter.extractCode(toSpinner.getSelectedItem().toString());
			
			// The same typed amount is divided by the rate for the reverse line; with amount 2 and
			// rate 1.5 that is 1.33333 after five-digit rounding.
			String reverseAmout = CurrencyConverter.formatRate(amtValue / exchangeRate);
			
			reverseText = amount + " " + CurrencyConverter.extractCode(toSpinner.getSelectedItem().toString());
			
			reverseText += " = ";
			
			reverseText += reverseAmout + " " + CurrencyConverter.extractCode(fromSpinner.getSelectedItem().toString());
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return r;
	}
	
	/**
	 * Its background step only calls computeForwardText; the UI-thread callbacks show the loading
	 * text first and then the results.
	 */
	protected class RatesLoadTask extends AsyncTask<Context, Integer, String>{

		@Override
		protected String doInBackground(Context... params) {
			return computeForwardText();
		} 
		
		protected void onPostExecute(String result) {
        	
        	super.onPostExecute(result);
        	// onPostExecute runs on the UI thread, so the result views are only touched here and
        	// not in computeForwardText.
        	resultView.setText(result);
        	
        	if(reverseResultView != null)
        		reverseResultView.setText(reverseText);
        	
        	// spinner listeners are attached only after the first load
            fromSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The current amount is saved before setupViews re-inflates the layout and
					// replaces amountInput with a fresh view.
					defaultAmount = amountInput.getText().toString();
					// The new position is stored as a decimal string, which setupViews reads back
					// through getIntSetting.
					ExpenseUtils.setPreference(activity, prefs, "expense_preference", "FROM_CURRENCY", "" + CurrencyConverter.this.fromSpinner.getSelectedItemPosition());

					setupViews();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {					
				}
			});
            
            toSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					defaultAmount = amountInput.getText().toString();
					// Same flow as the source spinner, storing the target position under
					// TO_CURRENCY.
					ExpenseUtils.setPreference(activity, prefs, "expense_preference", "TO_CURRENCY", "" + CurrencyConverter.this.toSpinner.getSelectedItemPosition());
					
					setupViews();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
            
            if(exchangeRate != 0){
            	// The fetched rate becomes the hint, which updateResultViews uses whenever the
            	// rate field is left empty.
            	rateInput.setHint(formatRate(exchangeRate));
            }
        	
        }  

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}  
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs inside execute on the UI thread, so resultView must already be
			// bound when the task starts.
			resultView.setText(R.string.loading);
			if(reverseResultView != null)
				reverseResultView.setText(null);			
		}		
	}

	/**
	 * Recomputes both result lines from the typed amount and rate without any fetch; it is called
	 * on every text change in either input.
	 */
	private String updateResultViews(){

		String result = "";

		try{
			String amountStr = amountInput.getText().toString();
			
			String rateStr = rateInput.getText().toString();
			
			// An empty amount clears both lines and returns before any parsing.
			if("".equals(amountStr)){
				// amount cleared
				if(resultView != null){
					resultView.setText(null);
				}
				if(reverseResultView != null){
					reverseResultView.setText(null);
				}
				return "";
			}
			
			// This local variable shadows the field, so a typed rate never replaces the fetched
			// rate kept in exchangeRate.
			Double exchangeRate = null;
			
			if(rateStr == null || "".equals(rateStr)){
				// fall back to the hinted rate
				rateStr = rateInput.getHint().toString();							
			}
			
			// Example: an empty rate field with hint "1.5" parses as 1.5; any parse failure is
			// caught below and leaves the views as they were.
			exchangeRate = StringUtils.parseDouble(rateStr);
			
			Double amtValue = StringUtils.parseDouble(amountStr);
			
			convertedAmount = formatRate(amtValue * exchangeRate);			
			
			result = amountStr + " " + extractCode(fromSpinner.getSelectedItem().toString());
			
			result += " = ";
			
			result += convertedAmount + " " + extractCode(toSpinner.getSelectedItem().toString());	
			
			resultView.setText(result);
			
			String reverseAmout = formatRate(amtValue / exchangeRate);
			
			String reverseText = amountStr + " " + extractCode(toSpinner.getSelectedItem().toString());
			
			reverseText += " = ";
			
			reverseText += reverseAmout + " " + extractCode(fromSpinner.getSelectedItem().toString());
			
			reverseResultView.setText(reverseText);
			
		}catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String extractCode(String input) {
		// Null and empty input are returned unchanged; otherwise the segment after the first ':'
		// is returned.
		if(input == null || "".endsWith(input))
			return input;
		return input.split(":")[1];
	}

	/**
	 * Values below 0.000001, including zero and negatives, return "0.000001"; other values use US
	 * grouping and at most five fraction digits, so 1234.567891 becomes "1,234.56789".
	 */
	public static String formatRate(double rate){
		
		if(rate < 0.000001)
			return "0.000001";
		
		DecimalFormat format = (DecimalFormat) NumberFormat
				.getInstance(Locale.US);
		
		format.setMaximumFractionDigits(5);
		
		return format.format(rate);
	} 

	/**
	 * Rebuilds the whole screen: because setContentView inflates a new layout, every view field is
	 * looked up again and all listeners are attached anew.
	 */
	private void setupViews(){
		
		setContentView(R.layout.currency_converter);
		
		// Saved spinner positions, with defaults of 0 and 1 passed in when none is stored.
		int fromCurrency = ExpenseUtils.getIntSetting(activity, prefs, "FROM_CURRENCY", 0);
		
		int toCurrency = ExpenseUtils.getIntSetting(activity, prefs, "TO_CURRENCY", 1);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, Colors.currencies);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		fromSpinner = findViewById(R.id.fromCurrencySpinner);
		fromSpinner.setAdapter(adapter);
		fromSpinner.setSelection(fromCurrency);		

		toSpinner = findViewById(R.id.ToCurrencySpinner);
		toSpinner.setAdapter(adapter);
		toSpinner.setSelection(toCurrency);     

		amountInput = findViewById(R.id.amountInput);
		// Set before the watcher is added, so restoring the amount does not trigger a recompute.
		amountInput.setText(defaultAmount);
		
		rateInput = findViewById(R.id.exchRateInput);
		rateInput.requestFocus();
		
		TextWatcher t = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {						
				updateResultViews();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {		
			}
		};
		
		// One watcher serves both inputs; any change in either recomputes both result lines.
		amountInput.addTextChangedListener(t);
		rateInput.addTextChangedListener(t);
		
		ImageView switcher = findViewById(R.id.switcher);
		
		switcher.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// dismiss keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(amountInput.getApplicationWindowToken(), 0);					
				
				// swap selection
				ExpenseUtils.setPreference(activity, prefs, "expense_preference", "FROM_CURRENCY", 
						"" + toSpinner.getSelectedItemPosition());
				
				ExpenseUtils.setPreference(activity, prefs, "expense_preference", "TO_CURRENCY", 
						"" + fromSpinner.getSelectedItemPosition());

				
				// keep the entered amount
				defaultAmount = amountInput.getText().toString();
				
				// reload current view
				setupViews();

			}
		});
		
		Button ok = findViewById(R.id.okButton);	
		Button bookmarkButton = findViewById(R.id.bookmarkButton);		
		
		StringUtils.styleButton(this, ok, Color.WHITE);
		StringUtils.styleButton(this, bookmarkButton, Color.WHITE);		
		
		ok.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// The caller tags itself with "fromWhere"; from "tools" a new transaction screen
				// is started, otherwise the data is returned as this activity's result and it
				// finishes.
				String fromWhere = getIntent().getStringExtra("fromWhere");
				
				Intent intent = new Intent(activity, ExpenseNewTransaction.class);
				
				// strip grouping separators from the amount
				if(convertedAmount != null)
					convertedAmount = convertedAmount.replaceAll(",", "");
				
				Bundle b = new Bundle();
				b.putString("fromWhere", fromWhere);
				b.putString("amount", convertedAmount);
				b.putString("ref", amountInput.getText().toString());
				// The transaction description is the forward result line currently shown.
				b.putString("description", resultView.getText().toString());
				b.putString("account", getIntent().getStringExtra("account"));
				
				intent.putExtras(b);
				
				if("tools".equalsIgnoreCase(fromWhere)){					
					startActivity(intent);
				}else{
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		
		final LinearLayout firstRow = findViewById(R.id.bookmarkLayout);
		String pairs = ExpenseUtils.getSetting(activity, prefs, "CURRENCY_PAIR", "");
		
		// Bookmarked pairs are stored as one comma-separated string of "FROM-TO" entries; an empty
		// string yields no bookmarks.
		String[] pairItems = "".equals(pairs) ? new String[0] : pairs.split(",");

		TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.accent, tv, true);
        final int accentColor = tv.data;

		final OnClickListener onClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TextView tb = (TextView)v;				
				// The view's text is a "FROM-TO" bookmark, split on '-' and mapped back to spinner
				// indices.
				String[] s = tb.getText().toString().split("-");
				
				int from = StringUtils.currencyIndex(s[0]);
				int to = StringUtils.currencyIndex(s[1]);

            	 fromSpinner.setSelection(from);
            	 toSpinner.setSelection(to);

            	 // save selection
				 ExpenseUtils.setPreference(activity, prefs, "expense_preference", "FROM_CURRENCY", "" + fromSpinner.getSelectedItemPosition());
				 ExpenseUtils.setPreference(activity, prefs, "expense_preference", "TO_CURRENCY", "" + toSpinner.getSelectedItemPosition()); 
            	 			}
		};

		final OnLongClickListener onLongClickListener = new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				String currencyPair = ExpenseUtils.getSetting(activity, prefs, "CURRENCY_PAIR", "");
				ArrayList<String> items = StringUtils.split(currencyPair);
				String viewPair = ((TextView)v).getText().toString();

				// Confirming the dialog removes the pair from preferences and removes the view.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {									
					public void onClick(android.content.DialogInterface dialog, int which) {
						// Removes the first matching entry, rewrites the stored list and drops the
						// view from the row.
						items.remove(viewPair);

						String remaining = StringUtils.join(items, ",");
						ExpenseUtils.setPreference(activity, prefs, "expense_preference", "CURRENCY_PAIR", remaining);
						firstRow.removeView(v);
					}
				};

				String msg = activity.getResources().getString(R.string.delete_msg) + " " + viewPair;

				StringUtils.createAlertDialog(activity
						, null
						, getResources().getString(R.string.alert)
						,android.R.drawable.ic_dialog_alert
						, msg
						, getResources().getString(R.string.ok)
						, onClickListener
						, getResources().getString(R.string.cancel)
						, null).show();

				return false;
			}
		};

		for (int i = 0; i < pairItems.length; i++) {
			TextView tvT = new TextView(this);

			tvT.setText(pairItems[i]);
			tvT.setTextColor(accentColor);
			tvT.setTypeface(null, Typeface.BOLD);
			tvT.setPadding(10, 10, 10, 10);
			firstRow.addView(tvT);					
			tvT.setOnClickListener(onClickListener);
			tvT.setOnLongClickListener(onLongClickListener);

			// Large and extra-large screens use 20sp text.
			if((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
				tvT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}

		bookmarkButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {

				String currencyPair = StringUtils.nullToEmpty(fromSpinner.getSelectedItem().toString()).split(":")[1] + "-" +
	            		 StringUtils.nullToEmpty(toSpinner.getSelectedItem().toString()).split(":")[1];

				String items = ExpenseUtils.getSetting(activity, prefs, "CURRENCY_PAIR", "");

				// duplicate item found
				if(items.indexOf(currencyPair) != -1){
					return;
				} else{
					// The first pair is stored alone; later pairs are appended after a comma.
					items = "".equals(items) ? currencyPair: items + "," + currencyPair;
					ExpenseUtils.setPreference(activity, prefs, "expense_preference", "CURRENCY_PAIR", items);
				}

				TextView tv = new TextView(activity);

				tv.setText(currencyPair);
				tv.setTextColor(accentColor);
				tv.setTypeface(null, Typeface.BOLD);
				tv.setPadding(10, 10, 10, 10);
				firstRow.addView(tv);
				tv.setOnClickListener(onClickListener);
				tv.setOnLongClickListener(onLongClickListener);

			}
		});
		
		// Bound before the task starts, since onPreExecute writes to both result views.
		resultView = findViewById(R.id.converterResult);
		reverseResultView = findViewById(R.id.reverseResult);

    	loadRatesTask = new RatesLoadTask();
    	loadRatesTask.execute(this);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);			
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setupViews inflates any layout.
        ExpenseUtils.applyTheme(this, true);

        setTitle(getResources().getString(R.string.currency_converter));

        // The keyboard stays hidden on entry even though setupViews gives focus to the rate field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				
		prefs = new ExpenseDatabase(this);
		
		setupViews();

    }
	
	public boolean onCreateOptionsMenu(Menu menu) {
    	
    	super.onCreateOptionsMenu(menu);    	
    	
    	// Item id 0 is the one onOptionsItemSelected matches to show the help dialog.
    	MenuItem help = menu.add(Menu.NONE, 0, Menu.NONE, R.string.help);
    	help.setIcon(R.drawable.ic_question_mark);
    	help.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        
        case 0:

        	StringUtils.createAlertDialog(activity
        			, null
        			, getResources().getString(R.string.help)
        			,android.R.drawable.ic_dialog_alert
        			, getResources().getString(R.string.currency_converter_help)
        			, getResources().getString(R.string.ok)
        			, null
        			, null
        			, null).show();

			break;

        default:
        	return super.onOptionsItemSelected(item);
        
        // The up button in the action bar behaves like the back key.
        case android.R.id.home:

        	onBackPressed();
        	break;
        }
        
        return true;
    }

}
