package com.garvador;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.pro.R;

/**
 * The upgrade page of the free package (the drawer item "pro", hidden in com.garvador.pro): what the
 * pro edition is. The code has no purchase step.
 */
public class ProEdition extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.about_us);
		setTitle(R.string.pro_edition);
		((TextView) findViewById(R.id.text1)).setText(R.string.pro_edition);
		((TextView) findViewById(R.id.text2)).setText(R.string.pro_edition_text);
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
