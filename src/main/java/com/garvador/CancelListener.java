/*
 * Closes the account dialog on the negative button, leaving the account text and the report
 * unchanged.
 */
package com.garvador;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener{
		final AccountPicker picker;
		CancelListener(AccountPicker picker){
			this.picker=picker;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();		
		}			
	}
