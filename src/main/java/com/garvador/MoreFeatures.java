package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.pro.R;

/**
 * The drawer's "more" page (extras tabId, account): the screens no other place opens, the web
 * server and the SMS senders. Each row opens its screen with the account.
 */
public class MoreFeatures extends AppCompatActivity {

	private static final String[] SCREENS = { "com.garvador.webserver.WebserverActivity", "com.garvador.SMSMain" };
	private static final int[] TITLES = { R.string.webserver_pc, R.string.sms_message };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.listview);
		setTitle(R.string.more);

		String[] names = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			names[i] = getString(TITLES[i]);
		}
		ListView listView = findViewById(R.id.listview);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent().setClassName(MoreFeatures.this, SCREENS[position]);
				intent.putExtra("account", getIntent().getStringExtra("account"));
				startActivity(intent);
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
