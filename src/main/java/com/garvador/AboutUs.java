/*
 * Shows the app name and its installed version name, themed like the other screens; the action-bar
 * home button closes it.
 */
package com.garvador;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.pro.R;

/** The drawer's "about" page: the app's name and version. */
public class AboutUs extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.about_us);
		setTitle(R.string.about_us);
		// Stays empty when the package lookup fails, so the version line still shows, just without
		// a number.
		String version = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.text1)).setText(R.string.app_name);
		((TextView) findViewById(R.id.text2)).setText(getString(R.string.home_version, version));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow in the action bar only finishes this screen; other items go to the default
		// handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
