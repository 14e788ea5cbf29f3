/*
 * Negative button handler for the account picker dialog: it only cancels the dialog, leaving the
 * account view and report unchanged.
 */
package com.garvador;

import android.content.DialogInterface;

class AccountCancelListener implements DialogInterface.OnClickListener {

    final AccountPickerListener activity;

    AccountCancelListener(final AccountPickerListener activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
