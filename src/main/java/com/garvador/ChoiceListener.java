/*
 * Copies each checkbox toggle into the array shared with ConfirmListener, where index which
 * matches the account name at that position.
 */
package com.garvador;

import android.content.DialogInterface;

class ChoiceListener implements DialogInterface.OnMultiChoiceClickListener{
	final boolean[] checked;
	final AccountPicker picker;
	ChoiceListener(AccountPicker picker, boolean[] checked){
		this.picker=picker;
		this.checked=checked;
	}
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {				
		checked[which]=isChecked;									
	}
}
