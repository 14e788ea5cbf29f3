/*
 * On OK, joins the checked names in dialog order with commas, so positions 0 and 2 of
 * {"A","B","C"} give "A,C". It writes that text to the screen, sets multiAccount when more than
 * one name results, and reloads the report.
 */
package com.garvador;

import android.content.DialogInterface;

class ConfirmListener implements DialogInterface.OnClickListener{
	final boolean[] selected;
	final AccountPicker picker;
	ConfirmListener(AccountPicker picker, boolean[] selected){
		this.picker=picker;
		this.selected=selected;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String selectedAccounts="";
		for(int index=0;index<picker.accountNames.length;index++){
			if(selected[index]){
				if("".equals(selectedAccounts)){
					selectedAccounts=picker.accountNames[index];
				}else{
					selectedAccounts=selectedAccounts+","+picker.accountNames[index];
				}
			}
		}
		
		// With nothing checked, the text falls back to the account passed in the screen's intent,
		// which can be null; the null check below covers that case.
		if("".equals(selectedAccounts)){
			selectedAccounts=picker.overview.getAccount();
		}		
		picker.overview.getAccountView().setText(selectedAccounts);
		
		if(selectedAccounts !=null && selectedAccounts.split(",").length > 1){
			picker.overview.multiAccount = true;
		}
		else{
			picker.overview.multiAccount = false;
		}
		picker.overview.refresh();
	}	
}
