/*
 * Opens the multi-choice account dialog when the account row is tapped, pre-checking the accounts
 * currently shown in the account view. The selected array it creates is shared by the choice
 * listener, which updates it, and by the confirm listener, which reads it. Select all and cancel
 * are the dialog's other buttons.
 */
package com.garvador;

import android.app.AlertDialog;
import android.view.View;

import com.garvador.pro.R;

import java.util.ArrayList;

class AccountPickerListener implements View.OnClickListener {

    final ExpenseAccountListOverviewMonthly activity;
    final String[] accounts;
    final ArrayList accountList;

    AccountPickerListener(
            final ExpenseAccountListOverviewMonthly activity,
            final String[] accounts,
            final ArrayList accountList
    ) {
        this.activity = activity;
        this.accounts = accounts;
        this.accountList = accountList;
    }

    @Override
    public void onClick(View v)
    {
        String current = ExpenseAccountListOverviewMonthly.getAccountView(activity).getText().toString();
        String[] currAccounts = current.split(",");
        // One flag per configured account. Names in the view that are not in accountList stay
        // unchecked; for example, view text "A,X" with accounts A,B checks only A.
        final boolean[] selected = new boolean[accounts.length];
        for (int i=0;i<currAccounts.length;i++) {
            if (accountList.contains(currAccounts[i])) {
                selected[accountList.indexOf(currAccounts[i])] = true;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ExpenseAccountListOverviewMonthly.getContext(activity));

        builder.setTitle(R.string.please_select);

        builder.setMultiChoiceItems(accounts, selected,
                new AccountChoiceListener(this, selected));
        builder.setPositiveButton(R.string.ok,
                new AccountConfirmListener(this, selected));
        builder.setNegativeButton(R.string.cancel,
                new AccountCancelListener(this));
        builder.setNeutralButton(R.string.select_all,
                new AccountSelectAllListener(this));
        builder.show();
    }

}
