/*
 * An activity for choosing the date-related settings: date display format, first day of the week,
 * first day of the month and first month of the year. onCreate reads each saved value through
 * ExpenseUtils from an ExpenseDatabase and preselects the matching item in four spinners. The OK
 * listener turns the selected positions back into values, copies them into static fields on
 * ExpenseManager, stores them under "expense_preference" and finishes with RESULT_OK. Cancel
 * finishes with RESULT_CANCELED and stores nothing.
 */
package com.garvador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.Calendar;

public class DateSettings extends AppCompatActivity{
	
	/**
	 * Holds the activity itself so that the anonymous click listeners can reach it through
	 * getContext.
	 */
	private Context context = this;
	private ExpenseDatabase prefs;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtils.applyTheme(DateSettings.this, true);
        setContentView(R.layout.date_settings);
        setTitle(R.string.date);
        prefs = new ExpenseDatabase(DateSettings.this);
        //Period Setting
        int firstMonthOfYear = ExpenseUtils.getIntSetting(context, prefs, "firstMonthOfYear", 0);
        int firstDayOfMonth = ExpenseUtils.getIntSetting(context, prefs, "firstDayOfMonth", 1);
        int firstDayOfWeek = ExpenseUtils.getIntSetting(context, prefs, "firstDayOfWeek", Calendar.getInstance().getFirstDayOfWeek());
        String dateFormat=ExpenseUtils.getSetting(context, prefs, "DATE_FORMAT", "yyyy-MM-dd");

        // Position 0 (yyyy-MM-dd) stays selected if the saved pattern starts no entry of
        // dateFormats.
        int tempDateFormatIndex=0;
        for(int i=0;i<dateFormats.length;i++)
        if(dateFormats[i].startsWith(dateFormat)){
            tempDateFormatIndex=i;
            break;
        }

      //Date format Spinner
        ArrayAdapter<String> Dateformatsadapter=new ArrayAdapter<>(this,R.layout.simple_spinner_item,dateFormats);
        Dateformatsadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner dateFormatsSpinner=(Spinner) findViewById(R.id.dateFormatsSpinner);
        dateFormatsSpinner.setAdapter(Dateformatsadapter);
        dateFormatsSpinner.setSelection(tempDateFormatIndex);

        //Week Setting
        String[] weeks = getResources().getString(R.string.week_list).split(",");
        ArrayAdapter<String> weekadapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, weeks);
        weekadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner weekSpinner = findViewById(R.id.weekSpinner);
        weekSpinner.setAdapter(weekadapter);

        if (firstDayOfWeek > weeks.length)
            firstDayOfMonth = Calendar.getInstance().getFirstDayOfWeek();
        // The stored value is 1-based, like Calendar.SUNDAY = 1, so a stored 2 selects position 1;
        // the OK handler adds the 1 back.
        weekSpinner.setSelection(firstDayOfWeek - 1);

        //Month Day Setting
        String[] days = new String[28];
        for(int id = 0; id < days.length; id++)
            days[id] = (id + 1) + "";
        ArrayAdapter<String> dayadapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item,	days);
        dayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner monthSpinner = findViewById(R.id.monthSpinner);
        monthSpinner.setAdapter(dayadapter);
        // A stored day above 28 falls back to position 0, so 15 selects position 14 and 30 selects
        // position 0.
        monthSpinner.setSelection((firstDayOfMonth > days.length ? 1 : firstDayOfMonth) - 1);

        //Year Month Setting
        String months = getResources().getString(R.string.months);
        ArrayAdapter<String> monthadapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item,	months.split(","));
        monthadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner firstMonthOfYearSpinner = findViewById(R.id.firstMonthOfYearSpinner);
        firstMonthOfYearSpinner.setAdapter(monthadapter);
        // The month is stored 0-based, so the value is used as the position directly.
        firstMonthOfYearSpinner.setSelection(firstMonthOfYear > months.split(",").length ? 0 : firstMonthOfYear);

        Button ok = (Button) findViewById(R.id.ok);
		Button cancel = (Button) findViewById(R.id.cancel);

		StringUtils.styleButton(this,ok,-1);
		StringUtils.styleButton(this,cancel,-1);

        ok.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
	        // Spinner positions map back to values: day and weekday positions are 1-based, and the
	        // month position is used as is.
	        ExpenseManager.firstDayOfMonth = monthSpinner.getSelectedItemPosition() + 1;
	        ExpenseManager.firstDayOfWeek = weekSpinner.getSelectedItemPosition() + 1;
	        ExpenseManager.firstMonthOfYear = firstMonthOfYearSpinner.getSelectedItemPosition();
	        // Each entry is a 10-character pattern, a space and a sample, so "MM.dd.yyyy" plus a
	        // space and sample text becomes "MM.dd.yyyy".
	        ExpenseManager.dateFormat = ((String) dateFormatsSpinner.getSelectedItem()).trim().substring(0, 10);
	        Context con = getContext(DateSettings.this);
	        ExpenseDatabase pref = getPrefs(DateSettings.this);
	
	        // All four values are stored as strings under the same "expense_preference" group.
	        ExpenseUtils.setPreference(con, pref, "expense_preference", "firstDayOfWeek", ExpenseManager.firstDayOfWeek + "");
	        ExpenseUtils.setPreference(con, pref, "expense_preference", "firstDayOfMonth", ExpenseManager.firstDayOfMonth + "");
	        ExpenseUtils.setPreference(con, pref, "expense_preference", "DATE_FORMAT", ExpenseManager.dateFormat);
	        ExpenseUtils.setPreference(con, pref, "expense_preference", "firstMonthOfYear", ExpenseManager.firstMonthOfYear + "");

	        // The caller gets this intent back through setResult; it names Settings as its
	        // component.
	        Intent data = new Intent(getContext(DateSettings.this), Settings.class);

	        setResult(Activity.RESULT_OK,  data);
	        finish();
        }});

		cancel.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){
				
				Intent data = new Intent(getContext(DateSettings.this), Settings.class);

                // The static ExpenseManager fields and the stored preferences are left untouched
                // on cancel.
                setResult(Activity.RESULT_CANCELED, data);
                finish();
			}});
}
	
	/**
	 * A static accessor used by the OK listener to reach the instance's ExpenseDatabase.
	 */
	static ExpenseDatabase getPrefs(DateSettings dateSettings) {
		return dateSettings.prefs;
	}
	
	static Context getContext(DateSettings dateSettings) {
		return dateSettings.context;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Treats the action bar's up button as a back press.
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Each entry is a pattern, a space, then StringUtils.formatNow with that same pattern as a
	 * sample. onCreate matches entries by their leading pattern, and the OK handler cuts the
	 * pattern back out with substring(0, 10).
	 */
	public static String[] dateFormats={
			"yyyy-MM-dd "+ StringUtils.formatNow("yyyy-MM-dd"),
			"MM-dd-yyyy "+ StringUtils.formatNow("MM-dd-yyyy"),
			"dd-MM-yyyy "+ StringUtils.formatNow("dd-MM-yyyy"),
			"yyyy/MM/dd "+ StringUtils.formatNow("yyyy/MM/dd"),
			"MM/dd/yyyy "+ StringUtils.formatNow("MM/dd/yyyy"),
			"dd/MM/yyyy "+ StringUtils.formatNow("dd/MM/yyyy"),
			"yyyy.MM.dd "+ StringUtils.formatNow("yyyy.MM.dd"),
			"MM.dd.yyyy "+ StringUtils.formatNow("MM.dd.yyyy"),
			"dd.MM.yyyy "+ StringUtils.formatNow("dd.MM.yyyy")
					};
}
