/*
 * Neutral button handler that puts every configured account, comma-joined, into the account view
 * and then reloads the report.
 */
package com.garvador;

import android.content.DialogInterface;

import app.ui.StringUtils;

class AccountSelectAllListener implements DialogInterface.OnClickListener {

    final AccountPickerListener activity;

    AccountSelectAllListener(final AccountPickerListener activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no accounts the view keeps its text, but the report still reloads.
        if (activity.accounts.length > 0)
            ExpenseAccountListOverviewMonthly.getAccountView(activity.activity).setText(StringUtils.join(activity.accounts, ","));
        ExpenseAccountListOverviewMonthly.refresh(activity.activity);
    }

}
