/*
 * Opens a multiple-choice dialog of the configured account names when the account area of
 * ExpenseAccountListOverview is tapped. It pre-checks each name already in the screen's
 * comma-separated account text. One checked-state array is created per tap and handed to both
 * ChoiceListener, which updates it, and ConfirmListener, which reads it when OK is pressed.
 * SelectAllListener and CancelListener handle the other two buttons.
 */
package com.garvador;

import android.app.AlertDialog;
import android.view.View;

import com.garvador.pro.R;

import java.util.ArrayList;

class AccountPicker implements View.OnClickListener{
		
	/**
	 * Built in ExpenseAccountListOverview from accountNames in the same order, so indexOf here is
	 * also the position of that name in the dialog and in the checked array.
	 */
	final ArrayList accountList;
	final String[] accountNames;
	final ExpenseAccountListOverview overview;
	AccountPicker(ExpenseAccountListOverview overview, String[] accountNames, ArrayList accountList){
		this.overview=overview;
		this.accountNames=accountNames;
		this.accountList=accountList;
	}
	@Override
	public void onClick(View v) {
		String selectedAccount=overview.getAccountView().getText().toString();
	
		
		// Text "Cash,Bank" with names {"Personal Expense","Cash","Bank"} checks positions 1 and 2;
		// pieces that match no configured name are skipped.
		String[] selectedAccounts = selectedAccount.split(",");
		// A fresh array per tap, so toggles from an earlier cancelled dialog are not carried over.
		boolean[] accountChecked=new boolean[accountNames.length];
		
		for(int index  = 0; index < selectedAccounts.length;index++){
			if(accountList.contains(selectedAccounts[index])){
				int checkIndex = accountList.indexOf(selectedAccounts[index]);
				accountChecked[checkIndex]=true;
			}
		}
		
		AlertDialog.Builder builder=new AlertDialog.Builder(overview.getContext());
		builder.setTitle(R.string.please_select);		
		builder.setMultiChoiceItems(accountNames, accountChecked, new ChoiceListener(this, accountChecked));							
		builder.setPositiveButton(R.string.ok,  new ConfirmListener(this, accountChecked));
		builder.setNegativeButton(R.string.cancel, new CancelListener(this));
		builder.setNeutralButton(R.string.select_all, new SelectAllListener(this));
		builder.show();		
	}		
}
