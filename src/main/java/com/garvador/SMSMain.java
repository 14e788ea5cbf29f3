package com.garvador;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The senders of the messages in the device's SMS inbox. A tap lists a sender's messages (SMSList);
 * a long press sets what its messages become: account, category, payment method and the message
 * template, a sample message with {amount} and {payee} where those stand and * for any other text.
 * The settings are kept as JSON in the setting "SMS_SENDER_" + sender.
 */
public class SMSMain extends AppCompatActivity {

	private static final Uri INBOX = Uri.parse("content://sms/inbox");
	private static final String[] SETTING_KEYS = { "account", "category", "paymentMethod", "body" };
	private static final int[] SETTING_VIEWS = { R.id.smsAccount, R.id.smsCategory, R.id.smsPaymentMethod, R.id.smsTemplate };

	private ExpenseDatabase db;

	public static Map<String, String> getSenderSettings(Context context, ExpenseDatabase db, String sender) {
		Map<String, String> settings = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(ExpenseUtils.getSetting(context, db, "SMS_SENDER_" + sender, "{}"));
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				settings.put(key, json.getString(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return settings;
	}

	/** The sender's messages in the inbox, newest first, at most limit of them (-1: all): date (ms) and body. */
	public static List<Map<String, String>> getMessages(Context context, String sender, long limit) {
		List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
		Cursor cursor = context.getContentResolver().query(INBOX, new String[] { "date", "body" }, "address=?",
				new String[] { sender }, "date DESC");
		if (cursor == null) {
			return messages;
		}
		while (cursor.moveToNext() && (limit < 0 || messages.size() < limit)) {
			Map<String, String> message = new HashMap<String, String>();
			message.put("date", cursor.getString(0));
			message.put("body", cursor.getString(1));
			messages.add(message);
		}
		cursor.close();
		return messages;
	}

	/** The amount (without grouping) and payee that the template finds in the body; "" when it does not match. */
	public static Map<String, String> parseMessage(String template, String body, Context context) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("amount", "");
		data.put("payee", "");
		List<String> names = new ArrayList<String>();
		StringBuilder regex = new StringBuilder();
		Matcher marks = Pattern.compile("\\{(amount|payee)\\}|\\*").matcher(template.trim());
		int last = 0;
		while (marks.find()) {
			regex.append(Pattern.quote(template.trim().substring(last, marks.start())));
			if (marks.group(1) == null) {
				regex.append(".*?");
			} else {
				names.add(marks.group(1));
				regex.append("amount".equals(marks.group(1)) ? "([0-9][0-9,]*(?:\\.[0-9]+)?)" : "(.+?)");
			}
			last = marks.end();
		}
		regex.append(Pattern.quote(template.trim().substring(last)));
		Matcher match = Pattern.compile(regex.toString(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(body.trim());
		if (match.matches()) {
			for (int i = 0; i < names.size(); i++) {
				data.put(names.get(i), match.group(i + 1).replace(",", "").trim());
			}
		}
		return data;
	}

	/**
	 * Records as transactions the sender's messages whose amount the sender's template reads, leaving
	 * out those already recorded when skipRecorded is set. Returns how many were saved.
	 */
	public static int saveAllMessages(Context context, ExpenseDatabase db, String sender, boolean skipRecorded) {
		Map<String, String> settings = getSenderSettings(context, db, sender);
		String template = StringUtils.nullToEmpty(settings.get("body"));
		if ("".equals(template)) {
			return 0;
		}
		if (!db.isOpen()) {
			db.open();
		}
		int saved = 0;
		for (Map<String, String> message : getMessages(context, sender, -1)) {
			String date = message.get("date");
			String body = StringUtils.nullToEmpty(message.get("body"));
			String tag = "SMS," + sender + ",SMS_ID_" + date;
			if (skipRecorded) {
				Cursor cursor = db.rawQuery("select _id from expense_report where (account=? and (expensed=? or description=?))"
						+ " or expense_tag like ?", new String[] { StringUtils.nullToEmpty(settings.get("account")), date,
						body.replaceAll("'", ""), "%SMS_ID_" + date + "%" });
				boolean recorded = cursor.moveToFirst();
				cursor.close();
				if (recorded) {
					continue;
				}
			}
			Map<String, String> data = parseMessage(template, body, context);
			if ("".equals(data.get("amount"))) {
				continue;
			}
			db.insert("expense_report", db.createExpenseValues(settings.get("account"), data.get("amount"),
					settings.get("category"), "", settings.get("paymentMethod"), body, settings.get("referenceNumber"),
					data.get("payee"), settings.get("status"), "", tag, "", "", "", "", StringUtils.parseLong(date),
					System.currentTimeMillis()));
			saved++;
		}
		ExpenseUtils.setDataChanged(context, saved > 0);
		return saved;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.listview);
		setTitle(R.string.sms_sender);
		db = new ExpenseDatabase(this);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
			loadSenders();
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_SMS }, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadSenders();
		}
	}

	private void loadSenders() {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		Cursor cursor = getContentResolver().query(INBOX, new String[] { "address" }, null, null, "date DESC");
		while (cursor != null && cursor.moveToNext()) {
			String address = cursor.getString(0);
			counts.put(address, counts.containsKey(address) ? counts.get(address) + 1 : 1);
		}
		if (cursor != null) {
			cursor.close();
		}
		final List<Map<String, String>> senders = new ArrayList<Map<String, String>>();
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("sender", entry.getKey());
			row.put("detail", entry.getValue() + " " + getString(R.string.sms_message) + "  "
					+ StringUtils.nullToEmpty(getSenderSettings(this, db, entry.getKey()).get("account")));
			senders.add(row);
		}
		ListView listView = findViewById(R.id.listview);
		listView.setAdapter(new SimpleAdapter(this, senders, android.R.layout.simple_list_item_2,
				new String[] { "sender", "detail" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivityForResult(new Intent(SMSMain.this, SMSList.class).putExtra("sender_no",
						senders.get(position).get("sender")), 0);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				editSender(senders.get(position).get("sender"));
				return true;
			}
		});
	}

	private void editSender(final String sender) {
		final View form = getLayoutInflater().inflate(R.layout.sms_sender_settings, null);
		final Map<String, String> settings = getSenderSettings(this, db, sender);
		for (int i = 0; i < SETTING_KEYS.length; i++) {
			((EditText) form.findViewById(SETTING_VIEWS[i])).setText(settings.get(SETTING_KEYS[i]));
		}
		DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				for (int i = 0; i < SETTING_KEYS.length; i++) {
					settings.put(SETTING_KEYS[i], ((EditText) form.findViewById(SETTING_VIEWS[i])).getText().toString().trim());
				}
				ExpenseUtils.setPreference(SMSMain.this, db, "expense_preference", "SMS_SENDER_" + sender,
						new JSONObject(settings).toString());
				loadSenders();
			}
		};
		StringUtils.createAlertDialog(this, form, sender, 0, null, getString(R.string.save), save,
				getString(R.string.cancel), null).show();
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
