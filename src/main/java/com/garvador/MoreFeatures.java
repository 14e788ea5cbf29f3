package com.garvador;

import android.os.Bundle;

import com.garvador.pro.R;
import com.garvador.webserver.WebserverActivity;

/**
 * The drawer's "more" page (extras tabId, account): the screens no other place opens, the web
 * server and the SMS senders, listed as the tools are. Each row opens its screen with the account.
 */
public class MoreFeatures extends ExpenseTools {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		screens = new Class<?>[] { WebserverActivity.class, SMSMain.class };
		titles = new int[] { R.string.webserver_pc, R.string.sms_message };
		super.onCreate(savedInstanceState);
		setTitle(R.string.more);
	}
}
