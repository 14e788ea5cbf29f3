// SKELETON (tools helper writes this class): compile-level only.
package com.garvador;

import android.content.Context;
import app.ui.ExpenseDatabase;
import java.util.List;
import java.util.Map;

public class SMSMain {
	public static Map<String, String> getSenderSettings(Context context, ExpenseDatabase db, String sender) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static List<Map<String, String>> getMessages(Context context, String sender, long limit) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static Map<String, String> parseMessage(String template, String body, Context context) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static int saveAllMessages(Context context, ExpenseDatabase db, String sender, boolean skipRecorded) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
