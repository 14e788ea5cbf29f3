/*
 * On the select-all button, writes every configured account name, joined by commas, into the
 * screen's account text and reloads the report. loadReport then recomputes multiAccount from that
 * text.
 */
package com.garvador;

import android.content.DialogInterface;

import app.ui.StringUtils;

class SelectAllListener implements DialogInterface.OnClickListener{
	final AccountPicker picker;
	SelectAllListener(AccountPicker picker){
		this.picker=picker;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		if(picker.accountNames.length>0){
			picker.overview.getAccountView().setText(StringUtils.join(picker.accountNames, ","));
		}
		picker.overview.refresh();
		
		
	}	
}
