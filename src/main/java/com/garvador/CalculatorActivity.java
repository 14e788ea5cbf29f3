/*
 * Lets the user type a number or arithmetic expression and evaluates it with ExpressionEvaluator.
 * The formatted value goes back to the caller as the amount extra with RESULT_OK.
 */
package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.DateUtils;
import app.ui.StringUtils;

import com.garvador.pro.R;

import math.ExpressionEvaluator;

/** Works out an amount: the amount extra is the starting expression; OK returns the result as amount. */
public class CalculatorActivity extends AppCompatActivity {

	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.calculator);
		input = (EditText) findViewById(R.id.input);
		input.setText(StringUtils.nullToEmpty(getIntent().getStringExtra("amount")));
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Commas are stripped so grouped amounts such as "1,250" parse as plain numbers.
				String expression = input.getText().toString().replace(",", "").trim();
				try {
					// Plain numbers skip the evaluator; anything else, such as "12*3", is
					// evaluated, here to 36.
					double value = StringUtils.isNumber(expression) ? Double.parseDouble(expression)
							: new ExpressionEvaluator().evaluate(expression);
					// The formatted amount loses its commas again so the caller can parse it.
					setResult(RESULT_OK, new Intent().putExtra("amount", DateUtils.formatAmount(value).replace(",", "")));
					finish();
				} catch (Exception e) {
					// Any failure keeps the screen open with a message, and no result is set.
					Toast.makeText(CalculatorActivity.this, R.string.alert_valid_number_msg, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
