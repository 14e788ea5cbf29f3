/*
 * Records each checkbox toggle of the account picker dialog into the selected array it shares with
 * the confirm listener, so confirm sees the dialog's latest checks.
 */
package com.garvador;

import android.content.DialogInterface;

class AccountChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    final AccountPickerListener activity;
    final boolean[] selected;

    AccountChoiceListener(final AccountPickerListener activity, final boolean[] selected) {
        this.activity = activity;
        this.selected = selected;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selected[which] = isChecked;
    }

}
