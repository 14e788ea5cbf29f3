/*
 * Positive button handler for the account picker: joins the checked accounts into a comma list,
 * shows it in the activity's account view, sets the multi-account flag and reloads the report.
 */
package com.garvador;

import android.content.DialogInterface;

class AccountConfirmListener implements DialogInterface.OnClickListener {

    final AccountPickerListener activity;
    final boolean[] selected;

    AccountConfirmListener(final AccountPickerListener activity, final boolean[] selected) {
        this.activity = activity;
        this.selected = selected;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Names are joined in the order of the accounts array; for example, checks on indexes 0
        // and 2 of A,B,C give "A,C".
        String selectedText = "";
        for (int i=0;i<activity.accounts.length;i++) {
            if (selected[i]) {
                if ("".equals(selectedText)) {
                    selectedText = activity.accounts[i];
                }
                else {
                    selectedText += "," + activity.accounts[i];
                }
            }
        }

        // With nothing checked, the text falls back to the activity's account field, which can be
        // null; the null check below covers that case.
        if ("".equals(selectedText)) {
            selectedText = ExpenseAccountListOverviewMonthly.getAccount(activity.activity);
        }
        ExpenseAccountListOverviewMonthly.getAccountView(activity.activity).setText(selectedText);

        if (selectedText!=null && selectedText.split(",").length>1)
            activity.activity.multiAccount=true;
        else
            activity.activity.multiAccount=false;

        ExpenseAccountListOverviewMonthly.refresh(activity.activity);
    }

}
