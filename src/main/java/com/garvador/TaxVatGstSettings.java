/*
 * Edits the tax/VAT/GST calculator's preferences: the number of decimal places, five plus and five
 * minus quick-percentage strings, and whether minus buttons subtract tax or take a percentage off.
 * onCreate fills the widgets from the "MY_PORTFOLIO_TITLES" preferences, using built-in defaults.
 * onPause writes every value back in one commit, so these settings persist whenever the screen
 * leaves the foreground without any explicit save. The Save button passes a list from the
 * launching intent to TaxVatGstCalculator.saveHistory, and History opens TaxVatGstHistory. The
 * back key and up navigation both finish with RESULT_OK.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.pro.R;

import java.util.List;

public class TaxVatGstSettings extends AppCompatActivity {

	/**
	 * Lets the inner listeners reach the activity through getContext.
	 */
	private Context context = this;

	static Context getContext(TaxVatGstSettings argInstance) {
		return argInstance.context;
	}

	/**
	 * Only subtractGstRadio's checked state decides the stored mode; percentOffRadio is set only
	 * when loading.
	 */
	private RadioButton subtractGstRadio;
	private RadioButton percentOffRadio;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.settings);
		setContentView(R.layout.tax_vat_gst_settings);

		SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		// The spinner position doubles as the decimal count because item i is the string of i, so
		// the default of 2 selects "2".
		String[] list1 = {"0","1","2","3","4","5"};
		ArrayAdapter<String> adp1 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, list1);
		decimalSpinner = (Spinner) findViewById(R.id.spinner);
		adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		decimalSpinner.setAdapter(adp1);
		decimalSpinner.setSelection(prefs.getInt("tax_vat_gst_decimal", 2));

		plus1Edit = (EditText) findViewById(R.id.plus1);
		plus2Edit = (EditText) findViewById(R.id.plus2);
		plus3Edit = (EditText) findViewById(R.id.plus3);
		plus4Edit = (EditText) findViewById(R.id.plus4);
		plus5Edit = (EditText) findViewById(R.id.plus5);
		minus1Edit = (EditText) findViewById(R.id.minus1);
		minus2Edit = (EditText) findViewById(R.id.minus2);
		minus3Edit = (EditText) findViewById(R.id.minus3);
		minus4Edit = (EditText) findViewById(R.id.minus4);
		minus5Edit = (EditText) findViewById(R.id.minus5);
		
		// The defaults apply only when a key has never been saved; onPause saves all ten keys.
		plus1Edit.setText(prefs.getString("plus1", "+3"));
		plus2Edit.setText(prefs.getString("plus2", "+5"));
		plus3Edit.setText(prefs.getString("plus3", "+12"));
		plus4Edit.setText(prefs.getString("plus4", "+18"));
		plus5Edit.setText(prefs.getString("plus5", "+28"));
		minus1Edit.setText(prefs.getString("minus1", "-3"));
		minus2Edit.setText(prefs.getString("minus2", "-5"));
		minus3Edit.setText(prefs.getString("minus3", "-12"));
		minus4Edit.setText(prefs.getString("minus4", "-18"));
		minus5Edit.setText(prefs.getString("minus5", "-28"));
		
		// One watcher is shared by all ten fields; apart from the re-entry flag, it holds no
		// per-field state.
		TextWatcher watcher = new TextWatcher() {
		    boolean isEdiging;
			
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {   }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count,
		            int after) {    }

		    @Override
		    public void afterTextChanged(Editable s) {
		        // s.replace below fires afterTextChanged again on the same Editable, and this flag
		        // makes that nested call return at once.
		        if(isEdiging) return;
		        isEdiging = true;
		        if (!"".equals(s.toString())) {
		        	// Non-empty text without a leading sign gets "+" prepended, even in a minus
		        	// field, so "7" becomes "+7". "-3" and "+5" pass unchanged, and empty text is
		        	// left alone so a field can be cleared.
		        	if (!s.toString().startsWith("-") && !s.toString().startsWith("+")) {
		        		s.replace(0, s.length(), "+"+s.toString());		        		
		        	}
		        }
		        isEdiging = false;
		    }
		};
		
		plus1Edit.addTextChangedListener(watcher);
		plus2Edit.addTextChangedListener(watcher);
		plus3Edit.addTextChangedListener(watcher);
		plus4Edit.addTextChangedListener(watcher);
		plus5Edit.addTextChangedListener(watcher);
		minus1Edit.addTextChangedListener(watcher);
		minus2Edit.addTextChangedListener(watcher);
		minus3Edit.addTextChangedListener(watcher);
		minus4Edit.addTextChangedListener(watcher);
		minus5Edit.addTextChangedListener(watcher);
		
		final Button saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Passes on whatever list the launching intent put under "myData"; if that extra
				// is absent, the list is null.
				List listData=(List) getIntent().getSerializableExtra("myData"); 
				TaxVatGstCalculator.saveHistory(TaxVatGstSettings.getContext(TaxVatGstSettings.this),listData); 
			}

		});

		final Button historyButton = (Button) findViewById(R.id.historyButton);
		historyButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TaxVatGstSettings.getContext(TaxVatGstSettings.this), TaxVatGstHistory.class);
				startActivity(intent);
			}

		});
		
		subtractGstRadio = (RadioButton) findViewById(R.id.rdSubtractGST);
		percentOffRadio = (RadioButton) findViewById(R.id.rdPercentOff);
		
		// Any stored value other than "GST", compared ignoring case, checks the percent-off radio;
		// onPause only ever writes back "GST" or "PERCENT".
		String selectedMode = prefs.getString("MINUS_PERCENT_MODE", "GST");
		if ("GST".equalsIgnoreCase(selectedMode)) {
			subtractGstRadio.setChecked(true);
		} else {
			percentOffRadio.setChecked(true);
		}
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with RESULT_OK and an empty intent, the same result as the up-button path
		// below.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent returnIntent = new Intent();
			this.setResult(RESULT_OK, returnIntent);
			this.finish();
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/* Handle item selection */
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent returnIntent = new Intent();
			this.setResult(RESULT_OK, returnIntent);
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Assigned in onCreate and read in onPause, which always runs after onCreate.
	 */
	private Spinner decimalSpinner;
	private EditText plus1Edit;
	private EditText plus2Edit;
	private EditText plus3Edit;
	private EditText plus4Edit;
	private EditText plus5Edit;
	private EditText minus1Edit;
	private EditText minus2Edit;
	private EditText minus3Edit;
	private EditText minus4Edit;
	private EditText minus5Edit;

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Stores the spinner position, which equals the chosen number of decimals.
		editor.putInt("tax_vat_gst_decimal",decimalSpinner.getSelectedItemPosition());
		editor.putString("plus1", plus1Edit.getText().toString());
		editor.putString("plus2", plus2Edit.getText().toString());
		editor.putString("plus3", plus3Edit.getText().toString());
		editor.putString("plus4", plus4Edit.getText().toString());
		editor.putString("plus5", plus5Edit.getText().toString());
		editor.putString("minus1", minus1Edit.getText().toString());
		editor.putString("minus2", minus2Edit.getText().toString());
		editor.putString("minus3", minus3Edit.getText().toString());
		editor.putString("minus4", minus4Edit.getText().toString());
		editor.putString("minus5", minus5Edit.getText().toString());
		
		boolean isGstChecked = subtractGstRadio.isChecked();
		String selectedValue;
		if (isGstChecked)
			selectedValue = "GST";
		else 
			selectedValue = "PERCENT";			
		editor.putString("MINUS_PERCENT_MODE", selectedValue);
		// commit writes synchronously, so the values are stored before onPause returns.
		editor.commit();
		// Hides the soft keyboard if a focused view still holds it when the screen is left.
		InputMethodManager imm =  (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm.isActive() && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		}
	}

}
